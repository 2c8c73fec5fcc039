/*
 * Runs application startup as a progress-reporting operation. A JVM shutdown hook is registered to
 * stop the Quartz scheduler. Then a preference flag chooses the path: after setup, init loads or
 * creates the default exchange and categories and starts the scheduler; otherwise the setup wizard
 * runs and either restarts the workbench or exits. Failures are rethrown as
 * InvocationTargetException, with JDBC errors unwrapped to their chained SQLException.
 */
package com.dorvira.fund.tw;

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
import com.dorvira.fund.tw.action.FundSetupWizardAction;
import com.dorvira.fund.tw.action.LicenseAction;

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

/**
 * The Class TWFundStartup.
 */
public class TWFundStartup implements IRunnableWithProgress {
	
	/** The property name for SETUP_PROP_NAME. */
	public static String SETUP_PROP_NAME = "fund.downloader.tw.setup"; //$NON-NLS-1$
	
    /** The resource bundle. */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVTWFundConstant.ID); 
	
    /** The preference store. */
    private IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();
    
    
	/**
	 * Instantiates a new TW fund startup.
	 */
	public TWFundStartup() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
        	// The hook runs on its own thread when the JVM exits, and any failure inside it is
        	// only logged, at info level.
        	Runtime.getRuntime().addShutdownHook(new Thread () {
        		public void run() {
        			PluginLogManager.getLogger(TWFundStartup.class).info("...going to execute shutdown procedure"); //$NON-NLS-1$

        			try {
        				Scheduler sched = SchedulerUtil.getDefaultScheduler();
        				if (sched != null) {
        					SchedulerUtil.interruptAllJobs();
        					// Running jobs are interrupted first; shutdown(false) then does not
        					// wait for jobs to complete.
        					sched.shutdown(false);
        				}
        			} catch (Throwable e) {
    					PluginLogManager.getLogger(TWFundStartup.class).info(e.getMessage(), e);
        			}
        		}
        	});
			// getBoolean yields false for an unset key, so a first launch takes the setup branch.
			boolean isSetup = store.getBoolean(SETUP_PROP_NAME);
			if (isSetup) {
		        init(monitor);
			} else {
		    	// start setup
		    	Display.getDefault().syncExec(new Runnable() {
		    		public void run() {
		    			try {
		    				// syncExec runs the wizard on the UI thread while this thread waits.
		    				// On success the flag is saved to disk only if the store is a
		    				// PreferenceStore, and the restart makes the next run take the init
		    				// branch. A false result exits the JVM with status 0.
		    				if (FundSetupWizardAction.setup(GVTWFundConstant.ID)) {
		    					store.setValue(SETUP_PROP_NAME, true);
		    					if (store instanceof PreferenceStore) {
		    						((PreferenceStore) store).save();
		    					}
		    					DialogUtil.openInformation(
		    							ResourceBundleUtil.getResourceString(resourceBundle, "FundSetupWizardAction.info.restart")); //$NON-NLS-1$
		    					PlatformUI.getWorkbench().restart();
		    				} else {
		    					System.exit(0);
		    				}
		    			} catch (Throwable e) {
		    				// Wizard errors are reported here and not rethrown, so run returns
		    				// normally without calling init.
		    				SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
		    						ResourceBundleUtil.getResourceString(resourceBundle, "error.setup"), //$NON-NLS-1$
		    						e.getMessage(), e);
		    			}
		    		}
		    	});
			}
		} catch (Throwable ex) {
	        // A GenericJDBCException cause whose SQLException has a chained next exception reports
	        // that next exception and logs its SQL state and error code. For example, a chained
	        // state of XSDB6 gives the localized duplicated-startup message, and any other state
	        // keeps that exception's own message.
	        if (ex.getCause() != null && ex.getCause() instanceof org.hibernate.exception.GenericJDBCException) {
	        	GenericJDBCException e = (GenericJDBCException) ex.getCause();
	            if (e.getSQLException() != null && e.getSQLException().getNextException() != null) {
					SQLException last = e.getSQLException().getNextException();
					PluginLogManager.getLogger(TWFundStartup.class).error(
							new StringBuffer("sql state=").append(last.getSQLState()) //$NON-NLS-1$
									.append(", error code=").append(last.getErrorCode()).toString()); //$NON-NLS-1$
					if (last.getSQLState() != null && last.getSQLState().equals("XSDB6")) { //$NON-NLS-1$
						Exception t = new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.duplicatedStartup"), last); //$NON-NLS-1$
						throw new InvocationTargetException(last, t.getMessage());
					} else
						throw new InvocationTargetException(last, last.getMessage());
				} else { // unknown cause
		            throw new InvocationTargetException(ex.getCause(), ex.getCause().getMessage());
				}
	        } else {
	            // Any other failure, including an InterruptedException from init, is wrapped with
	            // its own message.
	            throw new InvocationTargetException(ex, ex.getMessage());
			}
		} finally {
			// Also runs on the setup path, where beginTask was never called.
			monitor.done();
		}
	}

	/**
	 * Initializes this plugin.
	 * 
	 * @param monitor
	 *            the monitor
	 * 
	 * @throws Exception
	 *             the exception
	 */
	private void init(IProgressMonitor monitor) throws Exception {
		// Three units of work, matching the three worked(1) calls for logging, database and
		// scheduler.
		monitor.beginTask("", 3); //$NON-NLS-1$
		monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, "TWFundStartup.startup.logging.message")); //$NON-NLS-1$
        PluginLogManager.getLogger(TWFundStartup.class).info("Executing startup procedure..."); //$NON-NLS-1$
		monitor.worked(1);
        Job licenseJob = new LicenseCheckJob(LicenseAction.LICENSE_FILENAME, LicenseAction.KEY);
		// The license check is scheduled to start 20000 ms later, so startup does not wait for it.
		licenseJob.schedule(20000);
		monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, "TWFundStartup.startup.database.message")); //$NON-NLS-1$
		ExchangeDAO exchangeDAO = new ExchangeDAO();
		GvExchange ex = null;
		try {
			// A failed lookup counts as not found, so the default exchange is then persisted and
			// committed at once. A found exchange replaces the shared constant, so later code uses
			// the loaded entity.
			ex = (GvExchange) exchangeDAO.getObjectById(GvExchange.class, GVSchedulerConstant.DEFAULT_TW_EXCHANGE.getCode(), true);
		} catch (Throwable e) {
			ex = null;
		}
		if (ex != null) {
			GVSchedulerConstant.DEFAULT_TW_EXCHANGE = ex;
		} else {
			exchangeDAO.makePersistent(GVSchedulerConstant.DEFAULT_TW_EXCHANGE);
			ORMUtil.commitTransaction();
		}
		CategoryDAO catDAO = new CategoryDAO();
		GvCategory cat;
		// With both ids cleared, each constant is either replaced by the stored category or
		// persisted without an id.
		GVSchedulerConstant.CATEGORY_TW_FUND.setId(null);
		GVSchedulerConstant.CATEGORY_TW_ASSET_MANAGER.setId(null);
		cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_TW_FUND);
		if (cat != null) {
			GVSchedulerConstant.CATEGORY_TW_FUND = cat;
		} else {
			catDAO.makePersistent(GVSchedulerConstant.CATEGORY_TW_FUND);
		}
		cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_TW_ASSET_MANAGER);
		if (cat != null) {
			GVSchedulerConstant.CATEGORY_TW_ASSET_MANAGER = cat;
		} else {
			// The fund category has already been resolved, so this parent is the stored or
			// just-persisted fund category.
			GVSchedulerConstant.CATEGORY_TW_ASSET_MANAGER.setParent(GVSchedulerConstant.CATEGORY_TW_FUND);
			catDAO.makePersistent(GVSchedulerConstant.CATEGORY_TW_ASSET_MANAGER);
		}
		// A single commit covers whichever categories were newly persisted.
		ORMUtil.commitTransaction();
		monitor.worked(1);
		monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, "TWFundStartup.startup.scheduler.message")); //$NON-NLS-1$
		Scheduler sched = SchedulerUtil.getDefaultScheduler();
		// The scheduler starts only after the exchange and categories are in place.
		sched.start();
		monitor.worked(1);
        Job logJob = new JobLogMaintJob("Job Log Maintenance");
		// Log maintenance is scheduled to start 8000 ms later.
		logJob.schedule(8000);
	}


}
