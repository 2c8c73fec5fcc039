/*
 * Runs the startup procedure as a progress operation. It first registers a JVM shutdown hook that
 * interrupts and stops the default Quartz scheduler, then reads a preference flag. If setup is
 * done, init ensures the NL exchange and two NL categories exist in the database, starts the
 * scheduler and schedules the license-check and log-maintenance jobs. Otherwise a setup wizard
 * runs on the UI thread; on success the flag is saved and the workbench restarts, and if the
 * wizard returns false the process exits. Failures leave run as InvocationTargetException, and SQL
 * state XSDB6 gets the "error.duplicatedStartup" message.
 */
package com.dorvira.fund.nl;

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
import com.dorvira.fund.nl.action.FundSetupWizardAction;
import com.dorvira.fund.nl.action.LicenseAction;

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

public class NLFundStartup implements IRunnableWithProgress {

	/**
	 * Preference key whose boolean marks setup as done; IPreferenceStore.getBoolean gives false
	 * for an unset key, so a fresh store leads to the wizard.
	 */
	public static String SETUP_PROP_NAME = "fund.downloader.nl.setup"; //$NON-NLS-1$

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(GVNLFundConstant.ID);

	/**
	 * Shared by run and the wizard runnable, which both read or write the setup flag.
	 */
	private IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();

