/*
 * Configures the shared license action with a license file name and product key, both held in
 * public static fields.
 */
package com.dorvira.fund.be.action;

import com.dorvira.common.license.ProductKey;

public class LicenseAction extends com.dorvira.common.fund.action.LicenseAction {

	public static String LICENSE_FILENAME = new String("downloader-be");
	public static ProductKey KEY = new ProductKey("<PRODUCT_KEY>");

	public LicenseAction() {
		super(LICENSE_FILENAME,KEY);
	}
}
