/*
 * An SWT panel that shows a paged table of records from an IPaginableManagerModel, with a bar of
 * buttons that act on the rows checked in that table. The constructor registers the page as a list
 * data listener on the model and then builds the table and the button bar, so table, model,
 * licenseFile and key are all set before any button handler can run. Add and update hand off to
 * the model's new and edit actions. Delete removes the checked rows through the ORM session in one
 * transaction, while group and export open dialogs on the checked rows or on the whole paginator.
 * When the model reports an added interval, intervalAdded saves the new element in its own
 * transaction, and rollback undoes any transaction a failure left open.
 */
package com.dorvira.common.ui.binding;

import com.dorvira.common.license.ProductKey;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.orm.exceptions.InfrastructureException;
import com.dorvira.common.orm.util.HibernateUtil;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.binding.model.IPaginableManagerModel;
import com.dorvira.common.ui.export.ExportQuoteDialog;
import com.dorvira.common.ui.group.GroupDialog;
import com.dorvira.common.ui.paging.PaginableTable;
import com.dorvira.common.ui.support.LicenseCheckJob;
import com.dorvira.common.ui.support.LicensingHandler;
import com.dorvira.common.ui.support.MaintenanceDialog;
import com.dorvira.common.ui.util.DialogUtil;

import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.StaleObjectStateException;

