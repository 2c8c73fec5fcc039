package com.dorvira.fund.fr;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.fund.FundMainPage;
import com.dorvira.fund.eu.download.FRFundDownloadJob;
import com.dorvira.fund.fr.action.LicenseAction;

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
 * The main view of the application, hosting the fund main page
 * for the asset manager categories.
 */

public class View extends ViewPart {
	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "GVFRFundExt.view"; //$NON-NLS-1$

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVFRFundConstant.ID);
	
	private TableViewer viewer;

	private static CategoryDAO dao = null;
	
	/** the main driver page */
	private FundMainPage mainPage;

    // start up code, execute only once
    static {
        // create only one instance;
    	try {
    		dao = new CategoryDAO();
    	} catch (Throwable e) {
    		PluginLogManager.getLogger(View.class).error(e.getMessage(), e);
        }
        
    }

	/**
	 * The content provider class is responsible for
	 * providing objects to the view. It can wrap
	 * existing objects in adapters or simply return
	 * objects as-is. These objects may be sensitive
	 * to the current input of the view, or ignore
	 * it and always show the same content
	 * (like Task List, for example).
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
			return 
				PlatformUI.getWorkbench().getSharedImages().getImage(
					ISharedImages.IMG_OBJ_ELEMENT);
		}
	}

	/**
	 * This is a callback that will allow us
	 * to create the main page and initialize it.
	 */
	public void createPartControl(Composite parent) {
	    	
	    HashMap cats = new HashMap();
	    GvCategory cat = null;
        
		try {
		    cat = dao.findCategory(GVSchedulerConstant.CATEGORY_FR_ASSET_MANAGER);
		    cats.put(cat.getDescription(), cat.getGvCategories());
		    
            this.mainPage = new FundMainPage(parent,
                  SWT.NONE,
                  cats,
                  GVSchedulerConstant.DEFAULT_FR_EXCHANGE,
                  cat,
                  new FRFundDownloadJob(),
                  LicenseAction.LICENSE_FILENAME,
                  LicenseAction.KEY,
                  FundMainPage.SCHEDULE_DAILY);
		   
		} catch (Throwable ex) {
		    SupportUtil.handleReportableError(Display.getDefault().getActiveShell(), ResourceBundleUtil.getResourceString(resourceBundle, "error.startup"), ex.getMessage(), ex);
		    throw new RuntimeException(ex);
		}	
	    
	}
	/**
	 * Passing the focus request to the main page.
	 */
	public void setFocus() {
	    if (this.mainPage != null) {
	        mainPage.setFocus();
	    }
	}
}
