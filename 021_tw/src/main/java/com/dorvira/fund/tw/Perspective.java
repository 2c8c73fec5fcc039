/*
 * Builds the initial page layout: it first runs the startup operation in a progress dialog, then
 * hides the editor area and fills the page with one fixed standalone view.
 */
package com.dorvira.fund.tw;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.util.ProgressMonitorDialogWithoutButton;

import java.util.ResourceBundle;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The Class Perspective.
 */
public class Perspective implements IPerspectiveFactory {
	
    /** The resource bundle. */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVTWFundConstant.ID);
	
	/**
	 * Instantiates a new perspective.
	 */
	public Perspective() {
        super();
    }

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
	 */
	public void createInitialLayout(IPageLayout layout) {

        IRunnableWithProgress op = new TWFundStartup();
        ProgressMonitorDialogWithoutButton dlg = new ProgressMonitorDialogWithoutButton(Display.getDefault().getActiveShell());
        try {
        	// Any Throwable from the startup operation lands in the catch below, so the layout is
        	// set up only after startup succeeds.
        	dlg.run(true, false, op);
        } catch (Throwable ex) {
            SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
                    ResourceBundleUtil.getResourceString(resourceBundle, "error.startup"), //$NON-NLS-1$
                        ex.getMessage(), ex);
            // Rethrowing after the error is reported stops the layout from being built on a failed
            // startup.
            throw new RuntimeException(ex);
        }
		final String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		// A ratio of 1.0 gives the view the whole page, and false hides its title.
		layout.addStandaloneView(View.ID, false, IPageLayout.LEFT, 1.0f, editorArea);
	}
}
