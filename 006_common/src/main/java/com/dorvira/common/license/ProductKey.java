package com.dorvira.common.license;

/**
 * The product key shipped with a product (see each market's
 * <code>LicenseAction.KEY</code>).
 * 
 * A key has the form <code>&lt;product id&gt;:&lt;key data&gt;</code>, e.g.
 * <code>P0001437-QAB:ClWl08pN...</code>; the key data is only read by the
 * license manager. A key without a product id (a placeholder) is kept as it is.
 */
public class ProductKey
{
  // separator between the product id and the key data
  private static final String SEPARATOR = ":";

  private String key = null;

  public ProductKey(String key)
  {
    this.key = (key == null) ? null : key.trim();
  }

  /**
   * Returns the product id in front of the key data, or null if the key
   * has none (e.g. a placeholder key).
   * @return String
   */
  public String getProductId()
  {
    if (key == null)
      return null;

    int index = key.indexOf(SEPARATOR);
    if (index <= 0)
      return null;

    return key.substring(0, index);
  }
}
