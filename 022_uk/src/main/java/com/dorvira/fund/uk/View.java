package com.dorvira.fund.uk;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.fund.FundMainPage;
import com.dorvira.fund.uk.action.LicenseAction;
import com.dorvira.fund.uk.download.UKFundDownloadJob;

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

public class View extends ViewPart {

	public static final String ID = "GVUKFundExt.view";

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVUKFundConstant.ID);

	private static CategoryDAO dao = null;

	private TableViewer viewer;
	private FundMainPage mainPage;

	/*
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
			return new String[]{"One", "Two", "Three"};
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
			return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_ELEMENTS");
		}
	}

	static {
		try {
			dao = new CategoryDAO();
		} catch (Throwable e) {
			PluginLogManager.getLogger(View.class).error(e.getMessage(), e);
		}
	}

	/**
	 * Creates the fund main page for the UK asset manager category.
	 */
	public void createPartControl(Composite parent) {
		HashMap cats = new HashMap();
		GvCategory cat = null;
		try {
			cat = dao.findCategory(GVSchedulerConstant.CATEGORY_UK_ASSET_MANAGER);
			cats.put(cat.getDescription(), cat.getGvCategories());

			new FundMainPage(parent, SWT.NONE, cats, GVSchedulerConstant.DEFAULT_UK_EXCHANGE, cat,
					new UKFundDownloadJob(), LicenseAction.LICENSE_FILENAME, LicenseAction.KEY,
					FundMainPage.SCHEDULE_DAILY);
		} catch (Throwable ex) {
			SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
					ResourceBundleUtil.getResourceString(resourceBundle, "error.startup"), ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
	}

	public void setFocus() {
		if (mainPage != null) {
			mainPage.setFocus();
		}
	}

}
