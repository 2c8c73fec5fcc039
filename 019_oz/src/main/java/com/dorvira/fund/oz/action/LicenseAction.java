/*
 * Gives the shared license action this plugin's license file name and product key, both held in
 * public static fields.
 */
package com.dorvira.fund.oz.action;

import com.dorvira.common.license.ProductKey;

public class LicenseAction extends com.dorvira.common.fund.action.LicenseAction {
	
	public static String LICENSE_FILENAME=new String("downloader-au");
	
	public static ProductKey KEY = new ProductKey("PRODUCT_KEY_PLACEHOLDER"); 
	
	public LicenseAction() {
		super(LICENSE_FILENAME, KEY);
	}
}
