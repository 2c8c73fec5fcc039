/*
 * Holds two static strings: a constant ID and a non-final SQL_PROPERTY_FILENAME that code can
 * reassign.
 */
package com.dorvira.common.db;

public class GVDBConstant
{
	public static final String ID = "GVDBExt";	
	
	public static String SQL_PROPERTY_FILENAME = "GVDBSQL";
}
