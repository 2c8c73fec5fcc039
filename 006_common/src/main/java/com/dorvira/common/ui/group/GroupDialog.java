/*
 * Shows the stored symbol groups in a combo box and a paged table of symbols, so the user can add
 * checked symbols to a new or existing group, remove checked symbols from a group, or delete a
 * whole group. The quotes given to the constructor become symbols and search criteria in
 * createContents. The DAO query built from them feeds a paginator, its manager model and the
 * table. Groups are loaded from the shared GroupStore into a Properties array that stays
 * index-aligned with the combo items. Choosing an item runs initControls, which re-queries the
 * table. Each save converts the group back to Properties and writes it through the store.
 */
package com.dorvira.common.ui.group;

import com.dorvira.common.dao.QuoteDAO;
import com.dorvira.common.dao.SymbolDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.binding.model.SymbolManager;
import com.dorvira.common.ui.binding.model.SymbolManagerModel;
import com.dorvira.common.ui.paging.HibernatePaginator;
import com.dorvira.common.ui.paging.IPaginator;
import com.dorvira.common.ui.paging.PaginableTable;
import com.dorvira.common.ui.util.DialogUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.hibernate.Query;

/** This class is responsible for displaying the group dialog. 
 *  This dialog lets users create groups of symbols or 
 *  edit an existing group by selecting it. 
 */
public class GroupDialog extends Dialog {	
	
	/**
	 * Static so that the static initGroupCombo can read it as well; every label, tooltip and
	 * message text is looked up here.
	 */
	private static ResourceBundle resourceBundle = 
		ResourceBundle.getBundle("GVCommonUIExt");
	// hibernate criteria
	private HashMap criteria = new HashMap();
	
	// symbol DAO object
	private SymbolDAO dao;
	
	// home directory where all the groups are located
	private String directory;
	
	// group properties
	private Properties[] props;
	
	// current group properties
	private Properties currentProp;
	
	// controls
	private Button deleteGroupButton;
	/**
	 * Item i of this combo belongs to props[i]; every handler reads props[getSelectionIndex()], so
	 * any add or remove must change the combo and the array together.
	 */
	private Combo groupsCombo;
	/**
	 * Starts disabled and is enabled only by initControls once a group has been loaded.
	 */
	private Button deleteButton;
	
	// contains all the symbol (quotes) currently selected through table
	// checking boxes
	private Object[] addQuotes;
	/**
	 * Holds the symbols of the constructor's quotes in the same order; it is set to null after a
	 * successful add or delete, so later group loads stop merging these symbols into the query.
	 */
	private GvSymbol[] addSymbols;
	
	// hibernate query paginator
	private IPaginator paginator;		
	/**
	 * Static so that initGroupCombo can load groups without a dialog instance.
	 */
	private static GroupStore store = GroupStore.getInstance();
	private PaginableTable table;
	/**
	 * The table reads its rows through the model, the model through this manager, and the manager
	 * through a HibernatePaginator over the search query.
	 */
	private SymbolManager symbolManager;
	private SymbolManagerModel symbolManagerModel;	
	
	/** Creates the group dialog.
	 * 
	 * @param parentShell	the parent shell
	 * @param quotes		the quotes whose symbols are proposed for the group
	 */
	public GroupDialog(Shell parentShell, Object[] quotes) {
		super(parentShell);
		// The quotes are only cast to GvQuote later, in createContents, so an element of another
		// type fails there rather than here.
		addQuotes = quotes;
					
	}
	
	/** Sets the home directory containing
	 *  all the groups.
	 * 
	 * @param dir		the home directory
	 */
	public void setDirectory(String dir) {
		directory = dir;
	}
	
