/*
 * Shows a dialog that creates, edits and deletes named groups of symbols, which GroupStore saves
 * as Properties. createContents builds all the widgets. A combo lists the saved groups, a category
 * combo fills the left table with that category's symbols, and the right table shows whatever is
 * in selectedSymbols. The Add and Remove buttons change the set of symbol strings, and each change
 * runs a new SymbolDAO search for the right table. The props array stays index-aligned with the
 * items of groupsCombo, and save, delete and initControls all index it by the combo's selection.
 * Quotes passed to the constructor seed the right table's first query, and a delayed job then
 * checks them.
 */
package com.dorvira.common.ui.group;

import com.dorvira.common.dao.QuoteDAO;
import com.dorvira.common.dao.SymbolCategoryDAO;
import com.dorvira.common.dao.SymbolDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.binding.jface.adapter.JFaceComponentFactory;
import com.dorvira.common.ui.binding.model.CategoryManager;
import com.dorvira.common.ui.binding.model.SymbolManager;
import com.dorvira.common.ui.binding.model.SymbolManagerModel;
import com.dorvira.common.ui.paging.HibernatePaginator;
import com.dorvira.common.ui.paging.IPaginator;
import com.dorvira.common.ui.paging.PaginableTable;
import com.dorvira.common.ui.util.DialogUtil;
import com.dorvira.common.ui.util.UIUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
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

/**
 * Overrides createContents in full, so JFace's standard dialog area and OK/Cancel bar are not
 * built. The Save and Cancel buttons here replace them, and Cancel closes through close().
 */
public class GroupMaintenanceDialog extends Dialog {
	/** resource bundle */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("GVCommonUIExt");

	/**
	 * Search criteria reused by every SymbolDAO query here. Keys are
	 * QuoteDAO.CRITERION_NAME_SYMBOL plus "." plus a 1-based index, and values are symbol strings.
	 * It is cleared before each rebuild so keys left over from a longer earlier list cannot leak
	 * in.
	 */
	private HashMap criteria = new HashMap();
	private SymbolDAO dao = null;
	private SymbolCategoryDAO symbolCatDAO = null;
	private String directory = null;
	/**
	 * Saved groups, where element i belongs to item i of groupsCombo. It is null when the store
	 * loaded nothing.
	 */
	private Properties[] props = null;
	/**
	 * Properties of the group last loaded by initControls or last saved.
	 */
	private Properties currentProp = null;
	
	private Button deleteGroupButton = null;
	private Combo groupsCombo = null;
	private Combo managersCombo = null;
	private Button removeButton = null;
	/**
	 * Quotes from the constructor, each cast to GvQuote. addSymbols holds their GvSymbol objects
	 * in the same order.
	 */
	private Object[] addQuotes = null;
	private GvSymbol[] addSymbols = null;
	private IPaginator paginator = null;
	/**
	 * Symbol strings (from getSymbol()) shown in the right table. Because it is a set, adding a
	 * symbol that is already there changes nothing.
	 */
	private HashSet selectedSymbols = new HashSet();
	/**
	 * One static store shared by every instance and by the static initGroupCombo.
	 */
	private static GroupStore store = GroupStore.getInstance();

	private PaginableTable toTable = null;
	private PaginableTable fromTable = null;
	private SymbolManager selectedSymbolManager = null;
	private SymbolManagerModel selectedSymbolManagerModel = null;
	private SymbolManager availableSymbolManager = null;
	private SymbolManagerModel availableSymbolManagerModel = null;

	private Set managers = null;
	private CategoryManager cat = null;

	/**
	 * Only keeps the arguments. No widgets or DAOs exist until createContents runs.
	 */
	public GroupMaintenanceDialog(Shell parentShell, Set managers, Object[] quotes) {
		super(parentShell);
		addQuotes = quotes;
		this.managers = managers;
	}

	public void setDirectory(String dir) {
		directory = dir;
	}

