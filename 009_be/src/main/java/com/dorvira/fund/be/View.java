package com.dorvira.fund.be;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.fund.FundMainPage;
import com.dorvira.fund.be.action.LicenseAction;
import com.dorvira.fund.eu.download.BEFundDownloadJob;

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
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Main Download view
 *
 */
public class View extends ViewPart {

	public static final String ID = "GVBEFundExt.view";
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVBEFundConstant.ID);

	private TableViewer viewer;
	private static CategoryDAO dao = null;
	private FundMainPage mainPage;

	static {
		dao = null;
		try {
			dao = new CategoryDAO();
		} catch (Throwable ex) {
			PluginLogManager.getLogger(View.class).error(ex.getMessage(), ex);
		}
    }

	/*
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
	
	class ViewLabelProvider extends LabelProvider implements
	ITableLabelProvider {
    	public String getColumnText(Object obj, int index) {
			return getText(obj);
		}
		
		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}
		
		public Image getImage(Object obj) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(
					"IMG_OBJ_ELEMENTS");
		}
	}
	
	/**
	 * Builds the fund main page for the asset manager categories.
	 */
	public void createPartControl(Composite parent) {
		GvCategory cat = null;
		
		try {
			HashMap cats = new HashMap();

			// - Asset manager
			cat = null;
			cat = dao.findCategory(GVSchedulerConstant.CATEGORY_BE_ASSET_MANAGER);
			cats.put(cat.getDescription(), cat.getGvCategories());

			mainPage = new FundMainPage(
					parent, 
					SWT.NONE, 
					cats, 
					GVSchedulerConstant.DEFAULT_BE_EXCHANGE, 
					cat, 
					new BEFundDownloadJob(),
					LicenseAction.LICENSE_FILENAME,
					LicenseAction.KEY,
					FundMainPage.SCHEDULE_DAILY);
		} catch (Throwable ex) {
			SupportUtil.handleReportableError(
					Display.getDefault().getActiveShell(),
					ResourceBundleUtil.getResourceString(resourceBundle, "error.startup"), 
					ex.getMessage(),
					ex);
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Passing the focus request to the main page.
	 */
	public void setFocus() {
		if (mainPage != null)
			mainPage.setFocus();
	}
}
