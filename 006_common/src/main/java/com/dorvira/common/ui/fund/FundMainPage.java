/*
 * Builds an SWT composite with two tabs: a data tab holding a FundQuoteManagementPage fed with the
 * category map, exchange and manager category, and a download tab holding a DownloadManagementPage
 * fed with the job and schedule mode. The constructor stores all arguments before creating the
 * tabs, because the child pages and the tab listener read those fields. When a tab whose control
 * is the quote page is selected and the job is a DefaultDownloadJob that is running, the manager
 * category is reloaded from the database and pushed into the data page before it refreshes.
 */
package com.dorvira.common.ui.fund;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.download.DefaultDownloadJob;
import com.dorvira.common.license.ProductKey;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvExchange;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.download.DownloadManagementPage;

import java.util.HashMap;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class FundMainPage extends Composite {
	
	/** Resource bundle for this plugin */
	protected static ResourceBundle resourceBundle = ResourceBundle.getBundle("GVCommonUIExt");
	
	/** Values of schedule mode */
	public static int SCHEDULE_DAILY = DownloadManagementPage.SCHEDULE_DAILY;
	/**
	 * The short constructor uses SCHEDULE_NOT_DAILY as its mode.
	 */
	public static int SCHEDULE_NOT_DAILY = DownloadManagementPage.SCHEDULE_NOT_DAILY;
	
	private TabFolder tabFolder = null;
	private TabItem dataTab = null;
	private TabItem downloadTab = null;
	/**
	 * Shared with the data page; the tab listener replaces the entry keyed by the manager
	 * category's description with its child categories.
	 */
	private HashMap cats = null;
	private GvExchange exchange = null;
	private GvCategory managerCat = null;
	private FundQuoteManagementPage dataPage = null;
	/**
	 * Typed as Object; only a DefaultDownloadJob triggers the reload on tab selection, but any
	 * value is handed to the download page.
	 */
	private Object job = null;
	private String licenseFile = null;
	private ProductKey key = null;
	/**
	 * The constructor always overwrites the -1 default.
	 */
	private int mode = -1;
	
	public FundMainPage(Composite parent, int style, HashMap cats, GvExchange exchange, GvCategory managerCat, Object job, String licenseFile, ProductKey key) throws Exception {
		this(parent, style, cats, exchange, managerCat, job, licenseFile, key, SCHEDULE_NOT_DAILY);
	}
	
	public FundMainPage(Composite parent, int style, HashMap cats, GvExchange exchange, GvCategory managerCat, Object job, String licenseFile, ProductKey key, int mode) throws Exception {
		super(parent, style);
		this.mode = mode;
		this.cats = cats;
		this.exchange = exchange;
		this.managerCat = managerCat;
		this.job = job;
		this.licenseFile = licenseFile;
		// Fields are assigned before addChildControls because the pages built there take these
		// values.
		this.key = key;
		
		GridLayout layout = new GridLayout(1, false);
		this.setLayout(layout);
		
		this.addChildControls(this);
	}
	
	private void addChildControls(Composite parent) throws Exception {
		tabFolder = new TabFolder(parent, SWT.TOP);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		tabFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// The selected item is a TabItem, and only the data tab's control is a
				// FundQuoteManagementPage, so selecting the download tab does nothing here.
				final Control c = ((TabItem)event.item).getControl();
				if (c != null && c instanceof FundQuoteManagementPage && job != null && (job instanceof DefaultDownloadJob)) {
					DefaultDownloadJob job = (DefaultDownloadJob)FundMainPage.this.job;
					
					// reload the manager category while a download job is running
					if (DefaultDownloadJob.isRun()) {
						try {
							CategoryDAO dao = new CategoryDAO();
							// Detaches the current instance from the Hibernate session before the
							// lookup, and the result replaces the field, so later selections
							// reload from the newest instance.
							ORMUtil.getSession().evict(managerCat);
							managerCat = dao.findCategory(managerCat);
							cats.put(managerCat.getDescription(), managerCat.getGvCategories());
							dataPage.setManagerCategory(managerCat);
							dataPage.setLists(cats);
							// The page gets the new category and lists first so that refresh draws
							// from them.
							dataPage.refresh();
						} catch(Throwable t) {
							// Errors are shown to the user rather than rethrown, since nothing
							// above a selection listener would handle them.
							SupportUtil.handleReportableError(Display.getDefault().getActiveShell(), ResourceBundleUtil.getResourceString(resourceBundle, "error.unknown"), t.getMessage(), t);
						}
					}
				}
			}
		});
		
		dataTab = new TabItem(tabFolder, SWT.NONE);
		dataTab.setText(ResourceBundleUtil.getResourceString(resourceBundle, "FundMainPage.dataTab.text"));
		// dataPage is assigned here, after the listener is registered but before any tab can be
		// selected, so the listener never sees it as null.
		dataPage = new FundQuoteManagementPage(tabFolder, SWT.NONE, cats, licenseFile, key);
		dataPage.setExchange(exchange);
		dataPage.setManagerCategory(managerCat);
		dataTab.setControl(dataPage);
		
		downloadTab = new TabItem(tabFolder, SWT.NONE);
		downloadTab.setText(ResourceBundleUtil.getResourceString(resourceBundle, "FundMainPage.downloadTab.text"));
		// The download page gets the raw job object and the mode chosen by the constructor.
		DownloadManagementPage downloadPage = new DownloadManagementPage(tabFolder, SWT.NONE, job, this.mode);
		downloadTab.setControl(downloadPage);
	}

}
