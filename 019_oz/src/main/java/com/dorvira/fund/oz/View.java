package com.dorvira.fund.oz;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.fund.FundMainPage;
import com.dorvira.fund.oz.action.LicenseAction;
import com.dorvira.fund.oz.download.OZFundDownloadEngine;
import com.dorvira.fund.oz.download.OZFundDownloadJob;

import java.util.HashMap;
import java.util.ResourceBundle;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Title: View
 * Description: All view pages will be embedded in this view
 */
public class View extends ViewPart {

	public static final String ID = "GVOZFundExt.view";
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVOZFundConstant.ID);

	private TableViewer viewer;
	
	/**
	 * Shared by every View instance. If construction fails the error is only logged and dao stays
	 * null, so createPartControl takes its error path.
	 */
	private static CategoryDAO dao = null;
	
	static {
	    try {		    
	        dao = new CategoryDAO();
	    } catch (Throwable e) {
            PluginLogManager.getLogger(View.class).error(e.getMessage(), e);
	    }
	}
	
	/**
	 * The content provider class is responsible for providing objects to the
	 * view. It can wrap existing objects in adapters or simply return objects
	 * as-is. These objects may be sensitive to the current input of the view,
	 * or ignore it and always show the same content (like Task List, for
	 * example).
	 */

	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		public Object[] getElements(Object parent) {

			return new String[] { "One", "Two", "Three" };
		}
	}

	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object obj, int index) {
			return getText(obj);
		}

		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}

		public Image getImage(Object obj) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(
					ISharedImages.IMG_OBJ_ELEMENT);
		}
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
	    
	    // Maps the asset manager category's description to its child categories for the main page.
	    HashMap cats = new HashMap();
        
        GvCategory cat = null;
        try {
            // A missing category, or a null dao, throws here and is handled by the catch below.
            cat = dao.findCategory(GVSchedulerConstant.CATEGORY_OZ_ASSET_MANAGER);
            
            cats.put(cat.getDescription(), cat.getGvCategories());
            
            // The page uses the exchange that startup replaced with the stored record, and the
            // Australian download job on a daily schedule.
            mainPage = new FundMainPage(parent, SWT.NONE, cats, GVSchedulerConstant.DEFAULT_OZ_EXCHANGE, cat, 
                    new OZFundDownloadJob(OZFundDownloadEngine.COUNTRY_CODE_AUSTRALIA), 
                    LicenseAction.LICENSE_FILENAME, LicenseAction.KEY, 
                    FundMainPage.SCHEDULE_DAILY);
            
        } catch (final Throwable ex) {
            // The error is reported to the user first, then rethrown so the view is not created.
            SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
                    ResourceBundleUtil.getResourceString(resourceBundle, "error.startup"), ex
                            .getMessage(), ex);
            
            // terminate the application since the resource failing to initialise
            throw new RuntimeException(ex);
        }
        
	}

	/**
	 * Passing the focus request to the main page.
	 */
	public void setFocus() {
        // mainPage stays null when createPartControl failed or has not run yet.
        if (mainPage != null)
            mainPage.setFocus();
	}
	
    private FundMainPage mainPage;
    
}
