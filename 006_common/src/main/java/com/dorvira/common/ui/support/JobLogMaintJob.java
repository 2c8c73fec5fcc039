/*
 * Removes job log records older than thirty days from the current time, as an Eclipse background
 * job. The deletion runs synchronously on the SWT display thread, so `run` blocks until it
 * finishes. Any failure is shown in the support error dialog rather than passed back to the job
 * framework.
 */
package com.dorvira.common.ui.support;

import com.dorvira.common.dao.JobLogDAO;
import com.dorvira.common.license.GVLicenseConstant;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * Job to maintain job log records
 * 
 */
public class JobLogMaintJob extends Job
{
  // resource bundle
  private static ResourceBundle resourceBundle =
    ResourceBundle.getBundle ("GVCommonUIExt");  

  // constructor
  public JobLogMaintJob(String name)
  {
    super(name);
  }

  /**
   * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
   * 
   * Delete old job log records
   */
  protected IStatus run(IProgressMonitor monitor)
  {
    // delete old records on the UI thread
    Display.getDefault().syncExec(new Runnable() {
      public void run()
      {
        // delete records older than 30 days
        try
        {
          GregorianCalendar cal = new GregorianCalendar();
          // Adding a negative amount to DAY_OF_MONTH rolls back across month and year boundaries
          // and keeps the current time of day as part of the cutoff.
          cal.add(Calendar.DAY_OF_MONTH, -30);
          
          JobLogDAO dao = new JobLogDAO();
          dao.deleteOldRecords(cal.getTime());
        }
        catch (Throwable t)
        {
          // Catching Throwable covers both DAO failures and errors. The dialog is parented to
          // whichever shell is active at that moment.
          SupportUtil.handleReportableError(Display.getDefault().getActiveShell(), 
            ResourceBundleUtil.getResourceString(resourceBundle, 
              "JobLogMaintJob.error.log.maint"), t.getMessage(), t);
        }
      }
    });
    // The status is OK even when the deletion failed, because the failure has already been
    // reported in the catch block.
    return new Status(Status.OK, GVLicenseConstant.ID, Status.OK, "", null);
  }
}
