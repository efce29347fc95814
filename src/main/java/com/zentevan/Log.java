/*
 * Logging front with Android-style level methods; each takes a tag and a message and has an empty
 * body, so calls produce no output.
 */
package com.zentevan;

public class Log 
{
	public static void v(String ACTIVITYNAME, String str)
	{
	}
	
	public static void i(String ACTIVITYNAME, String str)
	{
	}
	
	public static void w(String ACTIVITYNAME, String str)
	{
	}
	
	public static void d(String ACTIVITYNAME, String str)
	{
	}
	
	public static void e(String ACTIVITYNAME, String str)
	{
	}
}
