/*
 * Holds the DK extension's id, the string GVDKFundExt, as a static field.
 */
package com.dorvira.fund.dk;

public class GVDKFundConstant {
	public static String ID = "GVDKFundExt";
}
