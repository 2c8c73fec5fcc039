/*
 * Runs the extension's startup as a progress-reporting task. Each run first registers a JVM
 * shutdown hook that stops the Quartz scheduler, then checks a preference flag. If setup was
 * already done, it initialises logging, license checking, the default exchange and categories in
 * the database, the scheduler and the import/export charsets. Otherwise it runs the setup wizard
 * on the UI thread and then restarts or exits. Any failure is rethrown as an
 * InvocationTargetException, with Hibernate JDBC errors unwrapped to the chained SQLException, and
 * the monitor is marked done on every path.
 */
package com.dorvira.fund.es;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.dao.ExchangeDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.pref.PreferenceUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.common.scheduler.SchedulerUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.util.DialogUtil;
import com.dorvira.fund.es.action.FundSetupWizardAction;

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
import org.quartz.Scheduler;

public class ESFundStartup implements IRunnableWithProgress {
	/**
	 * Preference key whose true value means the setup wizard has completed; it is written only
	 * after a successful setup.
	 */
	public static String SETUP_PROP_NAME = "fund.downloader.es.setup";
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVESFundConstant.ID);
	/**
	 * Store read for the setup flag and written by the wizard branch; it is saved explicitly only
	 * when it is a PreferenceStore.
	 */
	private IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();

		public ESFundStartup() {
			super();
		}


	/* (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run( IProgressMonitor monitor) throws InvocationTargetException, InterruptedException  {		
		try {			
			// The hook is added on every call to run, before the setup check, so it is in place in
			// both branches.
			Runtime.getRuntime().addShutdownHook(new
				Thread() {
					public void run() {					
					PluginLogManager.getLogger( ESFundStartup.class).info("...going to execute shutdown procedure");
						try {
							Scheduler sched = SchedulerUtil.getDefaultScheduler();
							
							if ( sched != null) {
								// Running jobs are interrupted first, then shutdown(false) stops
								// the scheduler without waiting for jobs to finish.
								SchedulerUtil.interruptAllJobs();
								sched.shutdown(false);
							}
						} catch( Throwable e) {
							// Errors are only logged, because an exception thrown from a shutdown
							// hook has no caller to reach.
							PluginLogManager.getLogger( ESFundStartup.class).info( e.getMessage(),e);	
						}
					}		
				});

			boolean isSetup = store.getBoolean(SETUP_PROP_NAME);

			if ( isSetup) {
				init( monitor);				
			} else {				
				// The wizard needs the UI thread, and syncExec blocks this task until the wizard
				// returns.
				Display.getDefault().syncExec( new Runnable() {										
					public void run() {					
						try {
							// A true result means the wizard completed: the flag is stored and
							// saved before the restart, so the next launch takes the init branch.
							if (FundSetupWizardAction.setup( GVESFundConstant.ID)) {								
								store.setValue( SETUP_PROP_NAME, true);
								
								if ( store instanceof PreferenceStore ) {
									((PreferenceStore)store).save();
								}	
								DialogUtil.openInformation( ResourceBundleUtil.getResourceString( 
										resourceBundle, "FundSetupWizardAction.info.restart"));								
								PlatformUI.getWorkbench().restart();								
							} else {
								// A wizard that does not complete ends the JVM with status 0,
								// which also runs the shutdown hook registered above.
								System.exit( 0);
							}						
						} catch (Throwable e) {		
							// Errors inside the wizard are reported here and not propagated, so
							// run returns normally in that case.
							SupportUtil.handleReportableError( 
									Display.getDefault().getActiveShell(), 					
									ResourceBundleUtil.getResourceString( resourceBundle, "error.setup"), 
									e.getMessage(), 
									e);	
						}				
					}															
				 });												
			}				 				
		} catch (Throwable ex) {							
			// Hibernate JDBC failures are unwrapped: when a next SQLException is chained, that one
			// becomes the target; otherwise the direct cause is wrapped.
			if ( (ex.getCause() != null) && (ex.getCause() instanceof org.hibernate.exception.GenericJDBCException)) {						
				org.hibernate.exception.GenericJDBCException e = (org.hibernate.exception.GenericJDBCException )ex.getCause();
				
				if ((e.getSQLException() != null) &&	(e.getSQLException().getNextException() != null)) {
    				SQLException last = e.getSQLException().getNextException();
    				
    				PluginLogManager.getLogger( ESFundStartup.class).error( 
    						new StringBuffer( "sql state=").append( last.getSQLState()).append( ", error code=").append( last.getErrorCode()).toString());
    								
    				// SQL state XSDB6 is reported with the duplicated-startup message from the
    				// bundle; any other state keeps the SQLException's own message.
    				if ( (last.getSQLState() != null) &&  
    						(last.getSQLState().equals( "XSDB6"))) {      					
        				Exception t = new Exception( ResourceBundleUtil.getResourceString( ESFundStartup.resourceBundle, "error.duplicatedStartup"), last);
        				throw new InvocationTargetException( last, t.getMessage());
    				} else {     				    					
        				throw new InvocationTargetException( last, last.getMessage());					            				
    				}
				}																      							
				throw new InvocationTargetException( ex.getCause(), ex.getCause().getMessage());
			}				
			// Every other failure is wrapped as it is.
			throw new InvocationTargetException( ex, ex.getMessage());
			
		} finally {
			// Runs on every path, including the setup branch, which never calls beginTask.
			monitor.done();
		}							
	}
	
	
	private void init( IProgressMonitor monitor) throws Exception {		
	    // Three units of work: logging, database and scheduler, each ending with worked(1).
	    monitor.beginTask( "", 3);		
		monitor.subTask( ResourceBundleUtil.getResourceString( ESFundStartup.resourceBundle, "ESFundStartup.startup.logging.message"));
		PluginLogManager.getLogger( ESFundStartup.class).info("Executing startup procedure...");
		monitor.worked( 1);


		//start licence-check daemon
		Job licenseJob = new com.dorvira.common.ui.support.LicenseCheckJob( com.dorvira.fund.es.action.LicenseAction.LICENSE_FILENAME, com.dorvira.fund.es.action.LicenseAction.KEY);
		// The license check runs as a background Eclipse Job, so it does not block the rest of
		// init.
		licenseJob.schedule( 20000L);		// start after 20 sec.
		
		
		monitor.subTask( ResourceBundleUtil.getResourceString( ESFundStartup.resourceBundle, "ESFundStartup.startup.database.message"));
		//persist of exchanges
		ExchangeDAO exchangeDAO = new ExchangeDAO();
		com.dorvira.common.model.GvExchange ex = null;
		
		try {
			// Looks up the default exchange by its code; any error, not only a missing row, counts
			// as not found.
			ex = (com.dorvira.common.model.GvExchange)exchangeDAO.getObjectById( com.dorvira.common.model.GvExchange.class, GVSchedulerConstant.DEFAULT_ES_EXCHANGE.getCode(), true);
		} catch (Throwable e) {
			// not found: the default exchange gets persisted below
			ex = null;
		}
				
		if ( ex != null) {
			// A stored exchange replaces the shared constant, so later users of
			// DEFAULT_ES_EXCHANGE, such as View, get the persisted instance.
			GVSchedulerConstant.DEFAULT_ES_EXCHANGE = ex;
		} else {
			// Otherwise the constant itself is stored and committed at once, separately from the
			// category commit below.
			exchangeDAO.makePersistent( GVSchedulerConstant.DEFAULT_ES_EXCHANGE);			
			ORMUtil.commitTransaction();
		}

		//persist of categories 
		CategoryDAO catDAO = new CategoryDAO();			
		
		// Ids are cleared before the lookup, so no id left in the shared constants from an earlier
		// use carries into the search or the insert.
		GVSchedulerConstant.CATEGORY_ES_FUND.setId(null);
		GVSchedulerConstant.CATEGORY_ES_ASSET_MANAGER.setId(null);		
					
		// The fund category is resolved first because a newly created asset-manager category takes
		// it as its parent.
		GvCategory cat = catDAO.findCategory( GVSchedulerConstant.CATEGORY_ES_FUND);
		if ( cat != null) {
			GVSchedulerConstant.CATEGORY_ES_FUND = cat;
		} else {
			catDAO.makePersistent( GVSchedulerConstant.CATEGORY_ES_FUND);
		}

		cat = 
			catDAO.findCategory( GVSchedulerConstant.CATEGORY_ES_ASSET_MANAGER);
		if ( cat != null) {
			GVSchedulerConstant.CATEGORY_ES_ASSET_MANAGER = cat;
		} else {
			// The parent is set only on a newly created asset-manager category; a found one keeps
			// its stored parent.
			GVSchedulerConstant.CATEGORY_ES_ASSET_MANAGER.setParent( GVSchedulerConstant.CATEGORY_ES_FUND);
			catDAO.makePersistent( GVSchedulerConstant.CATEGORY_ES_ASSET_MANAGER);
		}
		
		// One commit covers both category inserts.
		ORMUtil.commitTransaction();
		monitor.worked( 1);

		
		monitor.subTask( ResourceBundleUtil.getResourceString( ESFundStartup.resourceBundle, "ESFundStartup.startup.scheduler.message"));
		//start quartz scheduler
		Scheduler sched = SchedulerUtil.getDefaultScheduler();	
		// The scheduler is started only after the exchange and categories are in place.
		sched.start();
		monitor.worked( 1);
		
		//start job log maintenance
		Job logJob = new com.dorvira.common.ui.support.JobLogMaintJob( "Job Log Maintenance");
		// Log maintenance starts 8 s after scheduling, ahead of the license check at 20 s.
		logJob.schedule( 8000L);		// start after 8 sec.

		//set character encoding scheme for imports and exports
		String charset = "windows-1252";
		// The same charset is applied to downloads, database exports and loaders, so imported and
		// exported files agree.
		com.dorvira.common.download.FileDataAdapter.setCharset( charset);
		com.dorvira.common.exporter.DatabaseExporter.setCharset( charset);
		com.dorvira.common.loader.AbstractLoader.setCharset( charset);				
	}
}
