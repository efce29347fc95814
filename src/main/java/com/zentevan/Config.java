package com.zentevan;

public class Config 
{
	/**
	 * Base portal address, kept without a trailing slash.
	 */
	public static final String basUrl = "https://portal.example";
}
