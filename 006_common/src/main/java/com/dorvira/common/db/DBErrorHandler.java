/*
 * Turns a throwable from database work into an error report for the user, choosing resource keys
 * by exception type and passing the result to SupportUtil. The dispatch runs through
 * Display.getDefault().syncExec, so the caller waits until the report call returns. The active
 * shell of the default display is the parent of every report.
 */
package com.dorvira.common.db;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;

import java.sql.SQLException;
import java.util.ResourceBundle;

import org.eclipse.swt.widgets.Display;

public class DBErrorHandler
{
	/**
	 * Loaded once, when the class initializes. If the "GVCommonUIExt" bundle is missing, getBundle
	 * throws MissingResourceException, which surfaces as an initialization error for this class.
	 */
	static ResourceBundle resourceBundle = ResourceBundle
			.getBundle("GVCommonUIExt");
	
	   /* the default framework is embedded*/
	private static String DRIVER_NAME = "org.apache.derby.jdbc.EmbeddedDriver";
    
    /**
	 * Derby driver URL prefix
	 */
	private static String DRIVER_URL_PREFIX = "jdbc:derby:";
	
	/**
	 *  handle an exception during derby wrapper.
	 * @param e
	 */
	public static void handleError(final Throwable e)
	{
		// A null throwable is ignored, so nothing is queued on the UI thread.
		if (e == null)
		{
			return;
		}
        // syncExec runs the dispatch on the UI thread, so background threads can call this method
        // and block until the report call returns; on the UI thread it runs directly.
        Display.getDefault().syncExec(new Runnable(){

            public void run()
            {
				// The three checked types are unrelated, so at most one branch matches.
				// Driver-loading failures share one title and differ only in the reason key.
				if (e instanceof ClassNotFoundException)
				{
					SupportUtil.handleReportableError(Display.getDefault()
							.getActiveShell(), ResourceBundleUtil
							.getResourceString(resourceBundle,
									"error.loadingDBDriver"),
							ResourceBundleUtil.getResourceString(
									resourceBundle, "reason.driverNotFound"), e);

				}
				else if (e instanceof InstantiationException)
				{
					SupportUtil.handleReportableError(Display.getDefault()
							.getActiveShell(), ResourceBundleUtil
							.getResourceString(resourceBundle,
									"error.loadingDBDriver"),
							ResourceBundleUtil.getResourceString(
									resourceBundle, "reason.driverInitProblem"),
							e);				

				}
				else if (e instanceof SQLException)
				{
                    // SQL failures go to a separate handler that receives the typed SQLException
                    // rather than a title and reason.
                    Display.getDefault().syncExec(new Runnable(){

                        public void run()
                        {
                            SupportUtil.handleSQLError(Display.getDefault().getActiveShell(),
                                    (SQLException) e);
                            
                        }});
				} else
				{
					// Any other throwable gets the generic title, and its own message is used as
					// the reason; that message is null for exceptions created without one.
					SupportUtil.handleReportableError(Display.getDefault()
							.getActiveShell(), ResourceBundleUtil
							.getResourceString(resourceBundle, "error.unknown"), e.getMessage(), e);
				}           
            }});
			

	}	
	
}
