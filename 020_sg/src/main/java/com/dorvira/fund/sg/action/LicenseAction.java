/*
 * Workbench action that opens a license dialog built from a fixed license file name and product
 * key. The workbench hands over its window through init, and run then opens the dialog on that
 * window's shell under a busy cursor. Any throwable is reported through the support error handler,
 * and the shell's bounds are restored afterward.
 */
package com.dorvira.fund.sg.action;

import com.dorvira.common.license.ProductKey;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.about.LicenseDialog;
import com.dorvira.fund.sg.GVSGFundConstant;

import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * UI action that opens the license dialog for the product
 * 
 * 
 */
public class LicenseAction extends Action implements IWorkbenchWindowActionDelegate {
	/**
	 * Looked up by the plugin ID constant; run reads its "error.unknown" entry for the error
	 * report.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSGFundConstant.ID);

	// filename for the license file
	public static String LICENSE_FILENAME = new String("downloader-sg");

	// the product key included with the product
	// NOTE: must be edited every time the product key is changed
	public static ProductKey KEY = new ProductKey(
			"PRODUCT_KEY_PLACEHOLDER");

	/**
	 * Only init sets this, so run needs init to have been called first.
	 */
	private IWorkbenchWindow window;

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// showWhile runs the body on the calling thread and shows a busy cursor until it returns.
		BusyIndicator.showWhile(window.getShell().getDisplay(), new Runnable() {
			public void run() {
				Rectangle originalSize = null;

				if (window.getShell() != null) {
					// Saved so the finally block can put the shell back, whether the dialog
					// returns normally or throws.
					originalSize = window.getShell().getBounds();
				}

				try {
					new LicenseDialog(window.getShell(), LicenseAction.LICENSE_FILENAME, LicenseAction.KEY).open();
				}
				catch (Throwable t) {
					// Catching Throwable also reports Errors; the report is parented on whichever
					// shell is active.
					SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(), ResourceBundleUtil
							.getResourceString(resourceBundle, "error.unknown"), t.getMessage(), t);
				}
				finally {
					if (originalSize != null) {
						window.getShell().setBounds(originalSize);
					}
				}
			}
		});
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

}
