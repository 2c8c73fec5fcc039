/*
 * Builds the workbench view for the DE fund plugin by embedding a FundMainPage. When the class
 * loads, a static block creates one shared CategoryDAO. createPartControl uses it to fetch the DE
 * asset manager category, wraps that category's description and child categories into a one-entry
 * map, and hands both to FundMainPage with a DEFundDownloadJob, license file name and key, and a
 * daily schedule. Any failure during that setup is reported to the user and rethrown. setFocus
 * forwards focus only once the page exists.
 */
package com.dorvira.fund.de;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.fund.FundMainPage;
import com.dorvira.fund.de.action.LicenseAction;
import com.dorvira.fund.eu.download.DEFundDownloadJob;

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
 * Main view of the DE fund application, hosting the fund main page.
 */

public class View extends ViewPart {

    /**
     * The ID of the view as specified by the extension.
     */
    public static final String ID = "GVDEFundExt.view";

	/**
     * ResourceBundle for easy access
     */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVDEFundConstant.ID);
	
	/**
	 * The constructor.
	 */
	public View() {
		super();
	}

    private TableViewer viewer;
    private static CategoryDAO dao = null;
    private FundMainPage mainPage;
    static {
    	// Runs once per class load; if the DAO cannot be built, the error is only logged and dao
    	// stays null, so every later createPartControl call fails inside its own try.
    	try {
    		dao = new CategoryDAO();
    	} catch (Throwable ex) {
    		PluginLogManager.getLogger(View.class).error(ex.getMessage(),ex);
    	}
    }
    	
    class ViewContentProvider implements IStructuredContentProvider {
		
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		
		public void dispose() {
		}
		
		public Object[] getElements(Object parent) {
		    // Returns the same three labels whatever the parent input is.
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
		
		/**
		 * Every element gets the workbench's shared generic element icon.
		 */
		public Image getImage(Object obj) {
		    return PlatformUI.getWorkbench().getSharedImages().getImage(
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
			cat = dao.findCategory(GVSchedulerConstant.CATEGORY_DE_ASSET_MANAGER);

			// A null category from the lookup throws here and lands in the catch below. The map
			// holds one entry: description to child categories.
			cats.put(cat.getDescription(), cat.getGvCategories()); 
    		this.mainPage =   
				new FundMainPage(parent, 
						SWT.NULL,
						cats, 
						GVSchedulerConstant.DEFAULT_DE_EXCHANGE, 
						cat,
						new DEFundDownloadJob(),
						LicenseAction.LICENSE_FILENAME,
						LicenseAction.KEY,
						FundMainPage.SCHEDULE_DAILY
						);
    	} catch (Throwable ex) {
			SupportUtil.handleReportableError(
					Display.getDefault().getActiveShell(),
					ResourceBundleUtil.getResourceString(resourceBundle, "error.startup"),
					ex.getMessage(),
					ex);
			// Wrapping and rethrowing lets the caller see that creation failed; mainPage then
			// stays null.
			throw new RuntimeException(ex);
		}
	}

    /**
	 * Passing the focus request to the main page.
	 */
    public void setFocus() {
    	// mainPage is null when createPartControl threw, so focus is skipped then.
    	if (this.mainPage != null)
    		this.mainPage.setFocus();
    }
}
