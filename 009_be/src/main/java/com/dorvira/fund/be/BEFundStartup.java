/*
 * Runs the plug-in startup inside a progress dialog. It first registers a JVM shutdown hook that
 * stops the scheduler, then reads a preference flag to pick a path: the first-run setup wizard on
 * the UI thread, or `init`. `init` stores the default exchange and categories, starts the Quartz
 * scheduler and schedules background jobs. Errors become an `InvocationTargetException`, and for
 * Hibernate JDBC failures the chained `SQLException` is extracted so the caller sees the database
 * error itself.
 */
package com.dorvira.fund.be;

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
import com.dorvira.fund.be.action.FundSetupWizardAction;
import com.dorvira.fund.be.action.LicenseAction;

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
 * Startup procedure: runs the first-time setup or initializes the
 * database, the scheduler and the background jobs.
 */
public class BEFundStartup implements IRunnableWithProgress {
	/**
	 * Preference key for first-run setup. It reads false until the setup wizard succeeds and sets
	 * it to true.
	 */
	public static String SETUP_PROP_NAME = "fund.downloader.be.setup";
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVBEFundConstant.ID);
	/**
	 * Shared by `run` and the setup `Runnable`, which writes the flag into it.
	 */
	private IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();

	/**
	 * All failures reach the calling dialog as `InvocationTargetException`, and `finally` marks
	 * the monitor done on every path.
	 */
	public void run(final IProgressMonitor monitor) 
	throws InvocationTargetException, InterruptedException {
		try {
			// add shut down hook
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					PluginLogManager.getLogger(BEFundStartup.class).info("...going to execute shutdown procedure");
					try {
						// interrupt jobs in progress, then shut down the scheduler
						// without waiting for the jobs to finish
						org.quartz.Scheduler sched = SchedulerUtil.getDefaultScheduler();
						// The null check skips interrupt and shutdown when no default scheduler is
						// returned.
						if (sched != null) {
							SchedulerUtil.interruptAllJobs();
							sched.shutdown(false);
						}
					} catch (Throwable th) {
						// Logged only, so a failing shutdown cannot disturb JVM termination.
						PluginLogManager.getLogger(BEFundStartup.class).info(th.getMessage(), th);
					}
				} // run
			}); // add shutdown hook

			// initialize plug-in: check if it is the first time to execute
			// if first time run, ask for Downloader setup
			boolean isSetup = store.getBoolean(SETUP_PROP_NAME);
			// An unset key reads as false, so a fresh installation takes the setup branch.
			if (isSetup) {
				// normal initialization
				init(monitor);
			} else {
				// needs to be executed through a display thread
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						try {
							// If the wizard returns false, the application exits at once and never
							// continues without setup.
							if (FundSetupWizardAction.setup(GVBEFundConstant.ID)) {
								store.setValue(SETUP_PROP_NAME, true);

								// Only a `PreferenceStore` is saved to disk explicitly here.
								if (store instanceof PreferenceStore)
									((PreferenceStore)store).save();
				
								DialogUtil.openInformation(
										ResourceBundleUtil.getResourceString(
												resourceBundle, 
												"FundSetupWizardAction.info.restart"));
								// After restart, the flag reads true and the next launch goes
								// through `init`.
								PlatformUI.getWorkbench().restart();
							} else {
								System.exit(0);
							}
						} catch (Throwable th) {
							// Wizard errors are reported here and not rethrown, so `run` itself
							// returns normally.
							SupportUtil.handleReportableError(
									Display.getDefault().getActiveShell(),
									ResourceBundleUtil.getResourceString(resourceBundle, "error.setup"), 
									th.getMessage(),
									th);
						}
					}
				});	// syncExec
			}	// else (first time setup)
		} catch (Throwable th) {
			// Only a `GenericJDBCException` cause is unwrapped, and the `SQLException` inspected
			// is the one chained by `getNextException`.
			if ((th.getCause() != null) && 
					(th.getCause() instanceof GenericJDBCException)) {
				GenericJDBCException jdbcException = (GenericJDBCException)th.getCause();
				if ((jdbcException.getSQLException() != null) && 
						(jdbcException.getSQLException().getNextException() != null)) {
					SQLException e = jdbcException.getSQLException().getNextException();
					PluginLogManager.getLogger(BEFundStartup.class).error("sql state=" + e.getSQLState() + ", error code=" + e.getErrorCode());
					// sqlState XSDB6: the database is already in use by another instance
					if ((e.getSQLState() != null) && (e.getSQLState().equals("XSDB6"))) {
						// `ex` only supplies the localized message, and the target stays the
						// `SQLException`.
						Throwable ex = new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.duplicatedStartup"), e);
						throw new InvocationTargetException(e, ex.getMessage());
					} else {
						throw new InvocationTargetException(e, e.getMessage());
					}
				} else {
					// If there is no chained `SQLException`, the JDBC cause itself is wrapped.
					throw new InvocationTargetException(th.getCause(), th.getCause().getMessage());
				}
			} else {
				throw new InvocationTargetException(th, th.getMessage());
			}	// else (jdbcException)
		} finally {
			monitor.done();
		}
	}

	private void init(final IProgressMonitor monitor) throws Exception {
		// There are three units, one each for logging, database and scheduler.
		monitor.beginTask("", 3);
		monitor.subTask(ResourceBundleUtil.getResourceString(
				resourceBundle, 
				"BEFundStartup.startup.logging.message"));
		PluginLogManager.getLogger(BEFundStartup.class).info("Executing startup procedure...");
		monitor.worked(1);
		Job licenseJob = new LicenseCheckJob(LicenseAction.LICENSE_FILENAME, LicenseAction.KEY);
		// The license check starts 20000 ms, that is 20 seconds, after scheduling.
		licenseJob.schedule(20000);
		monitor.subTask(ResourceBundleUtil.getResourceString(
				resourceBundle, 
				"BEFundStartup.startup.database.message"));
		// save the default exchange if any
		ExchangeDAO exchangeDAO = new ExchangeDAO();
		GvExchange ex = null;
		try {
			// Any throwable during lookup counts as "not found", so the fallback below persists
			// the constant.
			ex = (GvExchange) exchangeDAO.getObjectById(
					GvExchange.class,
					GVSchedulerConstant.DEFAULT_BE_EXCHANGE.getCode(),
					true);
		} catch (Throwable e) {
			ex = null;
		}
		if (ex != null) {
			// The static constant is replaced by the loaded instance, so later users share the
			// stored object.
			GVSchedulerConstant.DEFAULT_BE_EXCHANGE = ex;
		} else {
			// The exchange is committed on its own, before the category work begins.
			exchangeDAO.makePersistent(GVSchedulerConstant.DEFAULT_BE_EXCHANGE);
			// - commit
			ORMUtil.commitTransaction();
		}

		//  - save some default category
		CategoryDAO catDAO = new CategoryDAO();
		// Both ids are cleared before the lookups, so neither constant carries an id into
		// `findCategory` or `makePersistent`.
		GVSchedulerConstant.CATEGORY_BE_FUND.setId(null);
		GVSchedulerConstant.CATEGORY_BE_ASSET_MANAGER.setId(null);

		GvCategory cat = null;
		cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_BE_FUND);
		if (cat != null) {
			GVSchedulerConstant.CATEGORY_BE_FUND = cat;
		} else {
			// The fund category is handled first because a newly created asset-manager category
			// uses it as parent.
			catDAO.makePersistent(GVSchedulerConstant.CATEGORY_BE_FUND);
		}

		cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_BE_ASSET_MANAGER);
		if (cat != null) {
			GVSchedulerConstant.CATEGORY_BE_ASSET_MANAGER = cat;
		} else {
			// The parent is set only on creation, and a loaded category keeps its stored parent.
			GVSchedulerConstant.CATEGORY_BE_ASSET_MANAGER.setParent(
					GVSchedulerConstant.CATEGORY_BE_FUND);
			catDAO.makePersistent(GVSchedulerConstant.CATEGORY_BE_ASSET_MANAGER);
		}

		// One commit covers both categories.
		ORMUtil.commitTransaction();
		monitor.worked(1);
		monitor.subTask(ResourceBundleUtil.getResourceString(
				resourceBundle, 
				"BEFundStartup.startup.scheduler.message"));
		// The scheduler starts only after the database defaults are committed.
		Scheduler sched = SchedulerUtil.getDefaultScheduler();
		sched.start();
		monitor.worked(1);
		// define a job to execute a log cleaning procedure
		Job logJob = new JobLogMaintJob("Job Log Maintenance");
		// Log maintenance starts 8000 ms, that is 8 seconds, after scheduling.
		logJob.schedule(8000);

        // set the charset used by the downloader, exporter and loader
		String charset = "windows-1252";
		// The downloader, exporter and loader all get the same charset.
		FileDataAdapter.setCharset(charset);
		DatabaseExporter.setCharset(charset);
		AbstractLoader.setCharset(charset);
	}
}
