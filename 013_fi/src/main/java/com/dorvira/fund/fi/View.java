package com.dorvira.fund.fi;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.fund.FundMainPage;
import com.dorvira.fund.eu.download.FIFundDownloadJob;
import com.dorvira.fund.fi.action.LicenseAction;

import java.util.HashMap;
import java.util.ResourceBundle;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Workbench view that hosts the fund main page for the FI asset managers.
 */


public class View extends ViewPart {

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "GVFIFundExt.view";

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVFIFundConstant.ID);

	private TableViewer viewer;

	private static CategoryDAO dao = null;

	static {
		try {
			dao = new CategoryDAO();
		} catch(Throwable ex) {
			PluginLogManager.getLogger(View.class).error(ex.getMessage(), ex);
		}
	}

	private FundMainPage mainPage;

	/*
	 * The content provider class is responsible for
	 * providing objects to the view. It ignores the
	 * input of the view and always shows the same content.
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
			return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
		}
	}

	/**
	 * This is a callback that will allow us
	 * to create the fund main page and initialize it.
	 */
	public void createPartControl(Composite parent) {
		HashMap cats = new HashMap();

		GvCategory cat = null;

		try {
			cat = dao.findCategory(GVSchedulerConstant.CATEGORY_FI_ASSET_MANAGER);

			cats.put(cat.getDescription(), cat.getGvCategories());

			mainPage = new FundMainPage(parent, 0,
					  						cats,
											GVSchedulerConstant.DEFAULT_FI_EXCHANGE,
									          cat,
									          new FIFundDownloadJob(),
									          LicenseAction.LICENSE_FILENAME,
									          LicenseAction.KEY,
											  FundMainPage.SCHEDULE_DAILY);
		} catch (Throwable ex) {
			SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
					ResourceBundleUtil.getResourceString(resourceBundle, "error.startup"), ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Passing the focus request to the fund main page.
	 */
	public void setFocus() {
		if(mainPage != null) {
			mainPage.setFocus();
		}
	}
}
