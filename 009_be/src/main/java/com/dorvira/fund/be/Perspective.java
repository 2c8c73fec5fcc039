/*
 * Builds the initial workbench layout after running `BEFundStartup` in a progress dialog without
 * buttons. If startup fails, the error is reported and rethrown, so no layout is built. The layout
 * hides the editor area, is fixed, and holds one standalone view.
 */
package com.dorvira.fund.be;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.util.ProgressMonitorDialogWithoutButton;

import java.util.ResourceBundle;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVBEFundConstant.ID);
	
    public void createInitialLayout(IPageLayout layout) {
    	IRunnableWithProgress op = new BEFundStartup();
    	ProgressMonitorDialogWithoutButton dlg = 
    		new ProgressMonitorDialogWithoutButton(Display.getDefault().getActiveShell());
		try {
			// Forked (true) and not cancelable (false). Forking is why the setup wizard needs
			// `syncExec`.
			dlg.run(true, false, op);
    	} catch (Throwable ex) {
			SupportUtil.handleReportableError(
					Display.getDefault().getActiveShell(),
					ResourceBundleUtil.getResourceString(resourceBundle, "error.startup"), 
					ex.getMessage(),
					ex);
			// Rethrowing stops perspective creation after the error dialog.
			throw new RuntimeException(ex);
		}
        String editorArea = layout.getEditorArea();
        layout.setEditorAreaVisible(false);
        layout.setFixed(true);
        
        // A ratio of 1f gives this view the whole page.
        layout.addStandaloneView(View.ID,  false, IPageLayout.LEFT, 1f, editorArea);
    }
}
