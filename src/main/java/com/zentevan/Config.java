/*
 * Holds one shared constant: the base web address string of the portal.
 */
package com.zentevan;

public class Config 
{
	public static final String baseUrl = "https://portal.example";
}
