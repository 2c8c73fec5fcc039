/*
 * Holds the identifier used as the resource bundle base name.
 */
package com.dorvira.common.fund;

public class GVDefaultFundConstant {
	public static String ID = "GVDefaultFundExt";
}