	/**
	 * The top area, the table and the buttons are built before initGroupCombo fills props, which
	 * the button handlers read when clicked. The job that checks the quote symbols is scheduled
	 * last.
	 */
	protected Control createContents(Composite parent) {
		getShell().setText(
				ResourceBundleUtil.getResourceString(
						resourceBundle, "GroupDialog.title"));
		
		Composite compo = new Composite(parent, SWT.NONE);		
		compo.setLayoutData(new GridData(GridData.FILL_BOTH));
		compo.setLayout(new GridLayout(1, true));
				
		// Top composite (group list)
		Composite topCompo = new Composite(compo, SWT.NONE);
		GridLayout topLayout = new GridLayout(2, true);
		topLayout.horizontalSpacing = 10;		
		topCompo.setLayout(topLayout);
		topCompo.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label helpLabel = new Label(topCompo, SWT.WRAP);
		helpLabel.setText(
				ResourceBundleUtil.getResourceString(
						resourceBundle, "GroupDialog.help"));
		helpLabel.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER, true, true, 2, 1));		
		
		Label separator1 = new Label(topCompo, SWT.SEPARATOR|SWT.HORIZONTAL);
		separator1.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, true, 2, 1));
		
		Label groupsLabel = new Label(topCompo, SWT.NONE);
		// The leading newline puts a blank line above the label text.
		groupsLabel.setText("\n" + ResourceBundleUtil.getResourceString(resourceBundle, "GroupDialog.existingGroups.label"));
		groupsLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, true, 2, 1));
		
		// An SWT.NONE combo is editable, so text typed here with no item selected becomes the name
		// of a new group in the add handler.
		groupsCombo = new Combo(topCompo, SWT.NONE);
		groupsCombo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, true, 1, 1));
		groupsCombo.addSelectionListener(new SelectionAdapter() {			
			public void widgetSelected(SelectionEvent e) {
				// Choosing an existing group loads its symbols into the table.
				initControls();
			}
		});
		
		Composite topButtonCompo = new Composite(topCompo, SWT.NONE);
		RowLayout rowLayout = new RowLayout();
		rowLayout.spacing = 10;
		topButtonCompo.setLayout(rowLayout);
		topButtonCompo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, true, 1, 1));
			
		deleteGroupButton = new Button(topButtonCompo, SWT.NONE);
		deleteGroupButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "GroupDialog.deleteGroupButton.text"));
		deleteGroupButton.setToolTipText(ResourceBundleUtil.getResourceString(resourceBundle, "GroupDialog.deleteGroupButton.tooltip"));
		deleteGroupButton.setEnabled(false);
		deleteGroupButton.addSelectionListener(new SelectionAdapter() {						
			public void widgetSelected(SelectionEvent e) {
				// With no group selected, the error message is formatted with an empty name
				// argument.
				if (groupsCombo.getSelectionIndex() < 0) {
					String args[] = {""};
					DialogUtil.openError(
							"GVCommonUIExt",
							ResourceBundleUtil.getResourceString(resourceBundle, 
									"GroupDialog.error.deletingGroup",
									args),
							ResourceBundleUtil.getResourceString(resourceBundle,
									"GroupDialog.reason.noSelectedGroup"));
					groupsCombo.setFocus();
					return;
				}

				if (!DialogUtil.openConfirm(
						ResourceBundleUtil.getResourceString(resourceBundle, 
								"confirmation.deletion")))
					return;
				else {
					Properties prop = null;
					try {
						// The combo index selects the matching Properties entry.
						prop = props[groupsCombo.getSelectionIndex()];
						Group group = GroupUtil.convert(prop);
						// The group is deleted from the store first; if that throws, the array and
						// the combo are left unchanged.
						store.delete(group);
						
						// Copies every entry except the selected one; for example, length 3 with
						// index 1 selected gives {props[0], props[2]}.
						Properties[] newProps = new Properties[props.length - 1];
						int counter = 0;
						for (int i = 0; i < props.length; i++) {
							if (i != groupsCombo.getSelectionIndex()) {
								newProps[counter] = props[i];
								counter++;
							}
						}
						props = null;
						props = newProps;
						
						// The selection index is still valid here because the combo item is
						// removed only after the array has been rebuilt.
						groupsCombo.remove(groupsCombo.getSelectionIndex());
					} catch (Throwable t){
						String args[] = {prop.getProperty(GroupUtil.NAME_PROP_NAME)};
						SupportUtil.handleReportableError(
								Display.getCurrent().getActiveShell(), 
								ResourceBundleUtil.getResourceString(resourceBundle, "GroupDialog.error.deletingGroup", args), 
								t.getMessage(), t);
					} finally {						
						// The finally block always clears the combo text, the selection and the
						// table rows, even when the deletion failed.
						clearControls();
						deleteGroupButton.setEnabled(false);
					}
				}
			}
		});
		
		// Middle composite (table and corresponding buttons)
		Composite midCompo = new Composite(compo, SWT.NONE);
		midCompo.setLayout(new GridLayout(3, true));
		midCompo.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The query stays null when no quotes were passed.
		Query query = null;
		try {
			if (addQuotes != null && addQuotes.length > 0) {
				if (dao == null)
					dao = new SymbolDAO();
				
				addSymbols = new GvSymbol[addQuotes.length];
				criteria.clear();
				for (int i = 0; i < addQuotes.length; i++) {
					addSymbols[i] = ((GvQuote)addQuotes[i]).getId().getGvSymbol();
					// The keys are numbered from 1 upward; for example, two quotes give the
					// CRITERION_NAME_SYMBOL prefix followed by ".1" and ".2", each mapped to one
					// symbol string.
					criteria.put(QuoteDAO.CRITERION_NAME_SYMBOL + "." + (i+1), addSymbols[i].getSymbol());
				}
				
				query = dao.search(criteria);
			}
			// With no quotes, the paginator is built over the null query.
			symbolManager = new SymbolManager(new HibernatePaginator(query, 0, 10));
			symbolManagerModel = new SymbolManagerModel(symbolManager);
			table = new PaginableTable(midCompo, SWT.NONE, symbolManagerModel);
			GridData tableData = new GridData(GridData.FILL, GridData.FILL,
					true, true, 3, 2);
			tableData.minimumHeight = 300;
			table.setLayoutData(tableData);
		} catch (Throwable t) {
			SupportUtil.handleReportableError(
					Display.getCurrent().getActiveShell(),
					ResourceBundleUtil.getResourceString(
							resourceBundle, "error.unknown"),
					t.getMessage(), t);
			// The error is reported and then rethrown, so the dialog fails to open instead of
			// running without a table.
			throw new RuntimeException(t);
		}
		
		// Buttons (bottom)
		Composite midButtonsCompo = new Composite(midCompo, SWT.NONE);
		FillLayout midButtonsLayout = new FillLayout();
		midButtonsLayout.spacing = 10;
		midButtonsCompo.setLayout(midButtonsLayout);
		// Right-aligned, spanning two of the three columns of the middle grid.
		midButtonsCompo.setLayoutData(new GridData(SWT.RIGHT, GridData.CENTER, false, false, 2, 1));
		Button addButton = new Button(midButtonsCompo, SWT.NONE);
		addButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "GroupDialog.addButton.text"));
		addButton.setToolTipText(ResourceBundleUtil.getResourceString(resourceBundle, "GroupDialog.addButton.tooltip"));
		deleteButton = new Button(midButtonsCompo, SWT.NONE);
		deleteButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "GroupDialog.deleteButton.text"));
		deleteButton.setToolTipText(ResourceBundleUtil.getResourceString(resourceBundle, "GroupDialog.deleteButton.tooltip"));
		deleteButton.setEnabled(false);
		Button cancelButton = new Button(midButtonsCompo, SWT.NONE);
		cancelButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "cancelButton.text"));
		cancelButton.addSelectionListener(new SelectionAdapter() {			
			public void widgetSelected(SelectionEvent e) {
				// Closes without any further saving; groups that were already stored by add or
				// delete stay stored.
				close();
			}
		});
		
		// Run after the table exists; the handlers below rely on props being filled.
		props = initGroupCombo(groupsCombo);
		
		// adds the checked symbols to the selected group or to a new group
		addButton.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				Object[] selectedObjects = table.getCheckedElements();
				if (selectedObjects != null && selectedObjects.length > 0) {
					// With no item selected, getText returns the typed text, so an empty value
					// means there is no name for a new group.
					if (groupsCombo.getSelectionIndex() < 0 &&
							(groupsCombo.getText() == null || groupsCombo.getText().length() <= 0)) {
						DialogUtil.openError("GVCommonUIExt", 
								ResourceBundleUtil.getResourceString(resourceBundle, "GroupDialog.error.invalidGroupName"), 
								ResourceBundleUtil.getResourceString(resourceBundle, "GroupDialog.reason.emptyName"));
						groupsCombo.setFocus();
						return;
					}
					
					Group group = null;
					String name = null;
					long id = 0;
					String filename = null;
					try {
						if (groupsCombo.getSelectionIndex() < 0) { // new group							
							group = new Group();
							// The current time in milliseconds serves as the new group's id and
							// also drives the store's file name.
							id = new Date().getTime();
							filename = store.createFilename(id);
							name = groupsCombo.getText().trim();
							group.setId(id);
							group.setFilename(filename);
							group.setName(name);
						}
						else { // existing group, retrieve from properties					
							// An existing group is rebuilt from its stored Properties.
							group = GroupUtil.convert(props[groupsCombo.getSelectionIndex()]);
						}
						
						// A set, so duplicates collapse; for example, a group with {A, B} plus
						// checked A and C becomes {A, B, C}.
						Set symbols = group.getSymbols();
						if (symbols == null)
							symbols = new HashSet();
						if (selectedObjects != null && selectedObjects.length > 0) {
							for (int i = 0; i < selectedObjects.length; i++) {
								symbols.add(((GvSymbol)selectedObjects[i]).getSymbol());
							}
							group.setSymbols(symbols);
							if (group.getSymbols() != null)
								PluginLogManager.getLogger(GroupDialog.class).info("new size = " + group.getSymbols().size());
						}
												
						Properties prop = GroupUtil.convert(group);												
						currentProp = prop;
						// The second argument is true for a new group and false for an existing
						// one.
						if (groupsCombo.getSelectionIndex() < 0)	
							store.store(group, true);
						else
							store.store(group, false);
						// props is null when the store returned nothing or loading failed, so a
						// one-element array is started here.
						if (props == null) {
							groupsCombo.add(prop.getProperty(GroupUtil.NAME_PROP_NAME));
							props = new Properties[1];
							props[0] = prop;
						}
						else if (groupsCombo.getSelectionIndex() < 0) {							
							// Both the combo item and the array entry are appended at the end,
							// which keeps their indices equal.
							groupsCombo.add(prop.getProperty(GroupUtil.NAME_PROP_NAME));
							Properties[] newProps = new Properties[props.length + 1];
							System.arraycopy(props, 0, newProps, 0, props.length);
							newProps[props.length] = prop;
							props = null;
							props = newProps;
						}
						else {
							// For an existing group, the entry is replaced in place at the same
							// index.
							props[groupsCombo.getSelectionIndex()] = prop;
						}		
						
						String args[] = {group.getName()};						
						DialogUtil.openInformation(ResourceBundleUtil.getResourceString(resourceBundle, "GroupDialog.info.groupSaved", args));						
						
						// Dropping the quote symbols keeps later group selections from re-adding
						// them to the query.
						addSymbols = null;
						table.setAllChecked(false);
					} catch (Throwable t) {
						// name is only set in the new-group branch, so for an existing group the
						// message argument is null.
						String args[] = {name};
						SupportUtil.handleReportableError(
								Display.getCurrent().getActiveShell(), 
								ResourceBundleUtil.getResourceString(resourceBundle, "GroupDialog.error.savingGroup", args), 
								t.getMessage(), t);
					}
				}
				else {
					DialogUtil.openError(
							"GVCommonUIExt", 
							ResourceBundleUtil.getResourceString(resourceBundle, "error.InvalidOperation"),
							ResourceBundleUtil.getResourceString(resourceBundle, "reason.NoTableRowSelected"));
					return;
				}
			}
		});
		
		deleteButton.addSelectionListener(new SelectionAdapter() {						
			public void widgetSelected(SelectionEvent e) {						
				Object[] selectedObjects = table.getCheckedElements();
				if (selectedObjects != null && selectedObjects.length > 0) {
					// display confirmation dialog
					if (!DialogUtil.openConfirm(
							ResourceBundleUtil.getResourceString(resourceBundle, "confirmation.deletion")))
						return;
					try {							
						// The symbols are removed from the currently selected group's set.
						Group group = GroupUtil.convert(props[groupsCombo.getSelectionIndex()]);
						Set symbols = group.getSymbols();
						if (selectedObjects != null && selectedObjects.length > 0) {
							for (int i = 0; i < selectedObjects.length; i++) {
								symbols.remove(((GvSymbol)selectedObjects[i]).getSymbol());
							}
							group.setSymbols(symbols);
							if (group.getSymbols() != null)
								PluginLogManager.getLogger(GroupDialog.class).info("new size = " + group.getSymbols().size());
						}															
						Properties prop = GroupUtil.convert(group);												
						// This path uses the single-argument store call, unlike the add handler.
						store.store(group);		
						// Keeps the cached Properties aligned with what was just stored.
						props[groupsCombo.getSelectionIndex()] = prop;
						// Removes the deleted symbols' rows from the table view.
						table.removeSelected();
						addSymbols = null;
					}
					catch (Throwable t) {						
						SupportUtil.handleReportableError(
								Display.getCurrent().getActiveShell(), 
								ResourceBundleUtil.getResourceString(resourceBundle, "GroupDialog.error.deletingFunds"), 
								t.getMessage(), t);
					}
				}
				else {
					DialogUtil.openError(
							"GVCommonUIExt", 
							ResourceBundleUtil.getResourceString(resourceBundle, "error.InvalidOperation"),
							ResourceBundleUtil.getResourceString(resourceBundle, "reason.NoTableRowSelected"));
					return;
				}				
			}
		});
		
		// set checked elements later, from a background job
		SetTableCheckedJob job = new SetTableCheckedJob(table, addSymbols);
		// A 500 ms delay, so the check marks are applied after the dialog has been laid out and
		// populated.
		job.schedule(500);
		
		return compo;
	}
	
	/** Returns the properties of the stored groups.
	 *  It initializes the combo used in the GUI.
	 * 
	 * @param combo the combo used to select quotes by group
	 * @return an array of properties
	 */
	public static Properties[] initGroupCombo(Combo combo) {
		Properties[] props = (Properties[])null;
		try {
			// One combo item is added per loaded Properties, in array order, which gives the index
			// alignment the handlers depend on.
			props = store.load();
			if (props != null) {
				for (int i = 0; i < props.length; i++)
					combo.add(props[i].getProperty(GroupUtil.NAME_PROP_NAME));
				return props;
			}
		} catch (Throwable t) {
			SupportUtil.handleReportableError(
					Display.getCurrent().getActiveShell(), 
					ResourceBundleUtil.getResourceString(resourceBundle, "GroupDialog.error.loadingExportFormat"), 
					t.getMessage(), 
					t);
		}
				
		// Returns null when the store returned null or loading threw.
		return props;
	}

	/** Clears the controls.
	 * 
	 */
	protected void clearControls() {		
		// select(-1) drops the selection and setText clears typed text, so the combo is back in
		// new-group mode.
		groupsCombo.select(-1);
		groupsCombo.setText("");
		table.removeAll();
	}
	
	/** Initializes the controls with the current selected group.
	 *  Querying the database as well.
	 */
	protected void initControls() {		
		if (groupsCombo.getSelectionIndex() > -1) {
			Group group = null;
			try {
				// The selected group's Properties also become currentProp.
				currentProp = props[groupsCombo.getSelectionIndex()];
				group= GroupUtil.convert(currentProp);
				// The criteria map is shared with createContents, so it is cleared to drop the
				// previous group's keys.
				criteria.clear();
				int i = 1;
				if (addSymbols != null && addSymbols.length > 0) {
					for (int j = 0; j < addSymbols.length; j++) {
						// Quote symbols come first and group symbols continue the same count; for
						// example, two quotes and a group {X} give keys .1, .2 and .3.
						criteria.put(QuoteDAO.CRITERION_NAME_SYMBOL + "." + i, addSymbols[j].getSymbol());
						i++;
					}
				}				
				if (group.getSymbols() != null) {
					Iterator it = group.getSymbols().iterator();							
					while (it.hasNext()) {
						criteria.put(QuoteDAO.CRITERION_NAME_SYMBOL + "." + i, it.next().toString());
						i++;
					}	
				}
				
				// When both sources are empty, the table is not re-queried and keeps its previous
				// rows.
				if (criteria != null && criteria.size() > 0) {
					if (dao == null)
						dao = new SymbolDAO();
					table.setQuery(dao.search(criteria));	
					table.refresh();
					// The refresh replaces the rows, so the quote symbols are checked again
					// afterwards.
					if (addSymbols != null)
						table.setCheckedElements(addSymbols);
				}

				// Both buttons are enabled even when the criteria were empty.
				deleteGroupButton.setEnabled(true);
				deleteButton.setEnabled(true);

			} catch (Throwable t) {
				SupportUtil.handleReportableError(
						Display.getCurrent().getActiveShell(), 
						ResourceBundleUtil.getResourceString(resourceBundle, "GroupDialog.error.loadingGroup"), 
						t.getMessage(), 
						t);
			}
		}
	}
	
	/**
	 * Applies the check marks after a delay without blocking dialog creation.
	 */
	private class SetTableCheckedJob extends Job {
		PaginableTable table = null;
		Object[] elements = null;
		
		public SetTableCheckedJob(PaginableTable table, Object[] elements) {
			super("set table check boxes");
			this.table = table;
			this.elements = elements;
		}

		protected IStatus run(IProgressMonitor monitor) {
			if (table != null && elements != null) {
				// run executes on a worker thread, and SWT widgets may only be touched on the UI
				// thread, so the update is posted with asyncExec.
				Display.getDefault().asyncExec(new Runnable() {					
					public void run() {
						table.setCheckedElements(elements);						
					}
				});
			}
			
			// Returns OK in every case, including when there was nothing to check.
			return new Status(Status.OK, "GVCommonUIExt", Status.OK, "", null);
		}				
	}

}
