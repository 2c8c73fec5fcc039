package com.dorvira.fund.de;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.dao.ExchangeDAO;
import com.dorvira.common.fund.DefaultStartup;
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
import com.dorvira.fund.de.action.FundSetupWizardAction;
import com.dorvira.fund.de.action.LicenseAction;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ProductProperties;
import org.hibernate.exception.GenericJDBCException;
import org.quartz.Scheduler;

/**
 *		DE Fund downloader/condensor
 *
 */
public class DEFundStartup 
	extends DefaultStartup {

	/**
	 * Preference key indicating whether setup ran successfully.
	 */
	public static String SETUP_PROP_NAME = "fund.downloader.de.setup";
	
	/**
     * ResourceBundle for easy access
     */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVDEFundConstant.ID);

    /**
     * Getting the PreferenceStore.
     * Using PreferenceUtil for centralized preference handling
     */
	private IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();
    
	public void run(IProgressMonitor monitor) 
		throws InvocationTargetException, InterruptedException {

		// Every failure below, including those from init, is rethrown as InvocationTargetException
		// so the progress dialog's caller reports it.
		try {
		    // attach shutdown hook to application,
			// make sure to close scheduler-related stuff
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					PluginLogManager.getLogger(DEFundStartup.class).info("...going to execute shutdown procedure");
					
					try {
						// shutdown(false) does not wait for running jobs, so jobs are interrupted
						// first. Errors are only logged so the hook always completes.
						Scheduler sched = SchedulerUtil.getDefaultScheduler();
						if (sched != null) {
							// try to make sure everything got killed gracefully
							SchedulerUtil.interruptAllJobs();
               		
							// after making sure no jobs are running anymore...
							// shutdown scheduler
							sched.shutdown(false);
						}
					} catch (Throwable ex) {
						PluginLogManager.getLogger(DEFundStartup.class).info(ex.getMessage(), ex);
					}
					
				}
			});
			
			// check for setup-properties
			boolean isSetup = store.getBoolean(SETUP_PROP_NAME);
    		
			// The flag is false until the setup wizard succeeds. The normal startup runs only
			// after that.
			if (isSetup) 
			{
				// initialize superclass
				super.run(monitor);
				// run initialization
				this.init(monitor);
			}
			else 
			{
				// The wizard needs the UI thread. The progress dialog calls run from a forked
				// worker thread.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						try {
							// The flag is saved before the restart, so the next launch takes the
							// init branch. Only a PreferenceStore can be saved here.
							if (FundSetupWizardAction.setup(GVDEFundConstant.ID))
							{
								// Set setup flag
								store.setValue(SETUP_PROP_NAME, true);
								// check if store is of a certain type
								if (store instanceof PreferenceStore) {
									// cast the store
									PreferenceStore prefStore = (PreferenceStore)store;
									// try to save the store
									prefStore.save();            						
								}
		                		
								// inform the user and re-start the workbench
								DialogUtil.openInformation(ResourceBundleUtil.getResourceString(resourceBundle, "FundSetupWizardAction.info.restart"));
								PlatformUI.getWorkbench().restart();                		
							}
							else {
								// setup not successful: quit the application
								System.exit(0);
							}
						} catch (Throwable ex) {
							// Wizard errors are reported but not rethrown, so run returns without
							// initializing.
							SupportUtil.handleReportableError(
									Display.getDefault().getActiveShell(),
									ResourceBundleUtil.getResourceString(resourceBundle, "error.setup"),
									ex.getMessage(),
									ex);
						}
					}
				});
			}
            
		} catch (Throwable ex) {
			// For a wrapped JDBC failure, the message of the next chained SQLException is used
			// when one exists, else the cause's own message. The cause, not the outer throwable,
			// is wrapped.
			if (ex.getCause() != null && ex.getCause() instanceof GenericJDBCException) {
				GenericJDBCException e = (GenericJDBCException)ex.getCause();
				if (e.getSQLException() != null && e.getSQLException().getNextException() != null) {
					throw new InvocationTargetException(ex.getCause(), e.getSQLException().getNextException().getMessage());
				} else {
					throw new InvocationTargetException(ex.getCause(), ex.getCause().getMessage());
				}
			} else {
				throw new InvocationTargetException(ex, ex.getMessage());
			}
		} finally {
			// The monitor is closed on success and on failure.
			monitor.done();
		}

	}

    /**
     * Startup initialization: logging, license check, default exchange
     * and categories in the database, and the scheduler.
     * 
     * @param monitor
     * @throws Exception
     */
    private void init(IProgressMonitor monitor) 
    	throws Exception {
        // determine total work to complete
        monitor.beginTask("",  3);  //$NON-NLS-1$
                
        monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, "DEFundStartup.startup.logging.message"));//$NON-NLS-1$
		PluginLogManager.getLogger(DEFundStartup.class).info("Executing startup procedure..."); //$NON-NLS-1$
		IProduct product = Platform.getProduct();
		if (product != null)
			PluginLogManager.getLogger(DEFundStartup.class).info(ProductProperties.getAboutText(product));
		
		monitor.worked(1);
  		
  		// run license job
		Job licenseJob = new LicenseCheckJob(LicenseAction.LICENSE_FILENAME, LicenseAction.KEY);
		// The license check runs as a background job 20000 ms (20 s) later. Startup does not wait
		// for it.
		licenseJob.schedule(20000);
  		
  		monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, "DEFundStartup.startup.database.message")); //$NON-NLS-1$
		// set the DB properties
		setDBProperties();
		
		ExchangeDAO exchangeDAO = new ExchangeDAO();
		GvExchange ex = null;
		try {
			// Any lookup error counts as a missing exchange, and the constant is then persisted
			// and committed. A found row replaces the constant so later code uses the stored
			// entity.
			ex = (GvExchange) exchangeDAO.getObjectById(GvExchange.class, GVSchedulerConstant.DEFAULT_DE_EXCHANGE.getCode(), true);
		} catch (Throwable e) {
			// Does not exist in database.
			ex = null;
		}
		
		if (ex!=null) {
			// Set Id if exist
			GVSchedulerConstant.DEFAULT_DE_EXCHANGE = ex;
		} else {
			exchangeDAO.makePersistent(GVSchedulerConstant.DEFAULT_DE_EXCHANGE);
			ORMUtil.commitTransaction();
		}
  		
		CategoryDAO catDAO = new CategoryDAO();
		// Ids on the shared constants are cleared before lookup. A found category replaces its
		// constant; otherwise the constant is persisted as new.
		GVSchedulerConstant.CATEGORY_DE_FUND.setId(null);
		GVSchedulerConstant.CATEGORY_DE_ASSET_MANAGER.setId(null);
		GvCategory cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_DE_FUND);

		if (cat!=null) {
			// Set Id if exist
			GVSchedulerConstant.CATEGORY_DE_FUND = cat;
		} else {
			catDAO.makePersistent(GVSchedulerConstant.CATEGORY_DE_FUND);
		}

		cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_DE_ASSET_MANAGER);
		
		if (cat!=null) {
			// Set Id if exist
			GVSchedulerConstant.CATEGORY_DE_ASSET_MANAGER = cat;
		} else {
			// The asset manager category is a child of the fund category, so the fund category
			// must be resolved or persisted first.
			GVSchedulerConstant.CATEGORY_DE_ASSET_MANAGER.setParent(GVSchedulerConstant.CATEGORY_DE_FUND);
			catDAO.makePersistent(GVSchedulerConstant.CATEGORY_DE_ASSET_MANAGER);
		}
		// One commit covers both categories.
		ORMUtil.commitTransaction();

		monitor.worked(1);
        
		// start the Quartz job scheduler
		monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, "DEFundStartup.startup.scheduler.message"));   //$NON-NLS-1$
		// The scheduler starts only after the exchange and categories exist.
		Scheduler sched = SchedulerUtil.getDefaultScheduler();                
		sched.start();
		monitor.worked(1);
		// schedule job log maintenance
		Job logJob = new JobLogMaintJob("Job Log Maintenance");
		// Log maintenance runs as a background job 8000 ms (8 s) later.
		logJob.schedule(8000);
    }
}
