/*
 * Runs the plug-in's startup work as a progress runnable, deciding between normal startup and
 * first-time setup. run first registers a JVM shutdown hook that stops the shared scheduler. It
 * then reads a boolean preference. When the preference is set, init logs the product text,
 * schedules a license check, makes sure the default exchange and two categories exist in the
 * database, starts the scheduler and schedules job log maintenance. When it is unset, the setup
 * wizard runs on the UI thread and then either saves the flag and restarts the workbench or exits.
 * Startup failures reach the caller as InvocationTargetException, with database errors unwrapped
 * to their chained SQLException.
 */
package com.dorvira.fund.oz;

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
import com.dorvira.fund.oz.action.FundSetupWizardAction;
import com.dorvira.fund.oz.action.LicenseAction;

import java.lang.reflect.InvocationTargetException;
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

/**
 * Title: OZFundStartup Description: All startup procedure
 * 
 */
public class OZFundStartup implements IRunnableWithProgress {

    /**
     * Preference key that stays false until the setup wizard succeeds; it is then set to true and
     * the workbench restarts.
     */
    public static String SETUP_PROP_NAME = "fund.downloader.au.setup";

    /**
     * Loaded once at class initialisation, so a missing bundle fails class loading rather than a
     * later call.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVOZFundConstant.ID);

    // setup store
    private IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
     */
    public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        try {
            // This is the virtual machine shutdown hook. This thread is added so that in the event
            // that the
            // virtual machine goes down for some reason, like the operating system being shut down,
            // or the code accidentally calls System.exit(), then our application will still be shut
            // down properly. Otherwise, the calls to shutdown() and start() could be just executed
            // in this run method.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                // Runs when the JVM exits, including after the System.exit(0) in the setup branch
                // below; running jobs are interrupted first because shutdown(false) does not wait
                // for them to finish.
                public void run() {
                    PluginLogManager.getLogger(OZFundStartup.class).info("...going to execute shutdown procedure");
                    try {
                        Scheduler sched = SchedulerUtil.getDefaultScheduler();
                        if (sched != null) {
                            SchedulerUtil.interruptAllJobs();
                            sched.shutdown(false);
                        }
                    } catch (Throwable t) {
                        // Errors are only logged, since nothing can handle them while the JVM is
                        // going down.
                        PluginLogManager.getLogger(OZFundStartup.class).info(t.getMessage(), t);
                    }
                }
            });

            // IPreferenceStore.getBoolean returns false for an absent key, so the first launch
            // takes the setup branch.
            boolean isSetup = store.getBoolean(SETUP_PROP_NAME);

            if (isSetup) {
                // startup
                init(monitor);
            } else {
                // The wizard and dialogs need the UI thread, and syncExec blocks this worker until
                // setup has finished.
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        try {
                            // The first time the user starts the new application, it runs the
                            // setup file
                            boolean doSetup = FundSetupWizardAction.setup(GVOZFundConstant.ID);

                            if (doSetup) {
                                // Setting this flag makes the restart below take the init branch.
                                store.setValue(SETUP_PROP_NAME, true);

                                // save() exists only on the concrete PreferenceStore class, so the
                                // store is saved only when it is one.
                                if (store instanceof PreferenceStore) {
                                    ((PreferenceStore) store).save();
                                }

                                // pop up message box and then restart
                                DialogUtil.openInformation(ResourceBundleUtil.getResourceString(
                                        resourceBundle, "FundSetupWizardAction.info.restart"));

                                PlatformUI.getWorkbench().restart();
                            } else {
                                // A declined or cancelled setup ends the JVM; the shutdown hook
                                // above still runs.
                                System.exit(0);
                            }
                        } catch (Throwable e) {
                            // Errors raised inside syncExec are reported here and never reach the
                            // outer catch.
                            SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
                                    ResourceBundleUtil.getResourceString(resourceBundle, "error.setup"), e
                                            .getMessage(), e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            // The database's own error sits two levels down: cause GenericJDBCException, its
            // SQLException, then getNextException. For example, a next exception with state XSDB6
            // is rethrown with the localized duplicate-startup message.
            if (e.getCause() != null && e.getCause() instanceof GenericJDBCException) {
                GenericJDBCException ge = ((GenericJDBCException) e.getCause());
                if (ge.getSQLException() != null && ge.getSQLException().getNextException() != null) {
                    SQLException initException = ge.getSQLException().getNextException();
                    PluginLogManager.getLogger(OZFundStartup.class).error(
                            "sql state=" + initException.getSQLState() + ", " + "error code="
                                    + initException.getErrorCode());
                    // check for derby's error code
                    if (initException.getSQLState() != null
                            && initException.getSQLState().equals("XSDB6")) {
                        // duplicate instance of db startup exception
                        Exception t = new Exception(ResourceBundleUtil.getResourceString(
                                resourceBundle, "error.duplicatedStartup"), initException);
                        throw new InvocationTargetException(initException, t.getMessage());
                    }
                    // Any other SQL state keeps the chained exception's own message.
                    throw new InvocationTargetException(initException, initException.getMessage());
                }
                // With no chained SQLException, the JDBC cause itself is wrapped.
                throw new InvocationTargetException(e.getCause(), e.getCause().getMessage());
            }

            // Every other failure is wrapped unchanged.
            throw new InvocationTargetException(e, e.getMessage());
        } finally {
            // Runs on every path, including the setup branch, which never calls beginTask.
            monitor.done();
        }
    }

    /**
     * startup processing: logs the product text, schedules the license check, saves the default
     * exchange and categories and starts the scheduler.
     * 
     * @throws Exception
     */
    private void init(final IProgressMonitor monitor) throws Exception {
        // Three units of work: logging, database and scheduler, each closed by worked(1).
        monitor.beginTask("", 3);

        monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle,
                "OZFundStartup.startup.logging.message"));

        PluginLogManager.getLogger(OZFundStartup.class).info(
                "Executing startup procedure...");

        // Output the product's text
        IProduct product = Platform.getProduct();
        if (product != null) {
            PluginLogManager.getLogger(OZFundStartup.class).info(ProductProperties.getAboutText(product));
        }

        monitor.worked(1);

        Job licenseJob = new LicenseCheckJob(LicenseAction.LICENSE_FILENAME, LicenseAction.KEY);
        // Delay in milliseconds, so the license check starts 20 seconds later in the background
        // without holding up startup.
        licenseJob.schedule(20000);

        // 1.1 save exchange
        monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle,
                "OZFundStartup.startup.database.message"));

        ExchangeDAO exchangeDAO = new ExchangeDAO();

        GvExchange ex = null;
        try {
            // Any failure during the lookup is treated as "not found", and the constant is
            // persisted instead.
            ex = (GvExchange) exchangeDAO.getObjectById(GvExchange.class, 
                    GVSchedulerConstant.DEFAULT_OZ_EXCHANGE.getCode(), true);
        } catch (Throwable err) {
            //ignore this, it just means the record is not found
            ex = null;
        }
        if (ex != null) {
            // The shared static is swapped for the stored instance, so later users of
            // DEFAULT_OZ_EXCHANGE get the persisted record.
            GVSchedulerConstant.DEFAULT_OZ_EXCHANGE = ex;
        } else {
           exchangeDAO.makePersistent(GVSchedulerConstant.DEFAULT_OZ_EXCHANGE);
           // The exchange is committed on its own, before the category work starts.
           ORMUtil.commitTransaction(); 
        }

        // 1.2 save default categories
        CategoryDAO catDAO = new CategoryDAO();

        // Ids are cleared before the lookups, so neither constant carries an id into findCategory
        // or makePersistent.
        GVSchedulerConstant.CATEGORY_OZ_FUND.setId(null);
        GVSchedulerConstant.CATEGORY_OZ_ASSET_MANAGER.setId(null);

        GvCategory cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_OZ_FUND);

        if (cat != null) {
            GVSchedulerConstant.CATEGORY_OZ_FUND = cat;
        } else {
            // The fund category is persisted before the asset-manager category, because a new
            // asset-manager record uses it as its parent.
            catDAO.makePersistent(GVSchedulerConstant.CATEGORY_OZ_FUND);
        }

        cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_OZ_ASSET_MANAGER);

        if (cat != null) {
            GVSchedulerConstant.CATEGORY_OZ_ASSET_MANAGER = cat;
        } else {
            // The parent is set only on a newly created record; a found record is kept exactly as
            // stored.
            GVSchedulerConstant.CATEGORY_OZ_ASSET_MANAGER
                    .setParent(GVSchedulerConstant.CATEGORY_OZ_FUND);
            catDAO.makePersistent(GVSchedulerConstant.CATEGORY_OZ_ASSET_MANAGER);
        }
        // A single commit covers both category inserts.
        ORMUtil.commitTransaction();
        monitor.worked(1);

        // 2. start scheduler
        monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle,
                "OZFundStartup.startup.scheduler.message"));

        Scheduler sched = SchedulerUtil.getDefaultScheduler();
        // The scheduler starts only after the exchange and category records exist.
        sched.start();

        monitor.worked(1);

        Job logJob = new JobLogMaintJob("Job Log Maintenance");
        // The log maintenance job starts 8 seconds after scheduling, which is before the 20-second
        // license check.
        logJob.schedule(8000);
    }

}
