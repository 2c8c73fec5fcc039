/*
 * Decides whether a product key is licensed and, if not, leads the user through confirm and error
 * dialogs to get a license. Callers run it and then read `isLicensed` and `getException`. The
 * license manager's status text drives the path. If the text contains the localized registered
 * label, nothing more happens. Otherwise a missing license file leads to an offer of a local
 * license, and an existing file leads to an error check and then an offer to order one online.
 */
package com.dorvira.common.ui.support;

import com.dorvira.common.license.DefaultLicenseManager;
import com.dorvira.common.license.ProductKey;
import com.dorvira.common.license.exception.CancellationException;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.util.DialogUtil;

import java.io.File;
import java.util.ResourceBundle;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Licensing handler
 *
 */
public class LicensingHandler implements Runnable
{
  // resource bundle
  private static ResourceBundle resourceBundle =
    ResourceBundle.getBundle ("GVCommonUIExt");

  /**
   * Set only by the generic catch in `run`. It stays null after success, after cancellation and
   * after the error-dialog return.
   */
  private Throwable exception = null;
  private String licenseFile = null;
  private ProductKey key = null;
  /**
   * Becomes true only when the status text contains the registered label, or when
   * `handleLicensing` returns without throwing.
   */
  private boolean licensed = false;
  
  public LicensingHandler(String licenseFile, ProductKey key)
  {
    this.licenseFile = licenseFile;
    this.key = key;
  }

  public Throwable getException()
  {
    return exception;
  }
  
  /**
   * Returns licensed.
   * @return boolean
   */
  public boolean isLicensed() 
  {
    return licensed;
  }

  /**
   * @see java.lang.Runnable#run()
   * 
   * Checks licensing
   */
  public void run()
  {
    try
    {
      // check for the existence of a local license file
      File file = new File(licenseFile);
    
      // The status text may be null. The substring and error checks below guard against that.
      String licenseTxt = 
          DefaultLicenseManager.getIntance().getLicenseStatus(licenseFile, key);
      
      // check for registered license
      String registered = ResourceBundleUtil.getResourceString(resourceBundle, 
          "registered.label");
      // A plain substring search, so the registered label may appear anywhere in the status text.
      if (licenseTxt != null && licenseTxt.indexOf(registered) > -1)
        licensed = true;
      
      if (!licensed)
      {
        if (!file.exists())
        {
          // confirm acquisition of license
          boolean confirmed = DialogUtil.openConfirm(
              licenseTxt + "\n" + 
              ResourceBundleUtil.getResourceString(resourceBundle, 
                  "LicensingHandler.evaluation.message") + "\n" +
              ResourceBundleUtil.getResourceString(resourceBundle, 
                  "LicensingHandler.confirmation.acquireLicense"));
          if (confirmed)
          {
            // acquire local license
            DefaultLicenseManager.getIntance().handleLicensing(licenseFile, key);
            licensed = true;
          }
        }
        else
        {
          // The error markers are checked only when there is status text. A null status goes
          // straight to the order confirmation.
          if (licenseTxt != null)
          {
            // check for error conditions
            String compare = licenseTxt.toUpperCase();
            // Upper-casing makes the match ignore case, so "Error" or "java.library.path" also
            // count. A match ends `run` with `licensed` false and `exception` null.
            if (compare.indexOf("ERROR") > -1 || 
                compare.indexOf("JAVA.LIBRARY.PATH") > -1)
            {
              DialogUtil.openError("GVCommonUIExt", 
                  ResourceBundleUtil.getResourceString(resourceBundle,
                      "LicensingHandler.error.licensing"), 
                  licenseTxt);
              return;
            }
          }

          // confirm order an online license
          boolean confirmed = DialogUtil.openConfirm(licenseTxt + "\n" +
             ResourceBundleUtil.getResourceString(resourceBundle, 
                "LicensingHandler.confirmation.order"));
          if (confirmed)
          {
            // open url to order license
            org.eclipse.swt.program.Program.launch(
              ResourceBundleUtil.getResourceString(resourceBundle, "url.order"));
            // A failure here is swallowed, so `licensed` stays false and `getException` reports
            // nothing.
            try
            {
              // acquire license
              DefaultLicenseManager.getIntance().handleLicensing(licenseFile, key);
              licensed = true;
            }
            catch (Throwable t)
            {
              // do nothing
            }
          }
        }
      }
    }
    catch (CancellationException e)
    {
      // do nothing
    }
    catch (Throwable t)
    {
      // Recorded before the dialog opens, so callers can see the failure after `run` returns.
      exception = t;
      
      // get shell bounds
      Rectangle rect = null;
      // The active shell's bounds are captured here so they can be reapplied once the error dialog
      // is done.
      if (Display.getDefault() != null && Display.getDefault().getActiveShell() != null)
      {
        rect = Display.getDefault().getActiveShell().getBounds();
      }
      
      // error
      SupportUtil.handleReportableError(Display.getDefault().getActiveShell(), 
        ResourceBundleUtil.getResourceString(resourceBundle, "LicensingHandler.error.licensing"), 
        t.getMessage(), t);
        
      // Applied only when a shell was active before the dialog. It goes to whichever shell is
      // active afterwards.
      if (rect != null)
      {
        // restore shell size
        Display.getDefault().getActiveShell().setBounds(rect);
      }
    }
  }
}
