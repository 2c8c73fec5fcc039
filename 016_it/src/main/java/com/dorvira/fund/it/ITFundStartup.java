/*
 * Drives application startup as a progress-reporting operation. It first registers a JVM shutdown
 * hook that stops the default Quartz scheduler. It then reads a setup flag from the preference
 * store. When the flag is set, init stores the default exchange and the two fund categories,
 * starts the scheduler and queues background jobs; otherwise the setup wizard runs on the UI
 * thread and the workbench restarts or the process exits. Failures leave run as an
 * InvocationTargetException, whose target is the chained SQL error when one is present.
 */
package com.dorvira.fund.it;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.dao.ExchangeDAO;
import com.dorvira.common.download.FileDataAdapter;
import com.dorvira.common.exporter.DatabaseExporter;
import com.dorvira.common.loader.AbstractLoader;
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
import com.dorvira.fund.it.action.FundSetupWizardAction;
import com.dorvira.fund.it.action.LicenseAction;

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

public class ITFundStartup implements IRunnableWithProgress {
	
	/**
	 * If this property is set true, the application is initialized
	 * directly at startup.
	 * The value of this property is set to true, using the
	 * database setup wizard.
	 * The wizard window pops up when the application starts
	 * while this property is not true.
	 */
	public static String SETUP_PROP_NAME = "fund.downloader.it.setup"; //$NON-NLS-1$

	/**
	 * Looked up once by the plug-in id and shared by all instances; supplies the localized
	 * progress and error texts.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVITFundConstant.ID);

	/**
	 * Holds the setup flag, which is read on each run and written only after the wizard succeeds.
	 */
	private IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();