public class DataManagementPage extends Composite
	implements ListDataListener {

	/**
	 * Shared by every instance and loaded once when the class initializes; it supplies all button
	 * labels, tooltips and error texts by key, and a missing bundle makes class initialization
	 * fail with MissingResourceException.
	 */
	private static ResourceBundle resourceBundle = 
		ResourceBundle.getBundle("GVCommonUIExt");	

	/**
	 * Created by createTable during construction; setQuery, refresh and the button handlers all go
	 * through it.
	 */
	private PaginableTable table = null;
	
	private IPaginableManagerModel model = null;
	
	private ProductKey key = null;
	
	private HashMap cats = null;
	
	/**
	 * The export buttons run a license check only when both licenseFile and key are non-null; with
	 * either one null, export proceeds without a check.
	 */
	private String licenseFile = null;
	
	public DataManagementPage(Composite parent, int style, 
			IPaginableManagerModel model, String licenseFile, ProductKey key) throws Exception {
		super(parent, style);
		this.model = model;
		this.licenseFile = licenseFile;
		this.key = key;
		
		// Registered before the child controls exist; this is harmless because intervalAdded reads
		// only the model, not the table.
		model.addListDataListener(this);
		
        GridLayout layout = new GridLayout(1, false);
        setLayout(layout);
        // The parent is expected to use a GridLayout, since only that layout reads GridData.
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
		addChildControls(this, model);
	}

	private void addChildControls(final Composite parent, 
			final IPaginableManagerModel model) throws Exception {
		
        // The table is created first so it sits above the button bar in this one-column grid and
        // takes all spare space through FILL_BOTH.
        createTable(parent, model);
        createNavigator(parent, model);
	}

	private void createTable(Composite parent,
			final IPaginableManagerModel model) throws Exception {
		table = new PaginableTable(parent, SWT.NONE, model);
		GridData tableLayoutData = new GridData(GridData.FILL_BOTH);
		table.setLayoutData(tableLayoutData);
	}

	private void createNavigator(final Composite parent,
			final IPaginableManagerModel paginableModel) throws Exception {
		final Composite parentComposite = parent;
		final IPaginableManagerModel model = paginableModel;
		
      	// create the navigator panel to hold the "add", "update", "delete",
        // "group", export and maintenance buttons
        Composite buttonCompo = new Composite(parent, SWT.NULL);
        // Three equal columns: editing buttons on the left, export buttons in the centre, and
        // maintenance on the right.
        buttonCompo.setLayout(new GridLayout(3, true));
        buttonCompo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        
        // add all CRUDG buttons within this panel
        Composite leftCompo = new Composite(buttonCompo, SWT.NULL);
        RowLayout rowLayout = new RowLayout();
        // The same RowLayout object is reused for the centre composite, so both button groups get
        // 15 pixels between buttons.
        rowLayout.spacing = 15;
        leftCompo.setLayout(rowLayout);
        leftCompo.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false, 1, 1));
        
        // create the button used to add a new element
        Button addButton = new Button(leftCompo, SWT.NONE);
        addButton.setText(
        		ResourceBundleUtil.getResourceString(resourceBundle, "addButton.text"));
        addButton.setToolTipText(ResourceBundleUtil.getResourceString(resourceBundle, "addButton.tooltip"));
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Adding goes entirely through the model's new action, which receives a null
				// event; if the model then fires an interval-added event, intervalAdded persists
				// the element.
				model.getNewAction().actionPerformed(null);
			}
		});
		
		// create the button used to update the selected row(s)
		Button updateButton = new Button(leftCompo, SWT.NONE);
        updateButton.setText(
        		ResourceBundleUtil.getResourceString(resourceBundle, "updateButton.text"));
        updateButton.setToolTipText(
        		ResourceBundleUtil.getResourceString(resourceBundle, "updateButton.tooltip"));
		updateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Works on the checked rows, not on the highlighted table selection; null and an
				// empty array are both treated as nothing chosen.
				Object[] selectedObjects = 
						table.getCheckedElements();
				if (selectedObjects == null || selectedObjects.length <= 0) {
					DialogUtil.openError("GVCommonUIExt", 
							ResourceBundleUtil.getResourceString(resourceBundle, 
							"error.InvalidOperation"), 
							ResourceBundleUtil.getResourceString(resourceBundle, 
							"reason.NoTableRowSelected"));
					return;
				}
										
				// Each checked row becomes the model's selection before the edit action runs, so
				// the action handles one element per pass; three checked rows give three edit
				// invocations, in the order getCheckedElements returns them.
				for(int i=0; i<selectedObjects.length; i++) {
					PluginLogManager.getLogger(DataManagementPage.class).info(
							new StringBuffer("Selected row = ").append(selectedObjects[i]).toString());
			       	model.getSelectionInList().setSelection(selectedObjects[i]);
					model.getEditAction().actionPerformed(null);			
					
					// remove from selection list
					table.setChecked(selectedObjects[i], false);
				}
			}
		});
		
		// create the button used to delete selected row(s)
		Button deleteButton = new Button(leftCompo, SWT.NONE);
        deleteButton.setText(
        		ResourceBundleUtil.getResourceString(resourceBundle, "deleteButton.text"));
        deleteButton.setToolTipText(
        		ResourceBundleUtil.getResourceString(resourceBundle, "deleteButton.tooltip"));
		deleteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Object[] selectedObjects = 
						table.getCheckedElements();
				if (selectedObjects == null || selectedObjects.length <= 0) {
					DialogUtil.openError("GVCommonUIExt", 
							ResourceBundleUtil.getResourceString(resourceBundle, 
							"error.InvalidOperation"), 
							ResourceBundleUtil.getResourceString(resourceBundle, 
							"reason.NoTableRowSelected"));
					return;
				}
				// If the user declines, no deletion happens; each checked row is still made the
				// model selection in turn and unchecked, which leaves the last one selected.
				if (!DialogUtil.openConfirm(
						ResourceBundleUtil.getResourceString(resourceBundle, "confirmation.deletion"))) {
					// remove these from selection list
					for(int i=0; i<selectedObjects.length; i++) {
						model.getSelectionInList().setSelection(selectedObjects[i]);
						table.setChecked(selectedObjects[i], false);
					}
					return;
				}
				
				// All deletions share one transaction, so the commit covers every checked row, and
				// any failure leads to rollback of the open transaction.
				try {
					ORMUtil.beginTransaction();
					
					for(int i=0; i<selectedObjects.length; i++) {
						PluginLogManager.getLogger(DataManagementPage.class).info(
								new StringBuffer("Selected row = ").append(selectedObjects[i]).toString());
						// The selection is set before the session delete and the delete action, so
						// the model's delete action acts on the same element that was just removed
						// from the session.
						model.getSelectionInList().setSelection(selectedObjects[i]);
						ORMUtil.getSession().delete(selectedObjects[i]);
						model.getDeleteAction().actionPerformed(null);
					}
					ORMUtil.commitTransaction();
				} catch (Throwable t) {
					rollback();
					SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(), 
							ResourceBundleUtil.getResourceString(resourceBundle,
							"error.unknown"), t.getMessage(), t);
				} finally {
					// Runs after both commit and failure; clear detaches every entity held by the
					// Hibernate session so later reads load fresh state, and any error raised here
					// is discarded.
					try {
						HibernateUtil.getSession().flush();
						HibernateUtil.getSession().clear();	
					} catch (Throwable t) {
						
					}
				}
			}
		});
		
		// create the button used to group selected row(s)
		Button groupButton = new Button(leftCompo, SWT.NONE);
        groupButton.setText(
        		ResourceBundleUtil.getResourceString(resourceBundle, "groupButton.text"));
        groupButton.setToolTipText(
        		ResourceBundleUtil.getResourceString(resourceBundle, "groupButton.tooltip"));
		groupButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Object[] selectedObjects = 
						table.getCheckedElements();
				if (selectedObjects == null || selectedObjects.length <= 0) {
					DialogUtil.openError("GVCommonUIExt", 
							ResourceBundleUtil.getResourceString(resourceBundle, 
							"error.InvalidOperation"), 
							ResourceBundleUtil.getResourceString(resourceBundle, 
							"reason.NoTableRowSelected"));
					return;
				}
										
		       	// The dialog receives all checked rows at once, unlike update, which handles them
		       	// one by one.
		       	GroupDialog dialog = new GroupDialog(Display.getCurrent().getActiveShell(), 
		       			selectedObjects);
		       	dialog.open();
		       	
		       	// Rows are unchecked after the dialog returns, whatever the user did in it.
		       	for(int i=0; i<selectedObjects.length; i++) {
					PluginLogManager.getLogger(DataManagementPage.class).info(
							new StringBuffer("Selected row = ").append(selectedObjects[i]).toString());
					
					// remove from selection list
					table.setChecked(selectedObjects[i], false);
				}
			}
		});

        // create the composite to hold the 'export' buttons, centered
        Composite centerCompo = new Composite(buttonCompo, SWT.NULL);
        centerCompo.setLayout(rowLayout);
        centerCompo.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, false, 1, 1));

        // create the button used to export the selected row
        Button exportButton = new Button(centerCompo, SWT.NONE);
        exportButton.setText(
        		ResourceBundleUtil.getResourceString(resourceBundle, "exportButton.text"));
        exportButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// is this feature licensed?
				if (licenseFile != null && key != null) {
					LicensingHandler handler = new LicensingHandler(licenseFile, key);
					Display.getDefault().syncExec(handler);
					// The result is logged under the LicenseCheckJob logger, not this class's
					// logger.
					PluginLogManager.getLogger(LicenseCheckJob.class).info(
							new StringBuffer("** licensed = ").append(handler.isLicensed()).toString());
					if (!handler.isLicensed()) {
						return;
					}
				}
				Object[] selectedObjects = 
					table.getCheckedElements();
				if (selectedObjects == null || selectedObjects.length <= 0) {
					DialogUtil.openError("GVCommonUIExt", 
							ResourceBundleUtil.getResourceString(resourceBundle, 
							"error.InvalidOperation"), 
							ResourceBundleUtil.getResourceString(resourceBundle, 
							"reason.NoTableRowSelected"));
					return;
				}
				
				// The shell's bounds are saved before the dialog opens and restored after it
				// returns, so the main window ends with the size and position it had before the
				// export.
				Rectangle originalSize = null;
				if (parentComposite.getShell() != null) {
					originalSize = parentComposite.getShell().getBounds();
				}
		       	try {
			       	ExportQuoteDialog dialog = new ExportQuoteDialog(Display.getCurrent().getActiveShell(), 
			       			selectedObjects);
			       	dialog.open();	
		       	} catch (Throwable t) {
		       		PluginLogManager.getLogger(DataManagementPage.class).error(t.getMessage(), t);
		       	}
				if (originalSize != null) {
					parentComposite.getShell().setBounds(originalSize);	
				}
			}
		});
        exportButton.setToolTipText(ResourceBundleUtil.getResourceString(
        		resourceBundle, "exportButton.tooltip"));
		
        // create the button used to export all records
        Button exportAllButton = new Button(centerCompo, SWT.NONE);
        exportAllButton.setText(
        		ResourceBundleUtil.getResourceString(resourceBundle, "exportAllButton.text"));
        exportAllButton.setToolTipText(ResourceBundleUtil.getResourceString(
        		resourceBundle, "exportAllButton.tooltip"));
		exportAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// is this feature licensed?
				if (licenseFile != null && key != null) {
					LicensingHandler handler = new LicensingHandler(licenseFile, key);
					Display.getDefault().syncExec(handler);
					PluginLogManager.getLogger(LicenseCheckJob.class).info(
							new StringBuffer("** licensed = ").append(handler.isLicensed()).toString());
					if (!handler.isLicensed()) {
						return;
					}
				}
				
				// A null paginator, a null list and an empty list all count as no records
				// retrieved and produce the same error.
				if (model.getPaginator() == null 
						|| model.getPaginator().getList() == null 
						|| model.getPaginator().getList().size() <= 0) {
					DialogUtil.openError("GVCommonUIExt", 
							ResourceBundleUtil.getResourceString(resourceBundle, 
							"error.InvalidOperation"), 
							ResourceBundleUtil.getResourceString(resourceBundle, 
							"reason.NoRecordRetrieved"));
					return;
				}
				
				Rectangle originalSize = parentComposite.getShell().getBounds();
				
		       	// The whole paginator is passed instead of checked rows, so the export covers
		       	// every record it holds rather than only the visible selection.
		       	ExportQuoteDialog dialog = new ExportQuoteDialog(Display.getCurrent().getActiveShell(), 
		       			model.getPaginator());
		       	dialog.open();
		       	parentComposite.getShell().setBounds(originalSize);
			}
		});
        
		// create the composite to hold the maintenance button, right aligned
		Composite rightCompo = new Composite(buttonCompo, SWT.NULL);
        rightCompo.setLayout(new FillLayout());
        rightCompo.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 1, 1));
        
        // create the maintenance button
		Button maintenanceButton = new Button(rightCompo, SWT.NONE);
		maintenanceButton.setText(
        		ResourceBundleUtil.getResourceString(resourceBundle, "maintenanceButton.text"));
		maintenanceButton.setToolTipText(ResourceBundleUtil.getResourceString(
				resourceBundle, "maintenanceButton.tooltip"));
		maintenanceButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The same save-and-restore of shell bounds as the export buttons keeps the
				// maintenance dialog from leaving the window resized.
				Rectangle originalSize = parentComposite.getShell().getBounds();
				
		       	MaintenanceDialog page = new MaintenanceDialog(Display.getCurrent().getActiveShell(), 
		       			null);
		       	page.open();
		       	
	       		parentComposite.getShell().setBounds(originalSize);
			}
		});
	}
	
	/**
	 * Only the element at the event's first index is saved; for example, index0 = 4 looks up
	 * element 4 of the model's selection-in-list and passes it to saveOrUpdate.
	 */
	public void intervalAdded(ListDataEvent e) {
        try {
        	ORMUtil.beginTransaction();
			ORMUtil.getSession().saveOrUpdate(
					model.getSelectionInList().getElementAt(e.getIndex0()));
			ORMUtil.commitTransaction();
		} catch (Throwable t) {
			rollback();
			// An InfrastructureException, or a stale-state or non-unique-object failure thrown
			// directly or as the immediate cause, is shown as a duplicated-quote message naming
			// the element by toString; any other failure goes to the reportable-error path.
			if (t instanceof InfrastructureException
					|| t instanceof StaleObjectStateException
					|| t instanceof NonUniqueObjectException 
					|| t.getCause() instanceof StaleObjectStateException
					|| t.getCause() instanceof NonUniqueObjectException) {
				String[] args = new String[] {
						model.getSelectionInList().getElementAt(e.getIndex0()).toString()
				};
				DialogUtil.init(Display.getDefault().getActiveShell());
				DialogUtil.openError("GVCommonUIExt", 
						ResourceBundleUtil.getResourceString(resourceBundle, 
						"reason.duplicatedQuote", args), t.getMessage());
				return;
			}  
			SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(), 
					ResourceBundleUtil.getResourceString(resourceBundle,
					"error.save"), t.getMessage(), t);
		} 
    }

	/** Rolls back the thread's transaction if a failure left it open. */
	private void rollback() {
		// The isActive check skips rollback when no transaction is open; a failure during rollback
		// is logged, so the caller still reports the original error.
		try {
			if (ORMUtil.getSession().getTransaction().isActive()) {
				ORMUtil.getSession().getTransaction().rollback();
			}
		} catch (Throwable rt) {
			PluginLogManager.getLogger(DataManagementPage.class).error(rt.getMessage(), rt);
		}
	}

	/**
	 * Removals and content changes do nothing here; rows are deleted from the database only by the
	 * delete button.
	 */
	public void intervalRemoved(ListDataEvent e) {
		
	}

	public void contentsChanged(ListDataEvent e) {
		
	}

	/**
	 * Forwards the query to the table, which exists once the constructor has returned.
	 */
	public void setQuery(Query q) {
		table.setQuery(q);
	}
	
	/**
	 * Reloads the table's rows; any exception from the table is passed on to the caller.
	 */
	public void refresh() throws Exception {
		table.refresh();
	}	
}
