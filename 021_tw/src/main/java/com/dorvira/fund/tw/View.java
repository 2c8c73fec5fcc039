/*
 * Provides the workbench view that hosts the fund main page. A CategoryDAO is created once when
 * the class loads. createPartControl uses it to find the asset-manager category and maps that
 * category's description to its child categories. It then builds a FundMainPage with the default
 * exchange, a download job, license data and a daily schedule. Any failure is reported to the user
 * and rethrown.
 */
package com.dorvira.fund.tw;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.fund.FundMainPage;
import com.dorvira.fund.hk.download.TWFundDownloadJob;
import com.dorvira.fund.tw.action.LicenseAction;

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
 * The Class View.
 */
public class View extends ViewPart {

    /** The Constant ID. */
    public final static String ID = "GVTWFundExt.view"; //$NON-NLS-1$
 
    /** The resource bundle. */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVTWFundConstant.ID);

	/** The viewer. */
	private TableViewer viewer;
	
	/** The dao. */
	private static CategoryDAO dao = null;
	
	/**
	 * Stays null when createPartControl fails, and setFocus checks for that.
	 */
	private FundMainPage mainPage;
	
	
	/**
	 * One DAO is shared by every instance of this view. If constructing it fails, the error is
	 * only logged and dao stays null, so the later findCategory call throws and createPartControl
	 * reports it.
	 */
	static 
	{
		try {
			dao = new CategoryDAO();
		} catch (Throwable e) {
			PluginLogManager.getLogger(View.class).error(e.getMessage(), e);
		}
	};

    /**
     * Instantiates a new view.
     */
    public View() {
		super();
	}
	
	/**
	 * The Class ViewContentProvider.
	 */
	class ViewContentProvider implements IStructuredContentProvider {
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
		 */
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
		 */
		public void dispose() {
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
		 */
		public Object[] getElements(Object parent) {
			return new String[] { "One", "Two", "Three"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
	/**
	 * The Class ViewLabelProvider.
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
		 */
		public String getColumnText(Object obj, int index) {
			return getText(obj);
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
		 */
		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
		 */
		public Image getImage(Object obj) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(
					ISharedImages.IMG_OBJ_ELEMENT);
		}
	}

	public void createPartControl(Composite parent) {
		HashMap cats = new HashMap();
		GvCategory cat = null;
		
		try {
			cat = dao.findCategory(GVSchedulerConstant.CATEGORY_TW_ASSET_MANAGER);
			// If no asset-manager category is found, cat is null and this line throws into the
			// catch below. The map holds a single entry: the category's description mapped to its
			// collection of child categories.
			cats.put(cat.getDescription(), cat.getGvCategories());
			// The exchange passed here is the shared constant, which the startup's init may have
			// replaced with the stored entity.
			mainPage = new FundMainPage(parent, SWT.NONE, cats, GVSchedulerConstant.DEFAULT_TW_EXCHANGE,
				cat, new TWFundDownloadJob(), LicenseAction.LICENSE_FILENAME, LicenseAction.KEY, FundMainPage.SCHEDULE_DAILY);
		} catch (Throwable ex) {
	        SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
	                ResourceBundleUtil.getResourceString(resourceBundle, "error.startup"), //$NON-NLS-1$
	                    ex.getMessage(), ex);
			// After the report, the error is rethrown unchecked, so the workbench sees that the
			// part could not be created.
			throw new RuntimeException(ex);
		}
			
	
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus() {
		if (mainPage != null)
			mainPage.setFocus();
	}
}
