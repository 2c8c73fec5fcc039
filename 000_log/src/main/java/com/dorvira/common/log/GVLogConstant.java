/*
 * Holds one public constant, the identifier string GVLogExt, for shared use.
 */
package com.dorvira.common.log;

public class GVLogConstant {
	public static final String ID = "GVLogExt";
}
