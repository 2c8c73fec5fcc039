package com.dorvira.fund.oz;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.util.ProgressMonitorDialogWithoutButton;

import java.util.ResourceBundle;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Title: Perspective Description: The class is to create an initial layout
 */
public class Perspective implements IPerspectiveFactory {
    
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVOZFundConstant.ID);
    
    /**
     * Constructor for Perspective
     */
    public Perspective() {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
     */
    public void createInitialLayout(IPageLayout layout) {
        //Note: due to only one startup object, for only one perspective defined here, the startup 
        //code could be moved from OZFundStartup to here, otherwise, the code should stay in 
        //startup class.
        IRunnableWithProgress op = new OZFundStartup();

		ProgressMonitorDialogWithoutButton dlg = 
		    new ProgressMonitorDialogWithoutButton(Display.getDefault().getActiveShell());
		try {
		    dlg.run(true, false, op);
		} catch (final Throwable ex) {
            SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
                    ResourceBundleUtil.getResourceString(resourceBundle, "error.startup"), ex
                            .getMessage(), ex);
		    
		    // terminate the application since the resource failing to initialise
		    throw new RuntimeException(ex);
		}
        
        String editorArea = layout.getEditorArea();
        layout.setEditorAreaVisible(false);
        layout.setFixed(true);        
        
        // the main view
        layout.addStandaloneView(View.ID, false, IPageLayout.LEFT, 1.0f, editorArea);
    }    
}
