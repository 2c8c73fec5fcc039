package com.dorvira.common.ui.support;

import com.dorvira.common.license.ProductKey;
import com.dorvira.common.log.PluginLogManager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * License Check Job
 *
 */
public class LicenseCheckJob extends Job
{
  private String licenseFile = null;
  private ProductKey key = null;

  // constructor
  public LicenseCheckJob(String licenseFullPath, ProductKey key)
  {
    super("License Check");
    
    this.licenseFile = licenseFullPath;
    this.key = key;
  }

  /**
   * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
   * 
   * Check licensing
   */
  protected IStatus run(IProgressMonitor monitor)
  {
    // check licensing in background thread
    handleLicensing(licenseFile, key);

    // success
    return new Status(Status.OK, "GVCommonUIExt", Status.OK, "", null);
  }

  /**
   * Checks licensing and returns whether the product is licensed
   */
  public static boolean handleLicensing(String license, ProductKey productKey)
  {
    // check licensing on the UI thread
    LicensingHandler handler = new LicensingHandler(license, productKey);
    Display.getDefault().syncExec(handler);
    PluginLogManager.getLogger(LicenseCheckJob.class).info(
      "** licensed = " + handler.isLicensed());
    return handler.isLicensed();
  }
}
