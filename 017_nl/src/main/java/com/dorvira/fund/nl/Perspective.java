/*
 * Builds the only layout. Before laying anything out, it runs NLFundStartup in a progress dialog
 * without buttons. A startup failure is reported and then aborts the layout as a RuntimeException.
 * The layout hides and fixes the editor area and places one standalone view.
 */
package com.dorvira.fund.nl;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.util.ProgressMonitorDialogWithoutButton;

import java.util.ResourceBundle;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(GVNLFundConstant.ID);

	public Perspective() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
	 */
	public void createInitialLayout(IPageLayout layout) {
		// init the database
		// get an Operation object of your initialization status
		IRunnableWithProgress op = new NLFundStartup();
		ProgressMonitorDialogWithoutButton dlg = new ProgressMonitorDialogWithoutButton(
				Display.getDefault().getActiveShell());
		try {
			// now show progess dialog and run operation
			dlg.run(true, false, op);
		} catch (Throwable ex) {
			SupportUtil.handleReportableError(Display.getDefault()
					.getActiveShell(), ResourceBundleUtil.getResourceString(
					resourceBundle, "error.startup"), ex.getMessage(), ex); //$NON-NLS-1$
			throw new RuntimeException(ex);
		}

		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		// A ratio of 1.0 gives the view all the space beside the hidden editor area.
		layout.addStandaloneView(View.ID, false, IPageLayout.LEFT,
				(float) 1.0, editorArea);
	}
}