	public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {

		try {
			// The hook is added before the branch, so it is in place on both paths.
			// shutdown(false) does not wait for running jobs, and errors are only logged because
			// the JVM is already exiting.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					PluginLogManager
							.getLogger(NLFundStartup.class)
							.info("...going to execute shutdown procedure"); //$NON-NLS-1$
					try {
						Scheduler sched = SchedulerUtil.getDefaultScheduler();
						if (sched != null) {
							SchedulerUtil.interruptAllJobs();
							sched.shutdown(false);
						}
					} catch (Throwable e1) {
						PluginLogManager.getLogger(NLFundStartup.class).info(
								e1.getMessage(), e1);
					}
				}
			});
			boolean isSetup = store.getBoolean(NLFundStartup.SETUP_PROP_NAME);
			if (isSetup) {
				init(monitor);
			} else {
				// The wizard and dialogs need the UI thread, and run may be called off it.
				// syncExec blocks until the wizard path finishes.
				Display.getDefault().syncExec(new Runnable() {

					public void run() {
						try {
							if (FundSetupWizardAction.setup(GVNLFundConstant.ID)) {
								store.setValue(
										NLFundStartup.SETUP_PROP_NAME,
										true); 
								// Only a PreferenceStore is saved explicitly. That saves the flag
								// before the restart below, so the next start takes the init
								// branch.
								if (store instanceof PreferenceStore) { 
									( (PreferenceStore)store ).save(); 
								}
								DialogUtil
										.openInformation(ResourceBundleUtil
												.getResourceString(
														resourceBundle,
														"FundSetupWizardAction.info.restart")); //$NON-NLS-1$
								PlatformUI.getWorkbench().restart();
							} else {
								// The wizard returned false, so the application quits with status
								// 0 and does not open.
								System.exit(0);
							}
						} catch (Throwable e) {
							// Errors on the wizard path are reported here inside the runnable, so
							// they do not reach the outer catch.
							SupportUtil.handleReportableError(Display
									.getDefault().getActiveShell(), ResourceBundleUtil
									.getResourceString(resourceBundle,
											"error.setup"), e.getMessage(), e); //$NON-NLS-1$
						}
					}
				});
			}
		} catch (Throwable ex) {
			// When the cause is a GenericJDBCException, the chained next SQLException is reported
			// because it carries the specific SQL state. For example, a next exception with state
			// XSDB6 becomes an InvocationTargetException with the duplicated-startup message; any
			// other state keeps its own message.
			if (ex.getCause() != null
					&& ex.getCause() instanceof GenericJDBCException) {
				GenericJDBCException e = (GenericJDBCException) ex.getCause();
				if (e.getSQLException() != null
						&& e.getSQLException().getNextException() != null) {
					SQLException last = e.getSQLException().getNextException();
					PluginLogManager.getLogger(NLFundStartup.class).error(
							"sql state=" + last.getSQLState() + ", error code=" + last.getErrorCode()); //$NON-NLS-1$
					if (last.getSQLState() != null
							&& last.getSQLState().equals("XSDB6")) { //$NON-NLS-1$
						Exception t = new Exception(ResourceBundleUtil
								.getResourceString(resourceBundle,
										"error.duplicatedStartup"), last); //$NON-NLS-1$
						throw new InvocationTargetException(last, t.getMessage());
					} else {
						throw new InvocationTargetException(last, last.getMessage());
					}
				} else
					throw new InvocationTargetException(ex.getCause(), ex
							.getCause().getMessage());
			}
			// Every other failure is wrapped unchanged.
			throw new InvocationTargetException(ex, ex.getMessage());

		} finally {
			// Runs on every path, including the wizard path where beginTask was never called.
			monitor.done();
		}
	}

	/**
	 * Reports three units of work, one each for logging, database and scheduler, matching the
	 * three worked(1) calls.
	 */
	private void init(IProgressMonitor monitor) throws Exception {

		monitor.beginTask("", 3); //$NON-NLS-1$
		monitor
				.subTask(
						ResourceBundleUtil
								.getResourceString(
										resourceBundle,
										"NLFundStartup.startup.logging.message"));  
		PluginLogManager.getLogger(NLFundStartup.class).info(
				"Executing startup procedure...");  
		monitor.worked(1);

		// start the job for the license file check
		Job licenseJob = new LicenseCheckJob(LicenseAction.LICENSE_FILENAME,
				LicenseAction.KEY);
		// after 20 sec the job is executed!
		licenseJob.schedule(20000);

		monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle,
				"NLFundStartup.startup.database.message")); 

		ExchangeDAO exchangeDAO = new ExchangeDAO();
		GvExchange ex = null;
		// The exchange is looked up by code, and any lookup failure counts as not found. A found
		// row replaces the static constant so later users share the persisted instance; otherwise
		// the constant is persisted and committed.
		try {
			ex = (GvExchange) exchangeDAO.getObjectById(GvExchange.class, 
					GVSchedulerConstant.DEFAULT_NL_EXCHANGE.getCode(), true); 
		} catch (Throwable t) {
			ex = null;
		}
		if (ex != null) {
			GVSchedulerConstant.DEFAULT_NL_EXCHANGE = ex;
		} else {
			exchangeDAO.makePersistent(GVSchedulerConstant.DEFAULT_NL_EXCHANGE);
			ORMUtil.commitTransaction();
		}

		CategoryDAO catDAO = new CategoryDAO();

		// set to null the id of potentially not persisted categories
		GVSchedulerConstant.CATEGORY_NL_FUND.setId(null);
		GVSchedulerConstant.CATEGORY_NL_ASSET_MANAGER.setId(null);

		// The same find-or-persist pattern applies to categories: a stored match replaces the
		// constant, so View later looks it up by the persisted object.
		GvCategory cat = catDAO
				.findCategory(GVSchedulerConstant.CATEGORY_NL_FUND);

		if (cat != null) {
			GVSchedulerConstant.CATEGORY_NL_FUND = cat;
		} else {
			catDAO.makePersistent(GVSchedulerConstant.CATEGORY_NL_FUND);
		}

		cat = catDAO
				.findCategory(GVSchedulerConstant.CATEGORY_NL_ASSET_MANAGER);
		if (cat != null) {
			GVSchedulerConstant.CATEGORY_NL_ASSET_MANAGER = cat;
		} else {
			// The parent is set only for a newly created asset-manager category. By this point
			// CATEGORY_NL_FUND is either loaded or just persisted, so the link points to the
			// stored fund category.
			GVSchedulerConstant.CATEGORY_NL_ASSET_MANAGER
					.setParent(GVSchedulerConstant.CATEGORY_NL_FUND);
			catDAO.makePersistent(GVSchedulerConstant.CATEGORY_NL_ASSET_MANAGER);
		}
		// A single commit covers whichever of the two categories were newly persisted.
		ORMUtil.commitTransaction();
		monitor.worked(1);

		monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle,
				"NLFundStartup.startup.scheduler.message")); 

		// start the scheduler
		Scheduler sched = SchedulerUtil.getDefaultScheduler();
		// Starts only after the exchange and categories are committed.
		sched.start();
		monitor.worked(1);

		// Finally start the job to maintain old information
		Job logJob = new JobLogMaintJob("Job Log Maintenance"); //$NON-NLS-1$
		// after 8 sec the job is executed!
		logJob.schedule(8000);
	}
}
