package com.dorvira.common.license;

/**
 * STAND-IN for the product's license manager. It ALWAYS REFUSES.
 * 
 * The real <code>DefaultLicenseManager</code> wrapped a license server and
 * a native license library, neither of which can be had any more. Without
 * them no product key can be checked and no license can be acquired, so this
 * stand-in refuses every request, as the real manager did when its native
 * library was missing:
 * <ul>
 * <li><code>getLicenseStatus</code> returns an error text that never holds the
 * registered label the callers look for, so nothing counts as licensed;</li>
 * <li><code>handleLicensing</code> always fails with an exception and never
 * writes a license file;</li>
 * <li>no product key is ever accepted, and none is made here.</li>
 * </ul>
 * The license check of the callers (LicensingHandler, LicenseCheckJob,
 * LicensePage) therefore stays in force.
 */
public class DefaultLicenseManager
{
  // the shared instance
  private static DefaultLicenseManager instance = null;

  public DefaultLicenseManager()
  {
  }

  /**
   * Returns the shared license manager.
   * @return DefaultLicenseManager
   */
  public static synchronized DefaultLicenseManager getIntance()
  {
    if (instance == null)
      instance = new DefaultLicenseManager();
    return instance;
  }

  /**
   * Returns the license status text of a product. The stand-in can't read
   * any license: the text is always an error.
   * 
   * @param licenseFile the license file of the product
   * @param key the product key
   * @return String
   */
  public String getLicenseStatus(String licenseFile, ProductKey key)
    throws Exception
  {
    return new StringBuffer("Licence error: ")
      .append(describe(licenseFile, key))
      .append(" has no valid licence. The licence server and the native")
      .append(" licence library (not on java.library.path) are not part")
      .append(" of this build, so no product key can be checked.")
      .toString();
  }

  /**
   * Acquires a license for a product into its license file. The stand-in
   * always fails and never writes the file.
   * 
   * @param licenseFile the license file of the product
   * @param key the product key
   */
  public void handleLicensing(String licenseFile, ProductKey key)
    throws Exception
  {
    throw new Exception(new StringBuffer("Licensing failed: ")
      .append(describe(licenseFile, key))
      .append(" can't be licensed. The licence server and the native")
      .append(" licence library are not part of this build, so no product")
      .append(" key is accepted.")
      .toString());
  }

  /*
   * Names the product by its product id, or by its license file
   */
  private String describe(String licenseFile, ProductKey key)
  {
    if (key != null && key.getProductId() != null)
      return new StringBuffer("product ").append(key.getProductId()).toString();
    return new StringBuffer("product ").append(String.valueOf(licenseFile)).toString();
  }
}
