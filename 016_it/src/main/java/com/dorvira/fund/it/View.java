/*
 * Builds the view that shows the download page for investment funds. A static CategoryDAO looks up
 * the asset-manager category, and its description and child categories are handed, with the
 * default exchange, a download job and license data, to a FundMainPage that fills the parent.
 * Lookup or construction errors are reported to the user and rethrown unchecked, so the part fails
 * to open. Focus requests go to the page once it exists.
 */
package com.dorvira.fund.it;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.fund.FundMainPage;
import com.dorvira.fund.it.action.LicenseAction;
import com.dorvira.fund.it.download.ITFundDownloadJob;

import java.util.HashMap;
import java.util.Map;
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
 * This class shows the download interface to the user.
 */
public class View extends ViewPart {

	public static final String ID = "GVITFundExt.view"; //$NON-NLS-1$

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVITFundConstant.ID);

	private TableViewer viewer;

	/**
	 * Created once per class load; if construction throws, the error is logged and the field stays
	 * null.
	 */
	private static CategoryDAO dao = null;


	static {
		try {
			dao = new CategoryDAO();
		} catch (Throwable e) {
			PluginLogManager.getLogger(View.class).error(e.getMessage(), e);	//GVEXC_IGNORE
		}
	}
	
	private FundMainPage mainPage;
	
	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		public void dispose() {
		}
		public Object[] getElements(Object parent) {
			return new String[] {"One","Two","Three"};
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
	 * The constructor.
	 */
	public View() {
	}

	/**
	 * Creates the fund main page inside the given parent.
	 */
	public void createPartControl(Composite parent) {
		// The map has one entry, keyed by the category description, whose value is that category's
		// children. These are the groups the main page offers, scheduled daily.
		HashMap cats = new HashMap();
		GvCategory cat = null;
		try {
			cat = dao
					.findCategory(GVSchedulerConstant.CATEGORY_IT_ASSET_MANAGER);
			cats.put(cat.getDescription(), cat.getGvCategories());

			mainPage = new FundMainPage(parent, SWT.NONE, cats,
					GVSchedulerConstant.DEFAULT_IT_EXCHANGE,
					cat,
					new ITFundDownloadJob(),
					LicenseAction.LICENSE_FILENAME,
					LicenseAction.KEY,
					FundMainPage.SCHEDULE_DAILY);
		} catch (Throwable ex) {
			SupportUtil
			.handleReportableError(
					Display.getDefault()
							.getActiveShell(),
					ResourceBundleUtil
							.getResourceString(
									resourceBundle,
									"error.startup"), //$NON-NLS-1$
					ex.getMessage(), ex);
			// The error is rethrown after being reported, so the workbench sees the failed part
			// instead of an empty view.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Passing the focus request to the main page.
	 */
	public void setFocus() {
		// mainPage stays null when createPartControl failed, hence the check.
		if (mainPage != null)
			mainPage.setFocus();
	}
}
