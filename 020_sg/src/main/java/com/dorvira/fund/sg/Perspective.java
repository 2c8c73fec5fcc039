package com.dorvira.fund.sg;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.util.ProgressMonitorDialogWithoutButton;

import java.util.ResourceBundle;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Perspective of the SG fund application: runs the startup procedure
 * and shows the fund view as a single fixed standalone view.
 */
public class Perspective
	implements IPerspectiveFactory
{
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSGFundConstant.ID);
	/**
	 * Runs the startup procedure in a progress dialog and creates the
	 * initial layout.
	 * 
	 * <ul>
	 * <li>The editor area is hidden.
	 * <li>The layout is fixed.
	 * <li>The fund view is added as a standalone view without title.
	 * </ul>
	 */
	public void createInitialLayout (
    	final IPageLayout layout
	) {
	    IRunnableWithProgress op = new SGFundStartup() ;
	    ProgressMonitorDialogWithoutButton dlg = new ProgressMonitorDialogWithoutButton(
	    		Display.getDefault().getActiveShell()) ;
	    try {
            dlg.run(true, false, op);
        } catch (Throwable ex) {
            SupportUtil.handleReportableError(
            		Display.getDefault().getActiveShell(), 
            		ResourceBundleUtil.getResourceString(
            		        resourceBundle, "error.startup"), ex.getMessage(), ex);
            throw new RuntimeException(ex) ;
        }
	      // Get the editor area.
	    final String editorArea = layout.getEditorArea();
			
	      // Hide it.
	    layout.setEditorAreaVisible(false);
			
	      //Don't allow re-arrange the workbench.
	    layout.setFixed(true);
			
	      //The left will have the form view.
	    layout.addStandaloneView(View.ID, false, IPageLayout.LEFT, 1.0f, editorArea);
	}
}
