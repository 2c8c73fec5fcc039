/*
 * Runs the startup operation in a buttonless progress dialog, then builds a fixed layout holding
 * one view. A startup failure is reported and rethrown, so no layout is created.
 */
package com.dorvira.fund.no;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.util.ProgressMonitorDialogWithoutButton;

import java.util.ResourceBundle;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Perspective that runs the startup procedure and shows the fund view.
 */
public class Perspective implements IPerspectiveFactory {

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVNOFundConstant.ID);

    /**
     * The constructor.
     */
    public Perspective() {
    }

    /* (non-Javadoc)
	 * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
	 */
	public void createInitialLayout(IPageLayout layout) {
        /*
         * Go and startup the database.
         */
		IRunnableWithProgress op = new NOFundStartup();
		ProgressMonitorDialogWithoutButton dlg = 
			new ProgressMonitorDialogWithoutButton(Display.getDefault().getActiveShell());
		try {
			// The first flag is true and the second false. NOFundStartup moves its wizard onto the
			// display thread itself through syncExec.
			dlg.run(true, false, op);
		} catch (Throwable ex) {
			String title = ResourceBundleUtil.getResourceString(resourceBundle, "error.startup");
			SupportUtil.handleReportableError(Display.getDefault().getActiveShell(), title, ex.getMessage(), ex);
			// Rethrowing stops createInitialLayout after the error dialog, leaving the layout
			// untouched.
			throw new RuntimeException(ex);
		}
		
        String editorArea = layout.getEditorArea();
        layout.setEditorAreaVisible(false);
        layout.setFixed(true);
		// The view fills the whole page (ratio 1.0 against the hidden editor area) and shows no
		// title.
		layout.addStandaloneView(View.ID,  false, IPageLayout.LEFT, 1.0f, editorArea);
		
	}
	
}
