/*
 * Workbench action that opens a license dialog for a given license file and product key while a
 * busy cursor shows. init stores the workbench window, and run later uses it for the display and
 * the parent shell, so init must come before run. The window bounds are saved before the dialog
 * opens and restored after it closes, and any failure is shown in an error dialog.
 */
package com.dorvira.common.fund.action;

import com.dorvira.common.fund.GVDefaultFundConstant;
import com.dorvira.common.license.ProductKey;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.about.LicenseDialog;

import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class LicenseAction extends Action implements IWorkbenchWindowActionDelegate {

	/**
	 * Shared bundle that supplies the localized error text.
	 */
	private static ResourceBundle resourceBundle 
	 = ResourceBundle.getBundle(GVDefaultFundConstant.ID);
	
	private String licenseFile = null;
	private ProductKey key	   = null;
        
    /**
     * Set only by init; run reads its shell.
     */
    private IWorkbenchWindow window;
    
    public LicenseAction(String file, ProductKey key) {
        this.licenseFile = file;
        this.key         = key;
    }
    
    public void run(IAction action) {
        // showWhile runs the runnable on the calling thread and shows the busy cursor until it
        // returns.
        BusyIndicator.showWhile(window.getShell().getDisplay(), new Runnable() {
            public void run() {
                Rectangle originalSize = null;
                
                // Bounds are saved only when a shell exists; if nothing was saved, the restore
                // step is skipped.
                if (window.getShell() != null)
                    originalSize = window.getShell().getBounds();

                try {
                	(new LicenseDialog(window.getShell(), licenseFile, key)).open();
                }
                catch (Throwable t) {
                    // Reports the error on the active shell of the current display, using the
                    // localized error.unknown text.
                    SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(),
                                    ResourceBundleUtil.getResourceString(resourceBundle, "error.unknown"),
                                    t.getMessage(), t);
                }
                finally {
                    // Restores the saved bounds whether the dialog closed normally or threw.
                    if (originalSize != null)
                        window.getShell().setBounds(originalSize);
                }
            }
        });
    }

	public void selectionChanged(IAction action, ISelection selection) {
	}
	
	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
}
