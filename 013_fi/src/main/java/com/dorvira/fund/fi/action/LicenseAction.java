/*
 * Supplies the shared license action with this module's license file name and product key.
 */
package com.dorvira.fund.fi.action;

import com.dorvira.common.license.ProductKey;

public class LicenseAction extends com.dorvira.common.fund.action.LicenseAction {
	
	public static String LICENSE_FILENAME = new String( "downloader-fi" );

	public static ProductKey KEY = new ProductKey("YOUR_PRODUCT_KEY");
	
	public LicenseAction( ) {
		// Both static fields are read here, so reassigning them affects only instances built
		// afterwards.
		super( LICENSE_FILENAME, KEY );		
		
	}
}
