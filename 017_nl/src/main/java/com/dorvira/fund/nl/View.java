/*
 * Shows the fund main page for the NL asset-manager category. A CategoryDAO shared by every
 * instance is created once in a static block, and any error there is only logged.
 * createPartControl loads the category and maps its description to its subcategories. It passes
 * that map, the default NL exchange, a new NLFundDownloadJob, the license file and key, and a
 * daily schedule to FundMainPage. Any failure there is reported and rethrown, so the part does not
 * open half-built.
 */
package com.dorvira.fund.nl;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.fund.FundMainPage;
import com.dorvira.fund.eu.download.NLFundDownloadJob;
import com.dorvira.fund.nl.action.LicenseAction;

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

public class View extends ViewPart {

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "GVNLFundExt.view"; //$NON-NLS-1$

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(GVNLFundConstant.ID);

	private TableViewer viewer;

	/**
	 * Shared by every View instance, and left null if construction in the static block fails.
	 */
	private static CategoryDAO dao = null;

	/**
	 * Creates the Category DAO Object
	 */
	static {
		try {
			dao = new CategoryDAO();
		} catch (Throwable e) {
			PluginLogManager.getLogger(View.class)
					.error(e.getMessage(), e);
		}
	}

	private FundMainPage mainPage;

	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		public Object[] getElements(Object parent) {
			String[] str = new String[] {"One", "Two", "Three"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return str;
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
					ISharedImages.IMG_OBJ_ELEMENT); 
		}
	}

	/**
	 * Creates the fund main page for the NL asset manager category.
	 */
	public void createPartControl(Composite parent) {

		HashMap cats = new HashMap();
		GvCategory cat = null;
		try {
			// Looks up by the constant that startup may have replaced with its persisted instance.
			cat = dao.findCategory(GVSchedulerConstant.CATEGORY_NL_ASSET_MANAGER);
			// The map has a single entry, so FundMainPage gets one group named by the category
			// description.
			cats.put(cat.getDescription(), cat.getGvCategories());
			
			mainPage = new  FundMainPage(parent, SWT.NULL, 
					cats,
					GVSchedulerConstant.DEFAULT_NL_EXCHANGE, cat, new NLFundDownloadJob(), LicenseAction.LICENSE_FILENAME, LicenseAction.KEY,  FundMainPage.SCHEDULE_DAILY);
			
		} catch (Throwable ex) {
			SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
					ResourceBundleUtil.getResourceString(
							resourceBundle, "error.startup"), ex.getMessage(), ex);  
			throw new RuntimeException(ex);
		}
		
	}

	/**
	 * Passing the focus request to the main page.
	 */
	public void setFocus() {
		// mainPage is set only when createPartControl completed, hence the null check.
		if (mainPage != null)
			mainPage.setFocus();
	}
}
