/*
 * Stores and reads single int, boolean and String values in one private preferences file, each
 * call opening that file through the given Context. Each put writes one key and commits
 * synchronously before returning; each get returns the caller's default when the key is absent, so
 * callers never need to check for a missing key.
 */
package com.zentevan.networkcare;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtil
{
    /**
     * Name of the one preferences file every method here uses, so values written here are seen by
     * any other code that opens the same name.
     */
    public static final String SETTING = "Setting";
  
    public static void putValue(Context context, 
            String key, 
            int value)
    {
        SharedPreferences.Editor preferences = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit();
        preferences.putInt(key, value);
        // commit writes to storage on the calling thread and returns only when done, so the next
        // getValue for this key sees the new value.
        preferences.commit();
    }
    public static void putValue(Context context, 
            String key, 
            boolean value)
    {
        SharedPreferences.Editor preferences = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit();
        preferences.putBoolean(key, value);
        preferences.commit();
    }
  
    public static void putValue(Context context,
            String key, 
            String value)
    {
        SharedPreferences.Editor preferences = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit();
        preferences.putString(key, value);
        preferences.commit();
    }
  
    public static int getValue(Context context,
            String key,
            int defaultValue)
    {
        SharedPreferences settings = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
        // A key stored with another type makes getInt throw ClassCastException instead of
        // returning the default, so each key must keep one type across puts and gets.
        return settings.getInt(key, defaultValue);
    }
    
    public static boolean getValue(Context context,
            String key,
            boolean defaultValue)
    {
        SharedPreferences settings = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }
  
    public static String getValue(Context context,
            String key,
            String defaultValue)
    {
        SharedPreferences settings = context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }
}