	protected Control createContents(Composite parent) {
		this.getShell().setText(
			ResourceBundleUtil.getResourceString(
				resourceBundle,
				"GroupMaintenanceDialog.title"));
		Composite compo = new Composite(parent, SWT.NONE);
		compo.setLayoutData(
			new GridData(GridData.FILL_BOTH));
		compo.setLayout(new GridLayout(1, true));
		
		Composite topCompo = new Composite(compo, SWT.NONE);
		GridLayout topLayout = new GridLayout(2, true);
		topLayout.horizontalSpacing = 10;
		topCompo.setLayout(topLayout);
		topCompo.setLayoutData(
			new GridData(GridData.FILL_BOTH));

		Label helpLabel = new Label(topCompo, SWT.WRAP);
		helpLabel.setText(
			ResourceBundleUtil.getResourceString(
				resourceBundle,
				"GroupMaintenanceDialog.help"));
		helpLabel.setLayoutData(
			new GridData(SWT.LEFT, SWT.CENTER, true, true, 2, 1));

		Label separator1 = new Label(topCompo, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator1.setLayoutData(
			new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));

		Label groupsLabel = new Label(topCompo, SWT.NONE);
		// The leading newline adds a blank line of space above the label.
		groupsLabel.setText(
			new StringBuffer("\n")
				.append(
					ResourceBundleUtil.getResourceString(
						resourceBundle,
						"GroupMaintenanceDialog.existingGroups.label"))
				.toString());
		groupsLabel.setLayoutData(
			new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));

