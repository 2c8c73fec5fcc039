package com.dorvira.fund.it;

public class GVITFundConstant {

	/**
	 * Identifier of this plug-in, also used as the name of its resource bundle.
	 */
	public static String ID = "GVITFundExt";
}
