/*
 * Runs the application's startup work under a progress monitor. It first registers a JVM shutdown
 * hook that stops the default Quartz scheduler. It then reads a preference flag: if setup is done,
 * init runs; otherwise the setup wizard runs on the UI thread, and the workbench either restarts
 * or the process exits. init loads or creates the default exchange and two categories, storing
 * them in the static fields of GVSchedulerConstant before the scheduler starts, and it schedules
 * two delayed background jobs. Any failure reaches the caller as an InvocationTargetException,
 * with database states unwrapped from the cause.
 */
package com.dorvira.fund.fi;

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
import com.dorvira.fund.fi.action.FundSetupWizardAction;
import com.dorvira.fund.fi.action.LicenseAction;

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

public class FIFundStartup implements IRunnableWithProgress {
    /**
     * Preference key whose boolean value picks init or the setup wizard in run; an unset key reads
     * as false, so a first launch goes to the wizard.
     */
    public static String SETUP_PROP_NAME = "fund.downloader.fi.setup";

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVFIFundConstant.ID);

    /**
     * The wizard runnable reads and writes this same store, so the flag it sets is the one run
     * checks on the next launch.
     */
    private IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();


    public void run(IProgressMonitor monitor)

    throws InvocationTargetException, InterruptedException {
        try {
            // A new hook is added on each call to run; at JVM exit it interrupts running jobs and
            // then calls shutdown(false), so the scheduler does not wait for jobs to complete.
            Runtime.getRuntime().addShutdownHook(new Thread() {

                            public void run() {
                                PluginLogManager.getLogger(FIFundStartup.class).info("...going to execute shutdown procedure");
                                try {
                                    Scheduler sched = SchedulerUtil.getDefaultScheduler();
                                    if (sched != null) {
                                        SchedulerUtil.interruptAllJobs();

                                        sched.shutdown(false);
                                    }
                                } catch (Throwable e) {
                                    // Shutdown errors are logged at info level and swallowed, so
                                    // the hook always ends normally.
                                    PluginLogManager.getLogger(FIFundStartup.class).info(e.getMessage(), e);
                                }
                            }
                        });

            boolean isSetup = store.getBoolean(SETUP_PROP_NAME);
            if (isSetup) {
                init(monitor);
            } else {

                // The progress dialog runs this method off the UI thread, but the wizard needs it;
                // syncExec blocks until the wizard closes.
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        try {
                            if (FundSetupWizardAction.setup(GVFIFundConstant.ID)) {
                                // The flag is saved to disk before the restart, so the next launch
                                // goes straight to init.
                                store.setValue(SETUP_PROP_NAME, true);
                                if (store instanceof PreferenceStore) {
                                    ((PreferenceStore)store).save();
                                }
                                DialogUtil.openInformation(ResourceBundleUtil.getResourceString(resourceBundle, "FundSetupWizardAction.info.restart"));
                                PlatformUI.getWorkbench().restart();
                            } else {
                                // Cancelling the wizard ends the process with status 0.
                                System.exit(0);
                            }
                        } catch (Throwable e) {
                            // Setup errors are reported here and not rethrown, so run itself
                            // returns normally.
                            SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
                            ResourceBundleUtil.getResourceString(resourceBundle, "error.setup"), e.getMessage(), e);
                        }
                    }
                });
            }
        } catch (Throwable ex) {
            // Hibernate failures arrive as the cause of ex; the state and error code are read from
            // the SQLException chained after the JDBC one, and they are logged.
            if(ex.getCause() != null && ex.getCause() instanceof GenericJDBCException) {
                GenericJDBCException e = (GenericJDBCException)ex.getCause();
                    if(e.getSQLException() != null && e.getSQLException().getNextException() != null ) {
                        SQLException last = e.getSQLException().getNextException();
                                                PluginLogManager.getLogger(FIFundStartup.class).error(new StringBuffer("sql state=").append(last.getSQLState())
                                            .append(", error code=")
                                            .append(last.getErrorCode()).toString());
                        // For example, if the chained state is XSDB6, the caller gets the
                        // localized duplicated-startup message; for any other state it gets the
                        // SQL message.
                        if(last.getSQLState() != null &&
                          last.getSQLState().equals("XSDB6") ) {
                            Exception t = new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.duplicatedStartup"), last);
                            throw new InvocationTargetException(last, t.getMessage());
                        } else {
                            throw new InvocationTargetException(last, last.getMessage());
                        }
                    } else {
                        // When there is no chained SQLException, the JDBC exception itself becomes
                        // the target.
                        throw new InvocationTargetException(ex.getCause(), ex.getCause().getMessage());
                    }
            }
            // Any other throwable is wrapped unchanged together with its own message.
            throw new InvocationTargetException(ex, ex.getMessage());
        } finally {
            // The monitor is closed on every path: after init, after the wizard, or after a
            // failure.
            monitor.done();
        }

    }


    private void init(IProgressMonitor monitor) throws Exception {
        // Three units in all, one reported after each of logging, database seeding and scheduler
        // start.
        monitor.beginTask("", 3);

        //Create logger
        monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, "FIFundStartup.startup.logging.message"));
        {
            PluginLogManager.getLogger(FIFundStartup.class).info("Executing startup procedure...");
        }
        monitor.worked(1);

        {
            Job licenseJob = new LicenseCheckJob(LicenseAction.LICENSE_FILENAME, LicenseAction.KEY);
            // The license check starts 20000 ms later as a background job, so it does not hold up
            // init.
            licenseJob.schedule(20000);
        }

        ExchangeDAO exchangeDAO;
        GvExchange ex;

        monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, "FIFundStartup.startup.database.message"));
        {

            exchangeDAO  = new ExchangeDAO();

            ex = null;

            try {
                // A failed lookup is treated like a missing row, so the default exchange is then
                // inserted.
                ex = (GvExchange)exchangeDAO.getObjectById(GvExchange.class, GVSchedulerConstant.DEFAULT_FI_EXCHANGE.getCode(), true);
            } catch (Throwable ex2) {
                ex = null;
            }
            if(ex != null) {
                // The stored instance replaces the static constant, so later users share the
                // persistent object; otherwise the constant itself is persisted and committed at
                // once.
                GVSchedulerConstant.DEFAULT_FI_EXCHANGE = ex;
            } else {
                exchangeDAO.makePersistent(GVSchedulerConstant.DEFAULT_FI_EXCHANGE);
                ORMUtil.commitTransaction();
            }
        }

        CategoryDAO catDAO = new CategoryDAO();
        GvCategory cat;

        // Both ids are set to null before the lookups and any inserts below.
        GVSchedulerConstant.CATEGORY_FI_FUND.setId(null);
        GVSchedulerConstant.CATEGORY_FI_ASSET_MANAGER.setId(null);

        cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_FI_FUND);
        if(cat != null) {
            GVSchedulerConstant.CATEGORY_FI_FUND = cat;
        } else {
            catDAO.makePersistent(GVSchedulerConstant.CATEGORY_FI_FUND);
        }

        cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_FI_ASSET_MANAGER);
        if(cat != null) {
            GVSchedulerConstant.CATEGORY_FI_ASSET_MANAGER = cat;
        } else {
            // The parent is set only on a newly created asset-manager category, so the fund
            // category is resolved first; by this point it is either the stored or the
            // just-persisted instance.
            GVSchedulerConstant.CATEGORY_FI_ASSET_MANAGER.setParent(GVSchedulerConstant.CATEGORY_FI_FUND);
            catDAO.makePersistent(GVSchedulerConstant.CATEGORY_FI_ASSET_MANAGER);
        }
        // A single commit covers both category inserts.
        ORMUtil.commitTransaction();
        monitor.worked(1);

        //Initialize and start scheduler
        monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, "FIFundStartup.startup.scheduler.message"));
        Scheduler sched = SchedulerUtil.getDefaultScheduler();
        // The scheduler starts only once the exchange and categories exist.
        sched.start();

        monitor.worked(1);

        // clean up old job logs
        Job logJob = new JobLogMaintJob("Job Log Maintenance");
        // Old job logs are cleaned by a background job that starts 8000 ms later.
        logJob.schedule(8000);
    }
}
