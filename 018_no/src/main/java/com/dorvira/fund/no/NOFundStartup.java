/*
 * Startup routine run as a progress operation before the main view is built. It first registers a
 * JVM shutdown hook that stops the default Quartz scheduler. If the setup flag in the preference
 * store is already true, init logs, schedules a license check, loads or saves the default exchange
 * and categories, starts the scheduler and schedules log maintenance. Otherwise the setup wizard
 * runs on the display thread, saves the flag and restarts the workbench, or exits on cancel. Any
 * failure reaches the caller as an InvocationTargetException, with JDBC causes unwrapped to the
 * underlying SQLException.
 */
package com.dorvira.fund.no;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.dao.ExchangeDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvExchange;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.pref.PreferenceUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.common.scheduler.SchedulerUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.support.JobLogMaintJob;
import com.dorvira.common.ui.support.LicenseCheckJob;
import com.dorvira.common.ui.util.DialogUtil;
import com.dorvira.fund.no.action.FundSetupWizardAction;
import com.dorvira.fund.no.action.LicenseAction;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.hibernate.exception.GenericJDBCException;
import org.quartz.Scheduler;

public class NOFundStartup implements IRunnableWithProgress {

    /**
     * Preference key that is true once the setup wizard has finished; it decides between running
     * init and showing the wizard.
     */
    public static String SETUP_PROP_NAME = "fund.downloader.no.setup";

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVNOFundConstant.ID);

    /**
     * Read and written by run; the flag set here is what makes the next start take the init path.
     */
    private IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();

	public void run(IProgressMonitor monitor)
	throws InvocationTargetException, InterruptedException {
		
		try {
			// shutdown hook triggers when control-C is hit or on application restart
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					PluginLogManager.getLogger(NOFundStartup.class).info(
					"...going to execute shutdown procedure");
					try {
						Scheduler sched = SchedulerUtil.getDefaultScheduler();
						if (sched != null) {
							// Running jobs are interrupted first; shutdown(false) then returns
							// without waiting for them to finish.
							SchedulerUtil.interruptAllJobs();
							sched.shutdown(false);
						}
					} catch (Throwable e1) {
						// Errors are logged and swallowed so the hook always ends normally.
						PluginLogManager.getLogger(NOFundStartup.class).info(
							e1.getMessage(), e1);
					}					
				}
			});
			
            /*
             * Initialize preference properties for first-time setup
             */
            boolean isSetup = store.getBoolean(SETUP_PROP_NAME);
            if (isSetup) {
                init(monitor);
            } else {
            	// syncExec blocks this thread until the wizard, dialogs and restart have run on
            	// the display thread.
            	Display.getDefault().syncExec(new Runnable() {
            		public void run() {
                        try {
                            // show the product setup wizard
                            if (FundSetupWizardAction.setup(GVNOFundConstant.ID)) {
                                // "mark" the preferences store as already performed, and save
                                store.setValue(SETUP_PROP_NAME, true);
                                // The flag is saved to disk only when the store is a
                                // PreferenceStore; any other implementation is only updated in
                                // memory here.
                                if (store instanceof PreferenceStore) {
                                    ((PreferenceStore)store).save();
                                }
                                // init is not run in this pass; after the restart the flag reads
                                // true and run takes the init branch.
                                DialogUtil.openInformation(ResourceBundleUtil.getResourceString(resourceBundle, "FundSetupWizardAction.info.restart"));
                                // now restart or reload the workbench
	                            PlatformUI.getWorkbench().restart();
                            } else {
                                // user decided to "Cancel" the wizard; nothing else to do.
                                System.exit(0);
                            }
                        } catch (Throwable e) {
                            // Errors in the wizard are reported here and never reach the outer
                            // catch, so run still returns normally.
                            String title = ResourceBundleUtil.getResourceString(resourceBundle, "error.setup");
                            SupportUtil.handleReportableError(Display.getDefault().getActiveShell(), title, e.getMessage(), e);
                        }
            		}
            	});
            }
		} catch (Throwable ex) {
		    // Only a GenericJDBCException as the direct cause is unwrapped to SQL level; every
		    // other failure is wrapped as it is.
		    if (ex.getCause() != null && ex.getCause() instanceof GenericJDBCException) {
		        /*
		         * Throw InvocationTargetException with a cause SQLException 
		         */
		        GenericJDBCException e = (GenericJDBCException)ex.getCause();
		        // The chained next exception, not the top-level SQLException, is what gets logged
		        // and passed on as the cause.
		        if (e.getSQLException() != null && e.getSQLException().getNextException() != null) {
    		        SQLException last = e.getSQLException().getNextException();
    		        PluginLogManager.getLogger(NOFundStartup.class).error(
                        new StringBuffer("sql state=").append(last.getSQLState()).
                        append(", error code=").append(last.getErrorCode()).toString());
    		        // SQL state XSDB6 gets the localized duplicated-startup message instead of the
    		        // driver text; the cause is still the SQLException.
    		        if (last.getSQLState() != null && last.getSQLState().equals("XSDB6")) {
                        /*
                         * Customize message.
                         */                        
                        ex = new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.duplicatedStartup"), last);
                        throw new InvocationTargetException(last, ex.getMessage());
    		        	
    		        } else {
		    	    	throw new InvocationTargetException(last, last.getMessage());
    		        }
		        }
		    	// With no chained SQLException, the GenericJDBCException itself becomes the cause.
		    	throw new InvocationTargetException(ex.getCause(), ex.getCause().getMessage());
		    } else {
		    	throw new InvocationTargetException(ex, ex.getMessage());
		    }
		} finally {
			// Runs on every path, including the wizard branch, which never called beginTask.
			monitor.done();
		}
	}

	/**
	 * Order matters: the default entities are synced and committed before the scheduler starts.
	 */
	private void init(IProgressMonitor monitor) throws Exception {
		// Three units: logging, database and scheduler. The log maintenance job scheduled after
		// the last worked call is not counted.
		monitor.beginTask("", 3);

		/*
		 * Logging
		 */
		monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, "NOFundStartup.startup.logging.message"));
		PluginLogManager.getLogger(NOFundStartup.class).info("Executing startup procedure...");
		monitor.worked(1);
		
		/*
		 * Scheduler setting (license)
		 */
		Job licenseJob = new LicenseCheckJob(LicenseAction.LICENSE_FILENAME, LicenseAction.KEY);
		// Runs asynchronously 20000 ms (20 s) later, so the license check never delays the rest of
		// startup.
		licenseJob.schedule(20000);
				
		/*
		 * Startup from the database
		 */
		monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, "NOFundStartup.startup.database.message"));
		
		/*
		 * Synchronize default entities
		 */
		GvExchange ex = null;	
		ExchangeDAO exchangeDAO = new ExchangeDAO();
		/*
		 * NO
		 */
		try {
			// Any failure in the lookup is treated like a missing row, which makes the code below
			// insert the default.
			ex = (GvExchange)exchangeDAO.getObjectById(GvExchange.class, GVSchedulerConstant.DEFAULT_NO_EXCHANGE.getCode(), true);
		} catch (Throwable e) {
			/*
			 * Just swallow this
			 */
			ex = null;			
		}
		// On a hit, the shared static is replaced with the loaded instance. On a miss, the
		// in-memory default is saved and committed at once.
		if (ex != null) {
			GVSchedulerConstant.DEFAULT_NO_EXCHANGE = ex;
		} else {
			exchangeDAO.makePersistent(GVSchedulerConstant.DEFAULT_NO_EXCHANGE);
			ORMUtil.commitTransaction();
		}

		/*
		 * Category
		 */
		GvCategory cat = null;
		CategoryDAO catDAO = new CategoryDAO();
		// Both ids are cleared before lookup and any save, so found instances come from the
		// database and new ones are saved without a preset id.
		GVSchedulerConstant.CATEGORY_NO_FUND.setId(null);
		GVSchedulerConstant.CATEGORY_NO_ASSET_MANAGER.setId(null);
		cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_NO_FUND);
		if (cat != null) {
			GVSchedulerConstant.CATEGORY_NO_FUND = cat;
		} else {
			catDAO.makePersistent(GVSchedulerConstant.CATEGORY_NO_FUND);
		}
		cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_NO_ASSET_MANAGER);
		if (cat != null) {
			GVSchedulerConstant.CATEGORY_NO_ASSET_MANAGER = cat;
		} else {
			// The parent is set only when the asset-manager category is created. By then
			// CATEGORY_NO_FUND holds either the loaded or the just-saved instance.
			GVSchedulerConstant.CATEGORY_NO_ASSET_MANAGER.setParent(GVSchedulerConstant.CATEGORY_NO_FUND);
			catDAO.makePersistent(GVSchedulerConstant.CATEGORY_NO_ASSET_MANAGER);
		}
		// One commit covers both category inserts.
		ORMUtil.commitTransaction();
		monitor.worked(1);

		/*
		 * Startup the scheduler
		 */
		monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, "NOFundStartup.startup.scheduler.message"));
		// This is the same default scheduler that the shutdown hook interrupts and stops.
		Scheduler sched = SchedulerUtil.getDefaultScheduler();
		sched.start();
		
		monitor.worked(1);
		
		/*
		 * Schedule the job log maintenance
		 */
		Job logJob = new JobLogMaintJob("Job Log Maintenance");
		// Scheduled 8000 ms after the scheduler starts.
		logJob.schedule(8000);
	}
	
}
