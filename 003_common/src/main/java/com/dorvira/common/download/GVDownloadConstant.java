/*
 * Holds shared names; ID is the resource bundle base name that the database adapter loads.
 */
package com.dorvira.common.download;

public class GVDownloadConstant {
    public static String ID = "GVDownloadExt";
    public static String SQL_PROPERTY_FILENAME = "GVORMSQL";
}
