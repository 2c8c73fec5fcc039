/*
 * Runs at startup under a progress monitor, first registering a JVM shutdown hook that interrupts
 * and stops the default Quartz scheduler, then branching on a stored setup flag. Without the flag
 * it runs the setup wizard on the UI thread, then saves the flag and restarts the workbench, or
 * exits if the wizard returns false. With the flag, init logs product info, schedules a license
 * check, loads or stores the UK exchange and two categories, replacing the shared
 * GVSchedulerConstant values, adds a quote date index, starts the scheduler and sets one charset.
 * Failures come out as InvocationTargetException.
 */
package com.dorvira.fund.uk;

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
import com.dorvira.fund.uk.action.FundSetupWizardAction;
import com.dorvira.fund.uk.action.LicenseAction;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ProductProperties;
import org.hibernate.exception.GenericJDBCException;
import org.quartz.Scheduler;

public class UKFundStartup implements IRunnableWithProgress {

	/**
	 * Supplies every user-facing message in this class.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVUKFundConstant.ID);

	private IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();

	/**
	 * Boolean preference key; a missing value reads as false and sends startup to the setup
	 * wizard.
	 */
	public static String SETUP_PROP_NAME = "fund.downloader.uk.setup";

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		try {
			// Registered before the setup branch, so it also runs when the JVM exits via
			// System.exit below; shutdown(false) does not wait for running jobs to finish, and
			// errors are only logged.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					PluginLogManager.getLogger(UKFundStartup.class).info("...going to execute shutdown procedure");
					try {
						Scheduler sched = SchedulerUtil.getDefaultScheduler();
						if (sched != null) {
							SchedulerUtil.interruptAllJobs();
							sched.shutdown(false);
						}
					} catch (Throwable e) {
						PluginLogManager.getLogger(UKFundStartup.class).info(e.getMessage(), e);
					}
				}
			});

			boolean isSetup = store.getBoolean(SETUP_PROP_NAME);
			if (isSetup) {
				init(monitor);
			} else {

				// syncExec blocks until the wizard, which needs the UI thread, has finished.
				Display.getDefault().syncExec(new Runnable() {

					public void run() {
						try {
							if (FundSetupWizardAction.setup(GVUKFundConstant.ID)) {
								store.setValue(SETUP_PROP_NAME, true);
								// Only a concrete PreferenceStore can be saved here; for other
								// stores the flag is set but not written out by this code.
								if (store instanceof PreferenceStore) {
									((PreferenceStore) store).save();
								}
								DialogUtil.openInformation(ResourceBundleUtil.getResourceString(
										resourceBundle, "FundSetupWizardAction.info.restart"));
								// After the restart the flag is true, so the next run takes the
								// init branch.
								PlatformUI.getWorkbench().restart();
							} else {
								System.exit(0);
							}
						} catch (Throwable e) {
							SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
									ResourceBundleUtil.getResourceString(resourceBundle, "error.setup"), e
											.getMessage(), e);
						}
					}
				});
			}
		} catch (Throwable ex) {
			// For a Hibernate JDBC failure the next SQLException in the chain is reported; SQL
			// state XSDB6 is mapped to the duplicated-startup message, keeping the SQLException as
			// cause.
			if (ex.getCause() != null && ex.getCause() instanceof GenericJDBCException) {
				GenericJDBCException e = (GenericJDBCException) ex.getCause();
				if (e.getSQLException() != null && e.getSQLException().getNextException() != null) {
					SQLException last = e.getSQLException().getNextException();
					PluginLogManager.getLogger(UKFundStartup.class).error(
							"sql state=" + last.getSQLState() + ", error code=" + last.getErrorCode());
					if (last.getSQLState() != null && last.getSQLState().equals("XSDB6")) {
						Exception t = new Exception(ResourceBundleUtil.getResourceString(resourceBundle,
								"error.duplicatedStartup"), last);
						throw new InvocationTargetException(last, t.getMessage());
					}
					throw new InvocationTargetException(last, last.getMessage());
				}
				throw new InvocationTargetException(ex.getCause(), ex.getCause().getMessage());
			}
			throw new InvocationTargetException(ex, ex.getMessage());
		} finally {
			monitor.done();
		}
	}

	private void init(IProgressMonitor monitor) throws Exception {
		// Three units in total: logging, database and scheduler each call worked(1).
		monitor.beginTask("", 3);

		monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle,
				"UKFundStartup.startup.logging.message"));

		PluginLogManager.getLogger(UKFundStartup.class).info("Executing startup procedure...");
		IProduct product = Platform.getProduct();
		if (product != null) {
			PluginLogManager.getLogger(UKFundStartup.class).info(ProductProperties.getAboutText(product));
		}
		monitor.worked(1);

		Job licenseJob = new LicenseCheckJob(LicenseAction.LICENSE_FILENAME, LicenseAction.KEY);
		// Delay is in milliseconds, so the license check starts 20 seconds later.
		licenseJob.schedule(20000);

		monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle,
				"UKFundStartup.startup.database.message"));

		ExchangeDAO exchangeDAO = new ExchangeDAO();
		GvExchange ex = null;
		// Any failure of the lookup counts as not found and leads to the exchange being persisted.
		try {
			ex = (GvExchange) exchangeDAO.getObjectById(GvExchange.class,
					GVSchedulerConstant.DEFAULT_UK_EXCHANGE.getCode(), true);
		} catch (Throwable e) {
			// not stored yet: persisted below
			ex = null;
		}
		if (ex != null) {
			// Swaps the shared static for the stored entity so later code uses the persistent
			// instance.
			GVSchedulerConstant.DEFAULT_UK_EXCHANGE = ex;
		} else {
			exchangeDAO.makePersistent(GVSchedulerConstant.DEFAULT_UK_EXCHANGE);
			ORMUtil.commitTransaction();
		}

		CategoryDAO catDAO = new CategoryDAO();

		// Both ids are reset before the lookups, so a category that is persisted below goes in
		// with no preassigned id.
		GVSchedulerConstant.CATEGORY_UK_FUND.setId(null);
		GVSchedulerConstant.CATEGORY_UK_ASSET_MANAGER.setId(null);
		GvCategory cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_UK_FUND);
		if (cat != null) {
			GVSchedulerConstant.CATEGORY_UK_FUND = cat;
		} else {
			catDAO.makePersistent(GVSchedulerConstant.CATEGORY_UK_FUND);
		}
		cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_UK_ASSET_MANAGER);
		if (cat != null) {
			GVSchedulerConstant.CATEGORY_UK_ASSET_MANAGER = cat;
		} else {
			// The parent is either the stored fund category or the one just made persistent.
			GVSchedulerConstant.CATEGORY_UK_ASSET_MANAGER.setParent(GVSchedulerConstant.CATEGORY_UK_FUND);
			catDAO.makePersistent(GVSchedulerConstant.CATEGORY_UK_ASSET_MANAGER);
		}
		// One commit covers both category inserts.
		ORMUtil.commitTransaction();

		PreparedStatement pstmt = null;
		Connection conn = null;
		// Runs on every startup; any failure, such as the index already existing, is rolled back
		// and ignored.
		try {
			conn = ORMUtil.getSession().connection();
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement("create index gv_quote_date on gv_quote(date)");
			pstmt.execute();
			conn.commit();
		} catch (Throwable e) {
			if (conn != null) {
				conn.rollback();
			}
		} finally {
			// Only the statement is closed; the connection comes from the ORM session and is left
			// open.
			if (pstmt != null) {
				pstmt.close();
			}
		}

		monitor.worked(1);

		monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle,
				"UKFundStartup.startup.scheduler.message"));

		// The scheduler starts only after the database entities above are in place.
		Scheduler sched = SchedulerUtil.getDefaultScheduler();
		sched.start();
		monitor.worked(1);

		Job logJob = new JobLogMaintJob("Job Log Maintenance");
		// Log maintenance runs 8 seconds after scheduling.
		logJob.schedule(8000);

		// The same charset is applied to downloading, exporting and loading.
		String charset = "windows-1252";
		FileDataAdapter.setCharset(charset);
		DatabaseExporter.setCharset(charset);
		AbstractLoader.setCharset(charset);
	}

}
