package com.dorvira.fund.hk.action;

import com.dorvira.common.license.ProductKey;

/**
 * 
 * Provide license handling for Global Vestor Fund Plug-In
 */
public class LicenseAction extends com.dorvira.common.fund.action.LicenseAction {

	public static String LICENSE_FILENAME = new String("downloader-hk");

	// product key for downloader-hk
	public static ProductKey KEY =
		new ProductKey("P0001437-QAB:ClWl08pNViR1JrMzJDHfcmtOnZ9hILCYMCLdTmt5la2r78U8VbxLUlbdRx7Yv6UqDi8lqWzjDMbce4dtnb7RzP");

	/**
	 * Constructor for LicenseAction.
	 */
	public LicenseAction() {
		super(LICENSE_FILENAME, KEY);
	}

}
