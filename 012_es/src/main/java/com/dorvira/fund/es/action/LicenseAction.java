/*
 * Hands the shared license action a license filename and product key kept in static fields.
 */
package com.dorvira.fund.es.action;

import com.dorvira.common.license.ProductKey;

public class LicenseAction extends com.dorvira.common.fund.action.LicenseAction {
  public static String LICENSE_FILENAME;
    public static ProductKey KEY;

  
  /**
   * The static block runs at class load, so both fields are already set here.
   */
  public LicenseAction() {
    super(LICENSE_FILENAME, KEY);
    return;
  }
  
  static {
    LICENSE_FILENAME = new String("downloader-es");
    KEY = new ProductKey("PRODUCT-KEY-PLACEHOLDER");
  }
}
