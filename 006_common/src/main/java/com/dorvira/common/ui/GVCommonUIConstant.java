/*
 * Constants shared by the common UI: a bundle name, a day/month/two-digit-year formatter and an
 * SQL properties name.
 */
package com.dorvira.common.ui;

import java.text.SimpleDateFormat;

public class GVCommonUIConstant {
public static final String ID = "GVCommonUIExt";
public static SimpleDateFormat DEFAULT_DATE_FORMATTER = new SimpleDateFormat("dd/MM/yy");

public static String SQL_PROPERTY_FILENAME = "GVCommonUISQL";
	
}
