package com.dorvira.fund.sg;

public class GVSGFundConstant {

	/**
	 * The plug-in ID.
	 */
	public static String ID = "GVSGFundExt";
}