	/**
	 * The hook is registered before either branch, so the scheduler is stopped at exit whether
	 * startup initialized or ran the wizard.
	 */
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		try {
			// If no scheduler exists, the hook does nothing; otherwise running jobs are
			// interrupted and shutdown(false) returns without waiting for them to finish.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					PluginLogManager.getLogger(ITFundStartup.class).info(
							"...going to execute shutdown procedure"); //$NON-NLS-1$
					try {
						Scheduler sched = SchedulerUtil.getDefaultScheduler();
						if (sched != null) {
							SchedulerUtil.interruptAllJobs();
							sched.shutdown(false);
						}
					} catch (Throwable e) {
						PluginLogManager.getLogger(ITFundStartup.class).info(
								e.getMessage(), e);
					}
				}
			});
	
			// getBoolean yields false when the key was never stored, so a fresh install takes the
			// wizard branch.
			boolean isSetup = store.getBoolean(SETUP_PROP_NAME);
			if (isSetup)
				init(monitor);
			else {
				// syncExec runs the wizard on the UI thread and blocks this thread until it
				// closes.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						try {
							if (FundSetupWizardAction.setup(GVITFundConstant.ID)) {
								// The flag is saved before the restart so that the next launch
								// goes straight to init; only a PreferenceStore offers save.
								store.setValue(SETUP_PROP_NAME, true);
								if (store instanceof PreferenceStore) {
									((PreferenceStore) store).save();
								}
								DialogUtil
										.openInformation(ResourceBundleUtil
												.getResourceString(
														resourceBundle,
														"FundSetupWizardAction.info.restart")); //$NON-NLS-1$
								PlatformUI.getWorkbench().restart();
							} else
								System.exit(0);
						} catch (Throwable e) {
							// Wizard errors are reported here and not rethrown, so run still ends
							// normally.
							SupportUtil
									.handleReportableError(
											Display.getDefault()
													.getActiveShell(),
											ResourceBundleUtil
													.getResourceString(
															resourceBundle,
															"error.setup"), //$NON-NLS-1$
											e.getMessage(), e);
						}
					}
				});
			}
		} catch (Throwable ex) {
			// Example: a failure whose cause is a GenericJDBCException, with a next SQLException
			// in state XSDB6, is rethrown with that SQLException as target and the localized
			// duplicated-startup text. Without a next exception, the cause itself becomes the
			// target.
			if ((ex.getCause() != null)
					&& (ex.getCause() instanceof GenericJDBCException)) {
				GenericJDBCException e = (GenericJDBCException) ex.getCause();
				if ((e.getSQLException() != null)
						&& (e.getSQLException().getNextException() != null)) {
					SQLException last = e.getSQLException().getNextException();
					PluginLogManager.getLogger(ITFundStartup.class).error(
							new StringBuffer("sql state=").append(
									last.getSQLState()).append(", error code=")
									.append(last.getErrorCode()).toString());
					if ((last.getSQLState() != null)
							&& last.getSQLState().equals("XSDB6")) { //GVEXC_IGNORE
						// Built only to carry the localized message.
						Exception duplicateException = new Exception(
								ResourceBundleUtil.getResourceString(
										resourceBundle,
										"error.duplicatedStartup"), //$NON-NLS-1$
								last);
						throw new InvocationTargetException(last,
								duplicateException.getMessage());
					} else
						throw new InvocationTargetException(last, last
								.getMessage());
				} else
					throw new InvocationTargetException(ex.getCause(), ex
							.getCause().getMessage());
			} else
				throw new InvocationTargetException(ex, ex.getMessage());
		}
		finally {
			// Runs on every path, including thrown exceptions.
			monitor.done();
		}
	}

	/**
	 * Apply the initialization of the application that is, in this order:
	 * 
	 <ul>
		<li>Set logging mechanism</li>
		<li>Install default exchange items</li>
		<li>Install fund category items</li>
		<li>Start the scheduler engine and thread that maintains the download logs.</li>
	   </ul>
	 * @param monitor
	 * @throws Exception
	 */
	private void init(IProgressMonitor monitor) throws Exception {
		// Three units in total: logging, database, scheduler.
		monitor.beginTask("", 3); //$NON-NLS-1$
		
		monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle,
				"ITFundStartup.startup.logging.message")); //$NON-NLS-1$
		PluginLogManager.getLogger(ITFundStartup.class).info(
				"Executing startup procedure..."); //$NON-NLS-1$
		monitor.worked(1);
		
		Job licenseJob = new LicenseCheckJob(LicenseAction.LICENSE_FILENAME, LicenseAction.KEY);
		// The license check runs as a separate job 20 seconds later, so startup does not wait for
		// it.
		licenseJob.schedule(20000);

		monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle,
				"ITFundStartup.startup.database.message")); //$NON-NLS-1$
		GvExchange ex = null;
		ExchangeDAO exchangeDAO = new ExchangeDAO();
		try {
			// Any lookup failure is treated as a missing row.
			ex = (GvExchange) exchangeDAO.getObjectById(
					GvExchange.class,
					GVSchedulerConstant.DEFAULT_IT_EXCHANGE.getCode(), true);
		} catch (Throwable e) {
			// No need to log
			ex = null;
		}
		// A stored row replaces the shared constant, so later users see the persisted instance.
		if (ex != null)
			GVSchedulerConstant.DEFAULT_IT_EXCHANGE = ex;
		else {
			exchangeDAO.makePersistent(GVSchedulerConstant.DEFAULT_IT_EXCHANGE);
			ORMUtil.commitTransaction();
		}
		
		CategoryDAO catDAO = new CategoryDAO();
		
		// Ids on the shared constants are cleared before lookup, so a category that is not found
		// is inserted with a null id.
		GVSchedulerConstant.CATEGORY_IT_FUND.setId(null);
		GVSchedulerConstant.CATEGORY_IT_ASSET_MANAGER.setId(null);
		
		GvCategory cat = catDAO
				.findCategory(GVSchedulerConstant.CATEGORY_IT_FUND);
		if (cat != null) {
			GVSchedulerConstant.CATEGORY_IT_FUND = cat;
		} else
			catDAO.makePersistent(GVSchedulerConstant.CATEGORY_IT_FUND);

		cat = catDAO
				.findCategory(GVSchedulerConstant.CATEGORY_IT_ASSET_MANAGER);
		if (cat != null) {
			GVSchedulerConstant.CATEGORY_IT_ASSET_MANAGER = cat;
		} else {
			// The parent is set only on insert and points at the fund category already resolved
			// above, which is why the fund category is handled first.
			GVSchedulerConstant.CATEGORY_IT_ASSET_MANAGER
					.setParent(GVSchedulerConstant.CATEGORY_IT_FUND);
			catDAO.makePersistent(GVSchedulerConstant.CATEGORY_IT_ASSET_MANAGER);
		}
		// Both category changes are committed together.
		ORMUtil.commitTransaction();
		
		monitor.worked(1);
		monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle,
				"ITFundStartup.startup.scheduler.message")); //$NON-NLS-1$
		Scheduler sched = SchedulerUtil.getDefaultScheduler();
		// Started only after the exchange and categories exist.
		sched.start();
		monitor.worked(1);

		Job logJob = new JobLogMaintJob("Job Log Maintenance");	//GVEXC_IGNORE
		logJob.schedule(8000);
		
		// Every download, export and load uses the same charset from here on.
		String charset = "windows-1252";	//GVEXC_IGNORE
		FileDataAdapter.setCharset(charset);
		DatabaseExporter.setCharset(charset);
		AbstractLoader.setCharset(charset);
	}
}
