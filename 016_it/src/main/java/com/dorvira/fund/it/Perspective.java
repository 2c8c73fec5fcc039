/*
 * Runs the ITFundStartup operation in a progress dialog that has no buttons, then builds the
 * initial layout: a fixed perspective with the editor area hidden and one standalone view. If
 * startup fails, the error is reported and rethrown, so no layout is built.
 */
package com.dorvira.fund.it;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.util.ProgressMonitorDialogWithoutButton;

import java.util.ResourceBundle;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {
	
	/**
	 * Looked up under GVITFundConstant.ID; supplies the localized text for the "error.startup"
	 * key.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVITFundConstant.ID);
	
	/**
	 * 
	 * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
	 */
	public void createInitialLayout(IPageLayout layout) {
		IRunnableWithProgress op = new ITFundStartup();
		ProgressMonitorDialogWithoutButton dlg = new ProgressMonitorDialogWithoutButton(
				Display.getDefault().getActiveShell());

		try {
			// Follows the JFace run(fork, cancelable, runnable) order: startup runs forked and
			// cannot be cancelled.
			dlg.run(true, false, op);
		} catch (Throwable ex) {
			SupportUtil
			.handleReportableError(
					Display.getDefault()
							.getActiveShell(),
					ResourceBundleUtil
							.getResourceString(
									resourceBundle,
									"error.startup"), //$NON-NLS-1$
					ex.getMessage(), ex);
			// Rethrowing stops the layout steps below once the failure has been reported.
			throw new RuntimeException(ex);
		}

		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		// A LEFT ratio of 1.0 against the hidden editor area gives this view the whole page; false
		// hides its title.
		layout.addStandaloneView(View.ID, false, IPageLayout.LEFT,
				(float) 1.0, editorArea);
	}

}
