/*
 * Runs a wizard whose pages each carry their own finish and cancel steps, and records whether
 * every page finished. Call addPages before the wizard is shown. Finish runs the pages in order
 * inside a progress dialog, stops at the first failure and backs it out, and isCompleted then
 * reports the outcome.
 */
package com.dorvira.common.wizard;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;

/**
 * GV Wizard.
 */
public class GVWizard extends Wizard {

	private static ResourceBundle resourceBundle =
		ResourceBundle.getBundle("GVCommonUIExt");

	/**
	 * Kept beside the wizard's own page list so that performFinish can call each page's own
	 * performFinish and performCancel.
	 */
	private GVWizardPage[] pages = null;  // wizard pages
    
    /**
     * Becomes true only when every page's performFinish returned true; stays false after a
     * failure, an exception or an empty page array.
     */
    private boolean isCompleted = false;
		
	public void addPages(GVWizardPage[] pages) {

		this.pages = pages;
		
	    if (pages != null) {

	        for (int i = 0; i < pages.length; i++) {

	        	addPage(pages[i]);
	        }
	    }
	}

	///////////////////////////////////
	//
	// ask the user to confirm when 'cancel' btn is pressed
	public boolean performCancel() {

		// Returning true lets the wizard close; false keeps it open.
		boolean ans = MessageDialog.openConfirm(getShell(),
				ResourceBundleUtil.getResourceString(
						resourceBundle, "confirmation.title"),
							ResourceBundleUtil.getResourceString(
									resourceBundle, "confirm.CancelOp"));

		if (ans) return true;
		
		return false;
	}

	///////////////////////////////////
	//
	// perform setup operations when 'finish' btn is activated
	public boolean performFinish() {
	    
        try {

            // The first argument forks the pages' work off the UI thread; the second gives the
            // user no cancel button in the progress dialog.
            getContainer().run(true, false, new IRunnableWithProgress() {

                public void run(IProgressMonitor monitor)
                	throws InvocationTargetException, InterruptedException {

                    if (pages != null && pages.length > 0) {

                    	monitor.beginTask(
                    	ResourceBundleUtil.getResourceString(
                    			resourceBundle, "message.taskExecution"), pages.length);
                    	
                    	// process each page in order
                    	int i = 0;
                    	boolean status = false;
                    	
                        for (i=0; i<pages.length; i++) {

                        	status = pages[i].performFinish();
                        	
                        	// One unit per page: with 3 pages and page 2 failing, the monitor
                        	// reaches 2 and page 3 never runs.
                        	monitor.worked(1);
                        	
                            if (!status) {
                            	
                            	// page failed -- back out changes via the page's cancel ops
                            	pages[i].performCancel();
                            	
                            	// abort loop
                            	break;
                            }
                        }
                        
                        // i equals pages.length only when the loop ran past the last page without
                        // a break.
                        if (i == pages.length && status) isCompleted = true;
                        
                        monitor.done();
                    }
                }
            });

        } catch (InvocationTargetException ite) {

			SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(),
					ResourceBundleUtil.getResourceString(resourceBundle, "error.setup"),
						ite.getMessage(), ite);

        } catch (InterruptedException ite) {

			SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(),
					ResourceBundleUtil.getResourceString(resourceBundle, "error.setup"),
						ite.getMessage(), ite);
        }

        // Returns true even when a page failed, so the wizard still closes; callers read
        // isCompleted for the result.
        return true;
	}

	public boolean isCompleted() {
		
		return isCompleted;
	}
}
