/*
 * Restores data from the given directory as a progress-reporting job. A background thread runs the
 * loader on the directory, while the calling thread checks every half second for cancellation or
 * for the thread finishing. Errors the loader returns and any exception it throws go into a list
 * shared by both threads. If that list is not empty, the messages and stack traces of its
 * Throwable entries are shown in a reportable-error dialog. Otherwise, unless the job was
 * cancelled, the user is asked whether to restart the workbench.
 */
package com.dorvira.common.ui.support;

import com.dorvira.common.loader.DefaultLoader;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.util.DialogUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * This class performs the restore from a directory. The directory is passed in
 * to the constructor.
 *
 */
public class RestoreJob implements IRunnableWithProgress {

	private static ResourceBundle resourceBundle = 
		ResourceBundle.getBundle ("GVCommonUIExt");
	
	private DefaultLoader loader = null;
	
	private String directory = null;

	/**
	 * Constructor.
	 * @param dir the directory to restore from
	 */
	public RestoreJob(String dir) {		
		super();
		directory = dir;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// The worker thread fills this with the loader's returned errors or with the exception it
		// caught.
		final ArrayList results = new ArrayList();
		Thread thread = null;
		boolean restart = false;

		try {
			monitor.beginTask(ResourceBundleUtil.getResourceString(
							resourceBundle, "RestoreJob.message"), IProgressMonitor.UNKNOWN);

			if (!monitor.isCanceled()) {
				// Kept in a field so the cancel branch below can signal the same loader the thread
				// is using.
				loader = new DefaultLoader();
				thread = new Thread(new Runnable() {
							public void run() {
								Connection conn = null;
	
								try {
									conn = ORMUtil.getSession().connection();
	
									Collection errors = loader.load(directory);										
									if (errors != null && errors.size() > 0) {
										results.addAll(errors);
									}
								} catch (Exception e) {
									results.add(e);
								}
							}
						});
				thread.start();
				
				// The loop leaves on cancellation, after asking both the loader and the thread to
				// stop, or once the thread is no longer alive.
				while (true) {
					if (monitor.isCanceled()) {
						loader.setInterrupt(true);
						thread.interrupt();
						break;
					} else {
						if (thread.isAlive()) {
							// Sleep for a little while
							try {
								Thread.sleep(500);
							} catch (Throwable e) {
								// Swallow
							}
						} else {
							break;
						}
					}
				}

				// Let the user know that there were errors
				if (results.size() > 0) {
					StringWriter buffer = new StringWriter();
					PrintWriter out = new PrintWriter(buffer);

					final StringWriter reasonBuffer = new StringWriter();
					PrintWriter resultsWriter = new PrintWriter(reasonBuffer);

					// Only Throwable entries are reported: each message goes to the reason text,
					// and each stack trace, followed by a blank line, goes to the details.
					for (int ii = 0; ii < results.size(); ii++) {
						if (results.get(ii) instanceof Throwable) {
							Throwable t = (Throwable) results.get(ii);
							resultsWriter.println(t.getMessage());
							
							t.printStackTrace(out);
							out.println("");
						}
					}

					final String details = buffer.toString();

					if (details != null) {
						// syncExec opens the dialog on the UI thread and blocks until it returns.
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								SupportUtil.handleReportableError(Display
										.getDefault().getActiveShell(),
										ResourceBundleUtil.getResourceString(
												resourceBundle,
												"MaintenanceDialog.error.restore"),
										reasonBuffer.toString(), details);
							}
						});
					}

					buffer = null;						
				} else if (!monitor.isCanceled()) {
					// A restart is offered only when there were no errors and no cancellation.
					restart = true;
				}
			}
		} catch (Throwable e) {
			// Wrapping the failure lets the caller of this runnable see it.
			throw new InvocationTargetException(e, e.getMessage());
		} finally {
			try {
				monitor.done(); 
				
				// This runs after monitor.done, so progress has ended before the confirm dialog
				// opens; any failure here is ignored.
				if (restart) {
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							if (DialogUtil.openConfirm(ResourceBundleUtil.getResourceString(
									resourceBundle,
									"RestoreJob.confirm.restart"))) {
								PlatformUI.getWorkbench().restart();
							}
						}
					});
				}			
			} catch (Throwable throwable) {
			}
		}

	}

}