		// SWT.NONE gives an editable combo. Typing a name with no item selected is how Save is
		// told to create a new group.
		groupsCombo = new Combo(topCompo, SWT.NONE);
		groupsCombo.setLayoutData(
			new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

		// Picking a saved group loads its symbols into the right table through initControls.
		groupsCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				initControls();
			}
		});

		Composite topButtonCompo = new Composite(topCompo, SWT.NONE);
		RowLayout rowLayout = new RowLayout();
		rowLayout.spacing = 10;
		topButtonCompo.setLayout(rowLayout);
		topButtonCompo.setLayoutData(
			new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

		deleteGroupButton = new Button(topButtonCompo, SWT.NONE);
		deleteGroupButton.setText(
			ResourceBundleUtil.getResourceString(
				resourceBundle,
				"GroupMaintenanceDialog.deleteGroupButton.text"));
		deleteGroupButton.setToolTipText(
			ResourceBundleUtil.getResourceString(
				resourceBundle,
				"GroupMaintenanceDialog.deleteGroupButton.tooltip"));
		// Stays disabled until initControls loads a group, and is disabled again after each delete
		// attempt.
		deleteGroupButton.setEnabled(false);
		deleteGroupButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if ( groupsCombo.getSelectionIndex() < 0 ) {
					String args[] = {""};
					DialogUtil.openError(
							"GVCommonUIExt",
							ResourceBundleUtil.getResourceString(
								resourceBundle,
								"GroupMaintenanceDialog.error.deletingGroup",
								args),
							ResourceBundleUtil.getResourceString(
								resourceBundle,
								"GroupMaintenanceDialog.reason.noSelectedGroup"));
					groupsCombo.setFocus();
					return;
				}
				
				if ( ! DialogUtil.openConfirm(
						ResourceBundleUtil.getResourceString(
							resourceBundle,
							"confirmation.deletion"))) {
					return;
				}
				
				Properties prop = null;
				try {
					// prop is assigned before the conversion so that the catch block can put the
					// group's name in the error message.
					prop = props[groupsCombo.getSelectionIndex()];
					Group group = GroupUtil.convert(prop);
					store.delete(group);
					// Builds an array one shorter that skips the selected index. For example, with
					// 3 groups and selection 1, newProps becomes [props[0], props[2]].
					Properties[] newProps = new Properties[props.length-1];
					int counter = 0;
					for ( int i = 0; i < props.length; i++ ) {
						if ( i != groupsCombo.getSelectionIndex())  {
							newProps[counter] = props[i];
							counter++;
						}
					}
					
					props = null;
					props = newProps;
					// The combo item is removed only after the copy loop, because the loop reads
					// the selection index on every pass. Removing the item first would clear that
					// index and no element would be skipped.
					groupsCombo.remove(groupsCombo.getSelectionIndex());
				} catch ( Throwable t ) {
					String[] args = { prop.getProperty(GroupUtil.NAME_PROP_NAME) };
					SupportUtil.handleReportableError(
						Display.getCurrent().getActiveShell(), 
						ResourceBundleUtil.getResourceString(
								resourceBundle,
								"GroupMaintenanceDialog.error.deletingGroup",
								args),
						t.getMessage(),
						t);
				} finally {
					// Runs on success and on failure. It empties the combo text and both tables,
					// and deletion is only possible again after another group is selected.
					clearControls();
					deleteGroupButton.setEnabled(false);
				}
			}
		});
		
		Composite midCompo = new Composite(compo, SWT.NONE);
		midCompo.setLayout(new GridLayout(3,false));
		midCompo.setLayoutData(
			new GridData(GridData.FILL_BOTH));
		
		Label separator2 = new Label(midCompo, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator2.setLayoutData(
			new GridData(SWT.FILL, SWT.CENTER, true, true, 3, 1));

		Label availaleFundLabel = new Label(midCompo, SWT.NONE);
		availaleFundLabel.setText(
			ResourceBundleUtil.getResourceString(
				resourceBundle,
				"GroupMaintenanceDialog.managerCombo.tooltip"));
		availaleFundLabel.setLayoutData(
			new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		Label selectedFundLabel = new Label(midCompo, SWT.NONE);
		selectedFundLabel.setText(
			ResourceBundleUtil.getResourceString(
				resourceBundle,
				"GroupMaintenanceDialog.selectedFunds.text"));
		selectedFundLabel.setLayoutData(
			new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		
		managersCombo = new Combo(midCompo, SWT.NONE);
		managersCombo.setLayoutData(
			new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		managersCombo.setToolTipText(
			ResourceBundleUtil.getResourceString(
				resourceBundle,
				"GroupMaintenanceDialog.managerCombo.tooltip"));
		List managerList = UIUtil.copySetToList(managers,true);
		// CategoryManager wraps the manager list so the combo viewer can show it and
		// cat.getSelectionInList() can map a combo index back to a GvCategory.
		cat = new CategoryManager(managerList);
		JFaceComponentFactory.createComboViewer(managersCombo, cat.getSelectionInList());

		Query query = null;
		try {
			// The DAOs are created lazily and only once, then shared with the listeners and
			// showSelectedSymbols.
			if (symbolCatDAO == null) {
				symbolCatDAO = new SymbolCategoryDAO();
			}
			if (addQuotes != null && addQuotes.length > 0) {
				if (dao == null) {
					dao = new SymbolDAO();
				}

				// Each quote's symbol gets its own 1-based key. For example, two quotes yield the
				// keys "<criterion>.1" and "<criterion>.2".
				addSymbols = new GvSymbol[addQuotes.length];

				criteria.clear();
				for (int i = 0; i < addQuotes.length; i++) {
					addSymbols[i] =
						((GvQuote) addQuotes[i]).getId().getGvSymbol();
					criteria.put(
						new StringBuffer(
							String.valueOf(QuoteDAO.CRITERION_NAME_SYMBOL))
							.append(".")
							.append(i + 1)
							.toString(),
						addSymbols[i].getSymbol());
				}

				query = dao.search(criteria);

				// the table is only created further down; the query is handed to its paginator then
				if (toTable != null) {
					toTable.setQuery(query);
					toTable.refresh();
				}
			}
			
			// query is still null when no quotes were given, so the right table then starts empty.
			selectedSymbolManager =
				new SymbolManager(
					new HibernatePaginator(query, 0, 10));
			selectedSymbolManagerModel =
				new SymbolManagerModel(selectedSymbolManager);

			// The left table starts with no query and is filled only when a category is chosen.
			availableSymbolManager =
				new SymbolManager(
					new HibernatePaginator(null, 0, 10));
			availableSymbolManagerModel =
				new SymbolManagerModel(availableSymbolManager);

			// Created first among the three cells, so it takes the first column and spans two
			// rows. The button column and toTable follow it in creation order.
			fromTable =
				new PaginableTable(midCompo, SWT.NONE, availableSymbolManagerModel);
			GridData fromTableData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
			fromTableData.minimumHeight = 300;
			fromTableData.minimumWidth = 320;
			fromTable.setLayoutData(fromTableData);
			
			Composite midButtonCompo = new Composite(midCompo, SWT.NONE);
			RowLayout midRowLayout = new RowLayout(SWT.VERTICAL);
			midRowLayout.justify = true;
			midRowLayout.fill = true;
			midRowLayout.spacing = 10;
			midButtonCompo.setLayout(midRowLayout);
			midButtonCompo.setLayoutData(
				new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1));
			
			Button addButton = new Button(midButtonCompo, SWT.NONE);
			addButton.setText(
				ResourceBundleUtil.getResourceString(
					resourceBundle,
					"GroupMaintenanceDialog.addButton.text"));
			addButton.setToolTipText(
				ResourceBundleUtil.getResourceString(
					resourceBundle,
					"GroupMaintenanceDialog.addButton.tooltip"));
			addButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					try {
						// Each checked row on the left adds its symbol string to the set. The
						// right table is then re-queried from the whole set, not just from the new
						// rows.
						Object[] selectedObjects = fromTable.getCheckedElements();
						if ( selectedObjects != null && selectedObjects.length > 0 ) {
							for ( int i = 0; i < selectedObjects.length; i++ ) {
								selectedSymbols.add(((GvSymbol)selectedObjects[i]).getSymbol());
							}
							showSelectedSymbols(selectedSymbols);
						} else {
							// Nothing is checked, so no change is made and focus goes back to the
							// left table.
							DialogUtil.openError("GVCommonUIExt",
								ResourceBundleUtil.getResourceString(
									resourceBundle,
									"error.InvalidOperation"),
								ResourceBundleUtil.getResourceString(
									resourceBundle,
									"reason.NoTableRowSelected"));
							fromTable.forceFocus();
						}
					} catch (Throwable t) {
						SupportUtil.handleReportableError(
							Display.getCurrent().getActiveShell(), 
							ResourceBundleUtil.getResourceString(
								resourceBundle, "error.unknown"), t.getMessage(), t);
					}
				}
			});
			removeButton = new Button(midButtonCompo, SWT.NONE);
			removeButton.setText(
				ResourceBundleUtil.getResourceString(
					resourceBundle,
					"GroupMaintenanceDialog.removeButton.text"));
			removeButton.setToolTipText(
				ResourceBundleUtil.getResourceString(
					resourceBundle,
					"GroupMaintenanceDialog.removeButton.tooltip"));
			
			// Created after the button column so that GridLayout places it in the third column.
			toTable =
				new PaginableTable(midCompo, SWT.NONE, selectedSymbolManagerModel);
			GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
			tableData.minimumHeight = 300;
			tableData.minimumWidth = 320;
			toTable.setLayoutData(tableData);
			
			removeButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					try {
						Object[] selectedObjects = toTable.getCheckedElements();
						if ( selectedObjects != null && selectedObjects.length > 0 ) {
							for ( int i = 0; i < selectedObjects.length; i++ ) {
								// Removes by symbol string. Rows checked on the right disappear
								// once showSelectedSymbols runs its new query.
								selectedSymbols.remove(((GvSymbol)selectedObjects[i]).getSymbol());
							}
							showSelectedSymbols(selectedSymbols);
						} else {
							DialogUtil.openError("GVCommonUIExt",
								ResourceBundleUtil.getResourceString(
									resourceBundle,
									"error.InvalidOperation"),
								ResourceBundleUtil.getResourceString(
									resourceBundle,
									"reason.NoTableRowSelected"));
							toTable.forceFocus();
						}
					} catch (Throwable t) {
						SupportUtil.handleReportableError(
							Display.getCurrent().getActiveShell(), 
							ResourceBundleUtil.getResourceString(
								resourceBundle, "error.unknown"), t.getMessage(), t);
					}
				}
			});
		} catch (Throwable t) {
			SupportUtil.handleReportableError(
				Display.getCurrent().getActiveShell(), 
				ResourceBundleUtil.getResourceString(
					resourceBundle, "error.unknown"), t.getMessage(), t);
			// Rethrown after the error is reported, so the dialog fails to open instead of showing
			// half-built tables.
			throw new RuntimeException(t);
		}
		// Attached after the try block because it needs fromTable, which exists only if that block
		// finished.
		managersCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// Typing in the category combo without choosing an item gives index -1 and is
					// ignored.
					if ( managersCombo.getSelectionIndex() > -1) {
						GvCategory category = (GvCategory) cat.getSelectionInList().getElementAt(managersCombo.getSelectionIndex());
						Query q = symbolCatDAO.getSymbols(category);
						fromTable.setQuery(q);
						fromTable.refresh();
					}
				} catch (Throwable t) {
					SupportUtil.handleReportableError(
						Display.getCurrent().getActiveShell(), 
						ResourceBundleUtil.getResourceString(
							resourceBundle, "error.unknown"), t.getMessage(), t);
				}
			}
		});

		Composite bottomButtonCompo = new Composite(midCompo, SWT.NONE);
		FillLayout midButtonsLayout = new FillLayout();
		midButtonsLayout.spacing = 10;
		bottomButtonCompo.setLayout(midButtonsLayout);
		bottomButtonCompo.setLayoutData(
			new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		
		Button saveButton = new Button(bottomButtonCompo, SWT.NONE);
		saveButton.setText(
			ResourceBundleUtil.getResourceString(
				resourceBundle,
				"saveButton.text"));
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A group can only be saved with at least one selected symbol.
				if ( selectedSymbols != null && selectedSymbols.size() > 0 ) {
					// A new group, meaning no item selected, must have some text typed as its
					// name.
					if ( groupsCombo.getSelectionIndex() < 0 && (groupsCombo.getText() == null || groupsCombo.getText().length() <= 0)) {
						DialogUtil.openError(
							"GVCommonUIExt",
							ResourceBundleUtil.getResourceString(
								resourceBundle,
								"GroupMaintenanceDialog.error.invalidGroupName"),
							ResourceBundleUtil.getResourceString(
								resourceBundle,
								"GroupMaintenanceDialog.reason.emptyName"));
						groupsCombo.setFocus();
						return;
					}
					
					Group group = null;
					String name = null;
					long id = 0;
					String filename = null;
					try {
						// A new group gets the current time in milliseconds as its id and a
						// filename from the store built from that id. Its name is the trimmed
						// combo text.
						if ( groupsCombo.getSelectionIndex() < 0 ) {
							group = new Group();
							id = new Date().getTime(); 
							filename = store.createFilename(id);
							name = groupsCombo.getText().trim();
							
							group.setId(id);
							group.setFilename(filename);
							group.setName(name);
							group.setSymbols(selectedSymbols);
						} else {
							// An existing group is rebuilt from its stored Properties. Its symbols
							// are then replaced outright by selectedSymbols, not merged with them.
							group = GroupUtil.convert(props[groupsCombo.getSelectionIndex()]);
							group.setSymbols(selectedSymbols);
						}
						if (group.getSymbols() != null) {
							PluginLogManager.getLogger(GroupMaintenanceDialog.class).info("new  size = " + group.getSymbols().size());
						}
						// The group is converted back to Properties so props matches what is being
						// stored, and currentProp tracks it.
						Properties prop = GroupUtil.convert(group);
						currentProp = prop;
						
						//save in a property file
						if ( groupsCombo.getSelectionIndex() < 0 ) {
							// The boolean tells the store to create a new entry (true) or
							// overwrite an existing one (false).
							store.store(group, true); // create
						} else {
							store.store(group, false);// update
						}

						// With nothing loaded at startup, the first save starts a one-element
						// array.
						if ( props == null ) {
							groupsCombo.add(prop.getProperty(GroupUtil.NAME_PROP_NAME));
							props = new Properties[1];
							props[0] = prop;
						} else {
							if ( groupsCombo.getSelectionIndex() < 0 ) {
								groupsCombo.add(prop.getProperty(GroupUtil.NAME_PROP_NAME));
								// Combo.add appends at the end, so appending to props as well
								// keeps index i pointing at the same group.
								Properties[] newProps = new Properties[props.length + 1];
								System.arraycopy(props, 0, newProps, 0, props.length);
								newProps[props.length] = prop;
								props = null;
								props = newProps;
							} else {
								// An updated group keeps its slot, so only the array element is
								// replaced.
								props[groupsCombo.getSelectionIndex()]= prop;
							}
						}
						
						String args[] = { group.getName() };
						DialogUtil.openInformation(
							ResourceBundleUtil.getResourceString(
								resourceBundle, 
								"GroupMaintenanceDialog.info.groupSaved",
								args));
						// Clearing addSymbols stops later group selections in initControls from
						// merging the constructor's quotes back in.
						addSymbols = null;
						fromTable.setAllChecked(false);
						toTable.setAllChecked(false);
					} catch (Throwable t) {
						// name is set only on the new-group path. When an update fails, the
						// message argument is null.
						String[] args = { name };
						SupportUtil.handleReportableError(
							Display.getCurrent().getActiveShell(), 
							ResourceBundleUtil.getResourceString(
									resourceBundle,
									"GroupMaintenanceDialog.error.savingGroup",
									args),
							t.getMessage(),
							t);
					}
				} else {
					DialogUtil.openError(
						"GVCommonUIExt",
						ResourceBundleUtil.getResourceString(
							resourceBundle, 
							"error.InvalidOperation"),
						ResourceBundleUtil.getResourceString(
							resourceBundle, 
							"reason.NoFundSelected"));
				}
			}
		});

		Button cancelButton = new Button(bottomButtonCompo, SWT.NONE);
		cancelButton.setText(
			ResourceBundleUtil.getResourceString(
				resourceBundle,
				"cancelButton.text"));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				close();
			}
		});

		// initialize the combo box for category group names
		props = initGroupCombo(groupsCombo);

		// Checks the constructor's symbols in the right table after a 500 ms delay. If no quotes
		// were passed, addSymbols is null and the job does nothing.
		SetTableCheckedJob job = new SetTableCheckedJob(toTable, addSymbols);
		job.schedule(500);
		return compo;
	}

	/**
	 * Appends the name of each loaded group to combo in load order without clearing it first, and
	 * returns the same array so index i matches item i. It returns null when the store returns
	 * null or when loading fails, and a failure is reported through SupportUtil.
	 */
	public static Properties[] initGroupCombo(Combo combo) {
		Properties[] props = (Properties[]) null;
		try {
			props = store.load();
			if (props != null) {
				for (int i = 0; i < props.length; i++) {
					combo.add(
						props[i].getProperty(GroupUtil.NAME_PROP_NAME));
				}
				return props;
			}
		} catch (Throwable t) {
			SupportUtil.handleReportableError(
				Display.getCurrent().getActiveShell(),
				ResourceBundleUtil.getResourceString(
					resourceBundle,
					"GroupMaintenanceDialog.error.loadingExportFormat"),
				t.getMessage(),
				t);
		}
		return props;
	}

	/**
	 * Clears the group selection and text and empties both tables. selectedSymbols and props are
	 * left unchanged.
	 */
	protected void clearControls() {
		groupsCombo.select(-1);
		groupsCombo.setText("");
		fromTable.removeAll();
		toTable.removeAll();
	}

	/**
	 * Rebuilds criteria from the set with keys numbered 1 upward in iterator order, which a
	 * HashSet does not fix. It then runs a new search for the right table, and if the DAO returns
	 * no query, the right table is simply emptied. A null set leaves everything as it was.
	 */
	protected void showSelectedSymbols(Set symbols) throws Throwable {
		if (symbols == null) {
			return;
		}
		criteria.clear();
		int i = 1;
		for (Iterator it = symbols.iterator(); it.hasNext();) {
			criteria.put(
				new StringBuffer(
					String.valueOf(QuoteDAO.CRITERION_NAME_SYMBOL)).append(
					".").append(i).toString(), it.next().toString());
			i++;
		}
		if ( criteria != null ) {
			if (dao == null) {
				dao = new SymbolDAO();
			}
			Query q = dao.search(criteria);
			if (q == null) {
				toTable.removeAll();
			} else {
				toTable.setQuery(q);
				toTable.refresh();
			}
		}
	}

	/**
	 * Does nothing when no group is selected. Otherwise selectedSymbols becomes the union of the
	 * constructor's quote symbols and the group's stored symbols, for example {A} from quotes and
	 * {A,B} stored gives {A,B}. It then shows that set, enables Delete, and resets the category
	 * combo and the left table.
	 */
	protected void initControls() {
		if ( groupsCombo.getSelectionIndex() > -1 ) {
			Group group = null;
			try {
				currentProp = props[groupsCombo.getSelectionIndex()];
				group = GroupUtil.convert(currentProp);
				criteria.clear();
				// Cleared first so the symbols of the previously loaded group do not carry over.
				selectedSymbols.clear();
				int i = 1;
				if (addSymbols != null && addSymbols.length > 0) {
					for (int j = 0; j < addSymbols.length; j++) {
						selectedSymbols.add(addSymbols[j].getSymbol());
						i++;
					}
				}
				if (group.getSymbols() != null && group.getSymbols().size() > 0)	{
					selectedSymbols.addAll(group.getSymbols());
				}
				showSelectedSymbols(selectedSymbols);
				deleteGroupButton.setEnabled(true);
				managersCombo.select(-1);
				managersCombo.setText("");
				fromTable.removeAll();
			} catch (Throwable t) {
				SupportUtil.handleReportableError(
					Display.getCurrent().getActiveShell(),
					ResourceBundleUtil.getResourceString(
						resourceBundle,
						"GroupMaintenanceDialog.error.loadingGroup"),
					t.getMessage(),
					t);
					return;
			}
		}
	}
	
	/**
	 * Runs as an Eclipse Job, off the UI thread. The actual checking is posted with
	 * Display.asyncExec because SWT widgets must be touched only on the UI thread. It returns an
	 * OK status whether or not it posted any work.
	 */
	private class SetTableCheckedJob extends Job {
		PaginableTable table = null;
		Object[] elements = null;
		public SetTableCheckedJob (PaginableTable table, Object[] elements) {
			super("set table check boxes");
			this.table = table;
			this.elements = elements;
		}

		protected IStatus run(IProgressMonitor monitor) {
			if ( table != null && elements != null ) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						table.setCheckedElements(elements);
					}
				});
			}
			return new Status(
						 IStatus.OK,
						 "GVCommonUIExt",
						 IStatus.OK,
						 "",
						 null);
		}
	}
}
