/*
 * An Eclipse view that fills its area with a FundMainPage for the SG asset manager category.
 * createPartControl looks that category up through a CategoryDAO shared by all instances and maps
 * the category's description to its child categories. It passes that map to the page along with
 * the default SG exchange, a new download job and the license file name and key. It reads the
 * shared constants that the startup procedure replaces with their persisted instances.
 */
package com.dorvira.fund.sg;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.fund.FundMainPage;
import com.dorvira.fund.sg.action.LicenseAction;
import com.dorvira.fund.sg.download.SGFundDownloadJob;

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
 * Main view of the SG fund application, showing the fund main page
 * for the SG asset manager category.
 */
public class View extends ViewPart {
    public static final String ID = "GVSGFundExt.view" ;
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSGFundConstant.ID);
    /**
     * The DAO is created once, when the class loads. If construction fails, the error is only
     * logged and dao stays null, so createPartControl then fails inside its try block and reports
     * the error.
     */
    private static CategoryDAO dao = null ;
    
    static {
        try {
            dao = new CategoryDAO() ;
        } catch (Throwable e) {
            PluginLogManager.getLogger(View.class).error(e.getMessage(), e) ;
        }
    }
    
	/**
	 * The constructor.
	 */
	public View() {
	}
    
    private FundMainPage mainPage ;

	private TableViewer viewer;
	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		public void dispose() {
		}
		public Object[] getElements(Object parent) {
			return new String[] { "One", "Two", "Three", "Four", "Five", "Six" };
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
			return PlatformUI.getWorkbench().
					getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
		}
	}

	/**
	 * Creates the fund main page for the SG asset manager category.
	 */
	public void createPartControl(Composite parent) {
        HashMap cats = new HashMap() ;
        GvCategory cat = null ;
        try {
            cat = dao.findCategory(GVSchedulerConstant.CATEGORY_SG_ASSET_MANAGER) ;
            // The map holds one entry, keyed by the category description; a null result from
            // findCategory throws here and goes to the catch.
            cats.put(cat.getDescription(), cat.getGvCategories()) ;
            mainPage = new FundMainPage(parent, SWT.NONE, cats, 
                    GVSchedulerConstant.DEFAULT_SG_EXCHANGE, cat, 
                    new SGFundDownloadJob(), LicenseAction.LICENSE_FILENAME, 
                    LicenseAction.KEY) ;
        } catch (Throwable ex) {
            // The error is shown to the user and then rethrown unchecked, so the failure also
            // reaches the caller of createPartControl.
            SupportUtil.handleReportableError(
            		Display.getDefault().getActiveShell(), 
            		ResourceBundleUtil.getResourceString(
            		        resourceBundle, "error.startup"), ex.getMessage(), ex);
            throw new RuntimeException(ex) ;
        }
	}

	/**
	 * @see IWorkbenchPart#setFocus()
	 */
	public void setFocus() {
        // mainPage stays null when createPartControl failed, so focus is passed on only to a page
        // that was actually built.
        if (mainPage != null) {
            mainPage.setFocus() ;
        }
	}
}
