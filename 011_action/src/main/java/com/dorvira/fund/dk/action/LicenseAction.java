/*
 * Hands the shared license action this plugin's license file name and product key, both kept in
 * public static fields.
 */
package com.dorvira.fund.dk.action;

import com.dorvira.common.license.ProductKey;

public class LicenseAction extends
		com.dorvira.common.fund.action.LicenseAction {

	static public String LICENSE_FILENAME = new String("downloader-dk");
	static public ProductKey KEY = new ProductKey(
			"YOUR_PRODUCT_KEY");

	/**
	 * Reads both fields at construction, so reassigning them beforehand changes what the
	 * superclass receives.
	 */
	public LicenseAction() {
		super(LICENSE_FILENAME, KEY);
	}

}
