/*
 * Downloads quotes for one fund group and a set of symbols as a JFace runnable with progress, and
 * reports each downloaded quote to the progress monitor. run() checks its inputs and adds a
 * listener to the job that turns each GvQuote event into progress. It then starts the download
 * engine on its own thread and polls every three seconds until that thread sets the completed
 * flag. Errors on the worker are reported on the UI thread, and failures in run() itself are
 * rethrown as InvocationTargetException.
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
import com.dorvira.common.support.util.SupportUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

public class SelectiveDownloadJobMonitor implements IRunnableWithProgress {
	private static ResourceBundle resourceBundle;
	private static JobLogDAO logDAO;
	private DefaultDownloadJob job = null; 
	private int checkDelay = 1;
	private GvCategory parentCat = null;
	private String fundGroup = null;
	private String[] symbols = null;
	private int maxWork = 0;
	/**
	 * Set only by the worker thread's finally block, and read by the polling loop in run() to know
	 * when to stop waiting.
	 */
	private boolean completed = false;
	

	static {
		// initialize resources
	    resourceBundle = ResourceBundle.getBundle("GVCommonUIExt");
	    // Starts as null so that, if the JobLogDAO constructor throws, the field stays null; the
	    // error is logged and class loading goes on.
	    logDAO = null;
	    try {
	    	logDAO = new JobLogDAO();
	    } catch (Throwable t) {
			PluginLogManager.getLogger(SelectiveDownloadJobMonitor.class).error(t.getMessage(), t );	    	
	    }
	}

	/**
	 * @param job
	 * @param fundGroup
	 * @param symbols
	 */
	public SelectiveDownloadJobMonitor(final DefaultDownloadJob job, 
			final String fundGroup, final String[] symbols ) {
		super();
		this.job = job;
		this.fundGroup = fundGroup;
		this.symbols = symbols;
	}

	/**
	 * @param monitor
	 * @throws InvocationTargetException
	 * @throws InterruptedException
	 */
	public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		final IProgressMonitor progressMonitor = monitor;

		try {

			// All three inputs are required, and the exception thrown here is caught and wrapped
			// again by the outer catch.
			if( job == null || fundGroup == null || symbols == null ) {
				Exception exc = new Exception( ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter") );
				throw new InvocationTargetException(exc, exc.getMessage() );				
			}

			PluginLogManager.getLogger(SelectiveDownloadJobMonitor.class).info("...max work completed = " + maxWork );

		    job.addDataListener( new DataListener() {
		        private int counter = 1; 
		        public void dataAvailable(DataEvent event) {
		            if( event != null && event.getData() != null && !progressMonitor.isCanceled() ) {
		                if( event.getData() instanceof GvQuote ) {
		    				// With a positive maxWork, each quote advances the monitor by one
		    				// unit; with maxWork 3 the text shows "1 of 3" through "3 of 3", and
		    				// later quotes show only the counter.
		    				if( maxWork > 0 ) {
		        				progressMonitor.worked(1);
		    					if( counter <= maxWork ) {
		    						progressMonitor.subTask( ResourceBundleUtil.getResourceString(resourceBundle, "message.downloadQuote") + counter + " of " + maxWork );
		    					} else 
		        					progressMonitor.subTask( ResourceBundleUtil.getResourceString(resourceBundle, "message.downloadQuote") + counter  );
		        				counter++;
		    				} else {
		    					progressMonitor.subTask( ResourceBundleUtil.getResourceString(resourceBundle, "message.downloadQuote") );		    					
		    				}
		                } 
		            }
		        }
		        public void end(DataEvent event) {
		        }
		    });
		    
		    // A total of -1 is the monitor's unknown-amount mode, used when maxWork is not
		    // positive.
		    if( maxWork > 0 )
		    	monitor.beginTask( ResourceBundleUtil.getResourceString(resourceBundle, "message.downloadInfo"), maxWork );
		    else
		    	monitor.beginTask( ResourceBundleUtil.getResourceString(resourceBundle, "message.downloadInfo"), -1 );

		    // run the download in a separate thread
    		Thread thread = new Thread(new Runnable() {
    			public void run() {
    				try {
    					// Clears any interrupt left by an earlier cancel, so this download does
    					// not stop at once.
    					job.getDownloadEngine().setInterrupted( false );
    					job.getDownloadEngine().download(fundGroup, symbols);
    				} catch( final Throwable t) {
    					// The error dialog needs the UI thread, which is also why
    					// Display.getCurrent() is valid inside.
    					Display.getDefault().syncExec(new Runnable() {
    						public void run() {
		    					SupportUtil.handleReportableError( 
		    							Display.getCurrent().getActiveShell(),
		    							ResourceBundleUtil.getResourceString(resourceBundle, "error.downloading"),
		    							t.toString(), t  );
    						}
    					});
    				} finally {
    					// Set in finally so the polling loop ends whether the download succeeds or
    					// fails.
    					completed = true;
    				}
    			}
    		});

    		thread.start();
    		
		    // wait until job completion
		    while (true) {
		    	// The loop still waits for the worker after a cancel, and the job is interrupted
		    	// again on each pass.
		    	if (monitor.isCanceled()){
		    		if( job != null ) job.interrupt();
		    		progressMonitor.subTask( ResourceBundleUtil.getResourceString(resourceBundle, "message.canceled") );
		    	} 
		    	
		    	if( completed )
		    		break;

		    	try{
					// Completion or a cancel may be noticed up to three seconds late.
					Thread.sleep( 3000 );
				} catch(Throwable t) {
				}
	    	}
    	} catch (Throwable t) {
    		t.printStackTrace();
    		if( job != null ) job.interrupt();
    		throw new InvocationTargetException(t, t.getMessage() );
    	} finally {
    		try {
    			// Called on every exit path, and any error from done() itself is ignored.
    			monitor.done();
    		} catch(Throwable t){}
    	} 

	}

}
