/*
 * Shows the progress of a running Quartz download job in an Eclipse progress monitor. run waits
 * checkDelay milliseconds, finds the running instance of jobClass through SchedulerUtil, and
 * registers a listener that advances the monitor as quotes and categories arrive. It then polls
 * the scheduler's executing jobs until no instance of that class remains or the user cancels, and
 * cancelling interrupts the job. The resource bundle and the log DAO are static and are set up
 * once when the class loads.
 */
package com.dorvira.common.ui.download;

import com.dorvira.common.dao.JobLogDAO;
import com.dorvira.common.download.DataEvent;
import com.dorvira.common.download.DataListener;
import com.dorvira.common.download.DefaultDownloadJob;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.SchedulerUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;

public class JobMonitor implements IRunnableWithProgress {
	private static ResourceBundle resourceBundle;
	private static JobLogDAO logDAO;
	private DefaultDownloadJob job = null; 
	private Class jobClass = null;
	/**
	 * Defaults to 1 ms before the job lookup; the two-argument constructor overrides it.
	 */
	private int checkDelay = 1;
	private GvCategory parentCat = null;
	/**
	 * Work total taken from the job's previous run; 0 or less makes the task indeterminate.
	 */
	private int maxWork = 0;

	static {
		// initialize resources
	    resourceBundle = ResourceBundle.getBundle("GVCommonUIExt");
	    logDAO = null;
	    // A failure creating the DAO is only logged and leaves logDAO null, so class loading still
	    // succeeds.
	    try {
	    	logDAO = new JobLogDAO();
	    } catch (Throwable t) {
			PluginLogManager.getLogger(JobMonitor.class).error(t.getMessage(), t );	    	
	    }
	}

	/**
	 * @param jobClass
	 */
	public JobMonitor( Class jobClass ) {
		super();
		this.jobClass = jobClass;
	}

	/**
	 * @param jobClass
	 * @param checkDelay -- delay in milliseconds before checking the job status
	 */
	public JobMonitor( Class jobClass, int checkDelay ) {
		super();
		this.jobClass = jobClass;
		this.checkDelay = checkDelay;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		final IProgressMonitor progressMonitor = monitor;
		
    	try {
    		Scheduler sched = null;

    		// pause before we check status
    		try{
    			// Gives the scheduler time to start the job before it is looked up; any
    			// interruption here is swallowed.
    			Thread.sleep( checkDelay );
    		} catch(Throwable t) {}

    		PluginLogManager.getLogger(JobMonitor.class).info("--> after idle for " + checkDelay );
    	    // check job status
    	    Object obj = SchedulerUtil.getRunningJob( jobClass );
    	    // Returns without calling beginTask, but the finally block still calls done.
    	    if( obj == null ) {
    			PluginLogManager.getLogger(JobMonitor.class).info("No job instance of " + jobClass.getName() );
    	    	return;
    	    }
    		
    	    job = (DefaultDownloadJob)obj;
    	    // For example, if the previous run completed 120 items, the bar gets 120 units and
    	    // subtasks read "... 1 of 120".
    	    maxWork = job.getPastMaxWorkCompleted();
			PluginLogManager.getLogger(JobMonitor.class).info("...max work completed = " + maxWork );

		    job.addDataListener( new DataListener() {
		        private int counter = 1; 
		        public void dataAvailable(DataEvent event) {
		            // Events that arrive after a cancel, or that carry no data, are ignored.
		            if( event != null && event.getData() != null && !progressMonitor.isCanceled() ) {
		                if( event.getData() instanceof GvQuote ) {
		    				if( maxWork > 0 ) {
		        				progressMonitor.worked(1);
		    					// Once more items arrive than last time, for example item 121 of
		    					// 120, only the counter is shown, while worked keeps adding past
		    					// the total.
		    					if( counter <= maxWork ){
		    						progressMonitor.subTask( ResourceBundleUtil.getResourceString(resourceBundle, "message.downloadQuote") + counter+ " of " + maxWork );
		    					} else 
		        					progressMonitor.subTask( ResourceBundleUtil.getResourceString(resourceBundle, "message.downloadQuote") + counter );
		        				counter++;
		    				} else {
		    					// With no known total, only the message is shown and counter stays
		    					// at 1.
		    					progressMonitor.subTask( ResourceBundleUtil.getResourceString(resourceBundle, "message.downloadQuote") );		    					
		    				}
		                } else if( event.getData() instanceof GvCategory ) {
		    				if( maxWork > 0 ) {	
		        				progressMonitor.worked(1);
		    					if( counter <= maxWork ) {
		    						progressMonitor.subTask( ResourceBundleUtil.getResourceString(resourceBundle, "message.downloadSuppport") + counter + " of " + maxWork );
		    					} else 
		        					progressMonitor.subTask( ResourceBundleUtil.getResourceString(resourceBundle, "message.downloadSuppport") + counter  );
		        				counter++;
		    				} else {
		    					progressMonitor.subTask( ResourceBundleUtil.getResourceString(resourceBundle, "message.downloadSuppport") );		    					
		    				}
		                }
		            }
		        }
		        // Completion is detected by polling the scheduler below, not by this callback.
		        public void end(DataEvent event) {
		        }
		    });
		    
		    // A total of -1 is IProgressMonitor.UNKNOWN, which shows an indeterminate bar.
		    if( maxWork > 0 )
		    	monitor.beginTask( ResourceBundleUtil.getResourceString(resourceBundle, "message.downloadInfo"), maxWork );
		    else
		    	monitor.beginTask( ResourceBundleUtil.getResourceString(resourceBundle, "message.downloadInfo"), -1 );

    	    List list = null;
		    // wait until job completion
    	    sched = SchedulerUtil.getDefaultScheduler();

		    // The loop ends on cancel, on an empty executing list, or when no executing job has
		    // jobClass's name.
		    while (true) {
		    	if (monitor.isCanceled()){
		    		if( job != null ) 
		    			job.interrupt();
		    		progressMonitor.subTask( ResourceBundleUtil.getResourceString(resourceBundle, "message.canceled") );
		    		break;
		    	}

		    	list = sched.getCurrentlyExecutingJobs();
		    	
		    	if( list != null && list.size() > 0 ) {
		    		boolean found = false;
		    		for( int j = 0 ; j < list.size(); j++ ) {
		    			JobExecutionContext jec = ( JobExecutionContext ) list.get( j );
			    		// Matches by class name rather than by Class identity.
			    		if( jec.getJobInstance().getClass().getName().equals( jobClass.getName() ) ) {
			    			found = true;
							try{
								// Poll interval of 3 seconds while the job is still running.
								Thread.sleep( 3000 );
							} catch(Throwable t) {
							}
			    			break;
			    		}
		    		}
		    		if( !found ) {
		    			break;
		    		}
		    	} else {
			    	PluginLogManager.getLogger(JobMonitor.class).info("...no running job, going to exit..");

		    		break;
		    	}

	    	}
    	} catch (Throwable t) {
    		// On any failure the job is interrupted if it was found, and the error is rethrown
    		// wrapped so the runnable's caller sees it.
    		t.printStackTrace();
    		if( job != null ) job.interrupt();
    		throw new InvocationTargetException(t, t.getMessage() );
    	} finally {
    		try {
    			// Runs on every exit path; errors from done are ignored.
    			monitor.done();
    		} catch(Throwable t){}
    	} 

	}

}
