/*
 * Replaces each apostrophe and comma with a space; null or empty input is returned unchanged.
 */
package com.dorvira.common.db;

public class DBConverter
{
	public static String convert(String old)
	{
		if (old != null && old.length() > 0)
		{
			String newString = old.replaceAll("[',]", " ");			
			return newString;
		}
		return old;
	}
}
