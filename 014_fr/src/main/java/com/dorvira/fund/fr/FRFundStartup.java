/*
 * Runs the French fund application's start-up in one of two modes, chosen by a boolean preference
 * flag. If the flag is unset, a setup wizard runs on the UI thread, and the application either
 * saves the flag and restarts or exits. If the flag is set, the inherited start-up runs, then init
 * prepares logging, a delayed license check, default exchange and category rows, the scheduler, a
 * log maintenance job and file charsets. In both modes a JVM shutdown hook is registered first to
 * stop the scheduler. Any failure is rethrown as an InvocationTargetException, with database
 * errors unwrapped to their most specific chained SQLException.
 */
package com.dorvira.fund.fr;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.dao.ExchangeDAO;
import com.dorvira.common.download.FileDataAdapter;
import com.dorvira.common.exporter.DatabaseExporter;
import com.dorvira.common.fund.DefaultStartup;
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
import com.dorvira.fund.fr.action.FundSetupWizardAction;
import com.dorvira.fund.fr.action.LicenseAction;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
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
 * A specific start-up process.
 */
public class FRFundStartup extends DefaultStartup {
    
    /**
     * Preference key of the flag that marks setup as done; run reads it, and it is set to true
     * once the wizard succeeds.
     */
    public static String SETUP_PROP_NAME = "fund.downloader.fr.setup";
    /**
     * Loaded once for the class and shared by every localized message lookup in run and init.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVFRFundConstant.ID);
    /**
     * Shared by run and the wizard runnable, which writes the setup flag back into the same store.
     */
    private IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();
    
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        
        try {
            
            // stop scheduler when the JVM is shutting down
            Runtime.getRuntime().addShutdownHook(new Thread() {
                
                // Interrupts running jobs before shutdown(false), which does not wait for jobs to
                // complete, so the JVM is not held open by long jobs.
                public void run() {
                    PluginLogManager.getLogger(FRFundStartup.class).info("...going to execute shutdown procedure");
                    
                    try {
                        
                        Scheduler sched = SchedulerUtil.getDefaultScheduler();
        
                        if (sched != null) {
                            SchedulerUtil.interruptAllJobs();
                            sched.shutdown(false);
                        }
                            
                    } catch (Throwable e) {
                        // Failures are logged and swallowed so the rest of JVM shutdown goes on.
                        PluginLogManager.getLogger(FRFundStartup.class).info(e.getMessage(), e);
                    }
                    
                }
                
            });
            
            // check whether we are to setup the application
            boolean isSetup = store.getBoolean(SETUP_PROP_NAME);
            
            // Setup is already done, so the inherited start-up runs first and init follows it.
            if (isSetup) {
                super.run(monitor);
                init(monitor);
                
            } else {
                // syncExec blocks until the wizard has finished on the UI thread, so monitor.done
                // in the finally block only runs afterwards.
                Display.getDefault().syncExec(new Runnable() {

                    public void run() {
                        
                        try {
                            
                            // A true result means the wizard completed; any other result ends the
                            // application.
                            if (FundSetupWizardAction.setup(GVFRFundConstant.ID)) {
                                // remember that the setup has been done
                                store.setValue(FRFundStartup.SETUP_PROP_NAME, true);
                                // Only a PreferenceStore is saved explicitly here; other store
                                // types are not saved by this code.
                                if (store instanceof PreferenceStore) {
                                    ((PreferenceStore)store).save();
                                }
                                DialogUtil.openInformation(ResourceBundleUtil.getResourceString(resourceBundle, "FundSetupWizardAction.info.restart"));
                                // After the restart the flag reads true, so the next launch takes
                                // the init path.
                                PlatformUI.getWorkbench().restart();
                            } else {
                                // we need to exit the application
                                System.exit(0);
                            }
                            
                        } catch (Throwable e) { 
                            // The error is shown to the user and not rethrown, so run still
                            // reaches its finally block.
                            SupportUtil.handleReportableError(Display.getDefault().getActiveShell(), ResourceBundleUtil.getResourceString(resourceBundle, "error.setup"), e.getMessage(), e);
                        }
                        
                    }
                    
                });
            
            }
            
        } catch (Throwable ex) {
            
            // Unwraps a JDBC error wrapped by Hibernate to reach the underlying SQLException
            // chain.
            if (ex.getCause() != null && ex.getCause() instanceof GenericJDBCException) {
                
                GenericJDBCException e = (GenericJDBCException)ex.getCause();

                // The next exception in the chain is used because it holds the more specific SQL
                // state and error code.
                if ((e.getSQLException() != null) && (e.getSQLException().getNextException() != null)) {
                    
                    SQLException last = e.getSQLException().getNextException();
                    
                    PluginLogManager.getLogger(FRFundStartup.class).error("sql state=" + last.getSQLState() + ", error code=" + last.getErrorCode());
                    
                    // For example, state XSDB6 yields the localized error.duplicatedStartup text
                    // as the message, with the SQLException as the target.
                    if ((last.getSQLState() != null) && last.getSQLState().equals("XSDB6")) {
                        
                        Exception t = new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.duplicatedStartup"), last);
                        throw new InvocationTargetException(last, t.getMessage());
                        
                    }
                    
                    // Any other chained SQL error keeps its own message.
                    throw new InvocationTargetException(last, last.getMessage());
                } 

                // No chained SQLException exists, so the Hibernate exception itself becomes the
                // target.
                throw new InvocationTargetException(ex.getCause(), ex.getCause().getMessage());
                
            }
            
            // Every other failure is wrapped whole.
            throw new InvocationTargetException(ex, ex.getMessage());
            
        } finally {
            // Runs on success, on setup and on every rethrow path.
            monitor.done();
        }
        
    }
    
    /**
     * Reports three units of progress: logging, database defaults, and scheduler start.
     */
    private void init(IProgressMonitor monitor) throws Exception {
        
        // The total of 3 matches the three worked(1) calls below.
        monitor.beginTask("", 3);
        
        // logging initialization:
        monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, "FRFundStartup.startup.logging.message"));
        PluginLogManager.getLogger(FRFundStartup.class).info("Executing startup procedure...");
        
        IProduct product = Platform.getProduct();
        
        if (product != null) {
            // Writes the product's about text to the log when a product is defined.
            PluginLogManager.getLogger(FRFundStartup.class).info(ProductProperties.getAboutText(product));
        }
        
        monitor.worked(1);

        // start a delayed job for license checking purpose
        Job licenseJob = new LicenseCheckJob(LicenseAction.LICENSE_FILENAME, LicenseAction.KEY);
        // The license check is delayed 20000 ms, that is 20 seconds, so it does not compete with
        // start-up.
        licenseJob.schedule(20000);
        
        // create required user data needed by the application
        monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, "FRFundStartup.startup.database.message"));
        setDBProperties();
        
        // create a default exchange
        ExchangeDAO exchangeDAO = new ExchangeDAO();
        
        // if this exchange already exists in the database, the stored object is used instead
        
        GvExchange ex = null;
        
        try {
            // Any failure of the lookup counts as not found, so the default exchange is then
            // inserted.
            ex = (GvExchange)exchangeDAO.getObjectById(GvExchange.class, GVSchedulerConstant.DEFAULT_FR_EXCHANGE.getCode(), true);
        } catch (Throwable e) {
            ex = null;
        }
        
        if (ex != null) {        	
            // The shared constant is replaced by the stored object, so later code works with the
            // persisted instance.
            GVSchedulerConstant.DEFAULT_FR_EXCHANGE = ex;
        } else {
            exchangeDAO.makePersistent(GVSchedulerConstant.DEFAULT_FR_EXCHANGE);
            // The new exchange is committed at once, apart from the category work that follows.
            ORMUtil.commitTransaction();
        }        	        
        
        // create the default fund categories
        CategoryDAO catDAO = new CategoryDAO();
        // reset the ids before looking the categories up
        GVSchedulerConstant.CATEGORY_FR_FUND.setId(null);
        // Both ids are cleared so neither constant brings an old id into the lookup or the insert.
        GVSchedulerConstant.CATEGORY_FR_ASSET_MANAGER.setId(null);
        GvCategory cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_FR_FUND);
        
        if (cat != null) {
            // An existing row replaces the constant, as for the exchange.
            GVSchedulerConstant.CATEGORY_FR_FUND = cat;
        } else {
            catDAO.makePersistent(GVSchedulerConstant.CATEGORY_FR_FUND);
        }
        
        cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_FR_ASSET_MANAGER);
        
        if (cat != null) {
            GVSchedulerConstant.CATEGORY_FR_ASSET_MANAGER = cat;
        } else {
            // The parent is set only for a new row, after CATEGORY_FR_FUND has been resolved or
            // persisted, so it points at the stored fund category.
            GVSchedulerConstant.CATEGORY_FR_ASSET_MANAGER.setParent(GVSchedulerConstant.CATEGORY_FR_FUND);
            catDAO.makePersistent(GVSchedulerConstant.CATEGORY_FR_ASSET_MANAGER);
        }
        
        // One commit covers both category inserts.
        ORMUtil.commitTransaction();
        monitor.worked(1);
        
        // scheduling initialization:
        monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, "FRFundStartup.startup.scheduler.message"));
        // The scheduler starts only after the default data above has been committed.
        Scheduler sched = SchedulerUtil.getDefaultScheduler();
        // start scheduler
        sched.start();
        monitor.worked(1);
        
        //daily operations
        Job logJob = new JobLogMaintJob("Job Log Maintenance");
        // Starts the log maintenance job after 8000 ms, that is 8 seconds.
        logJob.schedule(8000);
        
        // The same charset is given to the downloader, the exporter and the loader, so file data
        // is read and written consistently.
        String charset = "windows-1252";
        FileDataAdapter.setCharset(charset);
        
        DatabaseExporter.setCharset(charset);
        
        AbstractLoader.setCharset(charset);
       
    }
    
}
