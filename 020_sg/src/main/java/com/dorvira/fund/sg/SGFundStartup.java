/*
 * Runs the SG fund application's startup as a task that reports progress. run registers a JVM
 * shutdown hook that interrupts and stops the Quartz scheduler, then reads a setup flag from the
 * default preference store. When the flag is set, init loads or persists the default exchange and
 * the two SG categories, tries to add a quote date index, starts the scheduler and schedules the
 * license and job-log jobs. When it is not set, the setup wizard runs on the UI thread and then
 * either restarts the workbench or exits. Failures are rewrapped as InvocationTargetException,
 * with Hibernate JDBC errors unwrapped to the chained SQL exception.
 */
package com.dorvira.fund.sg;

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
import com.dorvira.fund.sg.action.FundSetupWizardAction;
import com.dorvira.fund.sg.action.LicenseAction;
import com.dorvira.fund.sg.download.SGFundDownloadJob;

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

public class SGFundStartup implements IRunnableWithProgress {
    /**
     * Messages are looked up by key in the bundle named by GVSGFundConstant.ID, which all
     * instances share.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSGFundConstant.ID);
    private IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore() ;
    
	public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
	    try {
            // A new hook is added on every call to run, so calling run more than once registers
            // the shutdown procedure more than once.
            Runtime.getRuntime().addShutdownHook(new Thread() {
               public void run() {
                   // shutdown implementation
                   PluginLogManager.getLogger(SGFundStartup.class).info("...going to execute shutdown procedure") ;
                   try {
                       Scheduler sched = SchedulerUtil.getDefaultScheduler() ;
                       // The null check skips the stop when no default scheduler is returned.
                       if (sched != null) {
                           // interrupt all job running
                           SchedulerUtil.interruptAllJobs() ;
                           // Running jobs are interrupted first, and false tells Quartz not to
                           // wait for them to finish; any error is only logged, since the JVM is
                           // already exiting.
                           sched.shutdown(false) ;
                       }
                   } catch (Throwable e) {
                       PluginLogManager.getLogger(SGFundStartup.class).info(e.getMessage(), e) ;
                   }
               }
            });

            // A missing flag reads as false, so a fresh installation goes to the setup wizard.
            boolean isSetup = store.getBoolean(FundSetupWizardAction.SETUP_PROP_NAME) ;
            if (isSetup) {
            	init(monitor) ;
            } else {
            	// The wizard and dialogs run on the UI thread, and syncExec blocks this thread
            	// until they finish; errors inside are reported there and never reach the outer
            	// catch.
            	Display.getDefault().syncExec(new Runnable() {
            		public void run() {
            			try {
                			// setup screen
                			boolean setup = FundSetupWizardAction.setup() ;
                			// A completed wizard sets the flag, which is written to disk only when
                			// the store is a PreferenceStore, and the workbench restarts so that
                			// the next start takes the init path; a cancelled wizard ends the JVM
                			// with status 0.
                			if (setup) {
                			    // save into preference store the setup information 
                                store.setValue(FundSetupWizardAction.SETUP_PROP_NAME, true) ;
                                if (store instanceof PreferenceStore) {
                                    ((PreferenceStore)store).save() ;  
                                }
                                
                                // inform of required restart
                                DialogUtil.openInformation(
                                    ResourceBundleUtil.getResourceString(resourceBundle, 
                                                "FundSetupWizardAction.info.restart")) ;
                                
                                // restart workbench
                                PlatformUI.getWorkbench().restart();
                			} else {
                				// setup not completed: exit the program
                				System.exit(0) ;
                			}
                        } catch (Throwable e) {
                            SupportUtil.handleReportableError(
                                Display.getDefault().getActiveShell(), 
                                ResourceBundleUtil.getResourceString(resourceBundle, 
                                        "error.setup"), 
                                e.getMessage(), e) ;
                        } 
            		}
            	}) ;
            }
            
	    } catch (Throwable ex) {
	        // Only a Hibernate GenericJDBCException that is the direct cause gets unwrapped; any
	        // other throwable is wrapped as it is.
	        if (ex.getCause() != null && ex.getCause() instanceof GenericJDBCException) {
	            // report the underlying SQL error
	            GenericJDBCException e = (GenericJDBCException)ex.getCause() ;
	            // The state and code that are logged and rethrown come from the next exception
	            // chained to the first SQL exception, not from the first one.
	            if (e.getSQLException() != null && e.getSQLException().getNextException() != null) {
	                SQLException last = e.getSQLException().getNextException() ;
	                PluginLogManager.getLogger(SGFundStartup.class).error(
	                        new StringBuffer("sql state=").append(last.getSQLState())
	                        .append(", error code=").append(last.getErrorCode()).toString()) ;
	                // SQL state XSDB6 is reported with the duplicated-startup message from the
	                // bundle; any other state keeps the SQL exception's own message.
	                if (last.getSQLState() != null && 
	                    last.getSQLState().equals("XSDB6")) {
	                    Exception t = new Exception(
	                        ResourceBundleUtil.getResourceString(resourceBundle, 
	                                            "error.duplicatedStartup"), last) ;
	                    throw new InvocationTargetException(last, t.getMessage()) ;
                    } else {
                        throw new InvocationTargetException(last, last.getMessage()) ;
                    }
	            } else {
	                // Without a chained next exception, the GenericJDBCException itself becomes
	                // the target.
	                throw new InvocationTargetException(ex.getCause(), ex.getCause().getMessage()) ;
	            }
	        } else {
                throw new InvocationTargetException(ex, ex.getMessage()) ;
	        }
	    } finally {
	        // The monitor is marked done on every path, including the setup path where init never
	        // ran.
	        monitor.done() ;
	    }
	}
    
   private void init(IProgressMonitor monitor) throws Exception {
       // Three units of work in total: logging, database preparation and the scheduler start each
       // call worked(1).
       monitor.beginTask("", 3);
        monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, 
                                "SGFundStartup.startup.logging.message")) ;
        PluginLogManager.getLogger(SGFundStartup.class).info("Executing startup procedure...") ;
        IProduct product = Platform.getProduct() ;
        if (product != null) {
            // log information
            PluginLogManager.getLogger(SGFundStartup.class).info(ProductProperties.getAboutText(product)) ;
        }
       
        monitor.worked(1) ;
        
        // spawn license check job
        Job licenseJob = new LicenseCheckJob(LicenseAction.LICENSE_FILENAME, LicenseAction.KEY) ;
        // The delay is in milliseconds, so the license check runs about 5 seconds after it is
        // scheduled.
        licenseJob.schedule(5000) ;
        
        monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, 
                            "SGFundStartup.startup.database.message")) ;
        // create default exchange object
        // make exchanges persistent only if it do not exist
        ExchangeDAO exchangeDAO = new ExchangeDAO() ;
        GvExchange ex = null ;
        // Any failure in the lookup counts as not found, and the default exchange is then
        // persisted.
        try {
             ex = (GvExchange)exchangeDAO.
                    getObjectById(GvExchange.class, 
                            GVSchedulerConstant.DEFAULT_SG_EXCHANGE.getCode(), true) ;
        } catch (Throwable t) {
            ex = null ;
        }
        // Replacing the shared constant makes later code, such as the view, use the stored
        // instance instead of the in-memory default.
        if (ex != null) {
            GVSchedulerConstant.DEFAULT_SG_EXCHANGE = ex ;
        } else {
            exchangeDAO.makePersistent(GVSchedulerConstant.DEFAULT_SG_EXCHANGE) ;
            ORMUtil.commitTransaction() ;  
        }

        CategoryDAO catDAO = new CategoryDAO() ;
        GvCategory cat = null ;
        // Ids on the shared category constants are cleared before the lookup, so a category that
        // is not found is persisted without an id carried over.
        GVSchedulerConstant.CATEGORY_SG_FUND.setId(null) ;
        GVSchedulerConstant.CATEGORY_SG_ASSET_MANAGER.setId(null) ;
        
        // make category persistent if it do not exist
        cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_SG_FUND) ;
        if (cat != null) {
            GVSchedulerConstant.CATEGORY_SG_FUND = cat ;
        } else {
            catDAO.makePersistent(GVSchedulerConstant.CATEGORY_SG_FUND) ;
        }
        // The fund category is resolved first because a new asset manager category takes it as its
        // parent; both are committed together below.
        cat = catDAO.findCategory(GVSchedulerConstant.CATEGORY_SG_ASSET_MANAGER) ;
        if (cat != null) {
            GVSchedulerConstant.CATEGORY_SG_ASSET_MANAGER = cat ;
        } else {
            GVSchedulerConstant.CATEGORY_SG_ASSET_MANAGER.setParent(GVSchedulerConstant.CATEGORY_SG_FUND) ;
            catDAO.makePersistent(GVSchedulerConstant.CATEGORY_SG_ASSET_MANAGER) ;
        }
        // execute transaction
        ORMUtil.commitTransaction() ;
        
        Connection conn = null ;
        PreparedStatement pstmt = null ;
        try {
            conn = ORMUtil.getSession().connection() ;
            // Auto-commit is turned off so the index creation is committed or rolled back
            // explicitly.
            conn.setAutoCommit(false) ;
            pstmt = conn.prepareStatement("create index gv_quote_date on gv_quote(date)") ;
            pstmt.execute() ;
            conn.commit() ;
        } catch (Throwable t) {
            // Any failure here is rolled back and swallowed, so startup continues whether or not
            // the index was created; the rollback call itself can still throw out of init.
            if (conn != null) {
                conn.rollback() ;
            }
        } finally {
            if (pstmt != null) {
                pstmt.close() ;
            }
            // the session connection is not closed here
        }
        
        monitor.worked(1) ;
        monitor.subTask(ResourceBundleUtil.getResourceString(resourceBundle, 
                            "SGFundStartup.startup.scheduler.message")) ;
        // The scheduler is started before the download job is constructed, and this method keeps
        // no reference to the new job object.
        Scheduler sched = SchedulerUtil.getDefaultScheduler() ;
        // start scheduler
        sched.start() ;
        // create the download job
        new SGFundDownloadJob() ;

        monitor.worked(1) ;
        
        // spawn job log management
        Job logJob = new JobLogMaintJob("Job Log Maintenance") ;
        // The log maintenance job is scheduled 8 seconds out, three seconds after the license
        // check's delay.
        logJob.schedule(8000) ;
    }
}
