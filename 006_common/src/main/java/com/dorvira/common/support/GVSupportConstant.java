package com.dorvira.common.support;

/**
 * Constants of the support package (error reports).
 */
public class GVSupportConstant {
	/** The plug-in the support classes belong to */
	public static final String ID = "GVCommonUIExt";
}
