/*
 * Holds the identifier View uses as its resource bundle name.
 */
package com.dorvira.fund.de;

public class GVDEFundConstant
{
	public static String ID = "GVDEFundExt";
}
