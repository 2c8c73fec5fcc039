package com.dorvira.common.ui.paging;

import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.ui.binding.jface.adapter.JFaceComponentFactory;
import com.dorvira.common.ui.binding.jface.utils.table.AbstractColumn;
import com.dorvira.common.ui.binding.jface.utils.table.TableTabNavigation;
import com.dorvira.common.ui.binding.model.IManagerModel;
import com.dorvira.common.ui.binding.model.IPaginableManagerModel;
import com.dorvira.common.ui.util.DialogUtil;

import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.hibernate.Query;

/**
 * The PaginableTable class is linked to the ScrollableResults of a paginator.
 * The paging is calculated from a ScrollableResults, while each page is loaded
 * as a List.
 * 
 * A listener is attached to the Table navigation. Upon the navigation has been
 * changed, the new rows are loaded and the related components managing the
 * table are refreshed.
 * 
 */
public class PaginableTable extends Composite implements PageChangeListener,
		ControlListener {

	/**
	 * The bundle is loaded once, when the class is initialised. If it is missing, loading
	 * PaginableTable fails with MissingResourceException.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle("GVCommonUIExt");

	private IPaginator paginator;
	/**
	 * The model for all columns and has data of ArrayList
	 */
	private IManagerModel model = null;
	/**
	 * Viewer managing the table
	 */
	private CheckboxTableViewer viewer = null;

	private Label totalPageLabel = null;
	private Composite navCompo = null;

	private Text currentPageField;

	/**
	 * The paginator constructor where Hibernate is used by allowing the
	 * Paginator to retrieve the results from Queries
	 * 
	 * @param parent
	 *            Composite of this PaginableTable
	 * @param style
	 *            Style of this PaginableTable
	 * @param model
	 *            The model providing the Paginator for this PaginableTable
	 * @throws Exception
	 */
	public PaginableTable(Composite parent, int style,
			IPaginableManagerModel model) throws Exception {
		super(parent, style);

		this.paginator = model.getPaginator();
		// This registration is what keeps the page field in step with the paginator. The in-memory
		// constructor has no paginator and never registers, so pageChange is only reached when a
		// paginator exists.
		this.paginator.addPageChangeListener(this);

		// The model must be set before addChildControls, because createTable reads its columns and
		// selection list.
		this.model = model;

		GridLayout layout = new GridLayout(1, false);
		this.setLayout(layout);
		addChildControls(this, this.paginator);
	}

	/**
	 * The paginator constructor where all data are loaded in memory and
	 * presented to the user. Thus this is not linked to any Hibernate or
	 * database and has no Paginator.
	 * 
	 * @param parent
	 *            Composite of this PaginableTable
	 * @param style
	 *            Style of this PaginableTable
	 * @param model
	 *            The model for this PaginableTable
	 * @throws Exception
	 */
	public PaginableTable(Composite parent, int style, IManagerModel model)
			throws Exception {
		super(parent, style);
		this.model = model;
		this.paginator = null;

		GridLayout layout = new GridLayout(1, false);
		this.setLayout(layout);
		addChildControls(this, this.paginator);
	}

	/**
	 * Returns the CheckboxTableViewer for this PaginableTable
	 * 
	 * @return The CheckboxTableViewer for this table
	 */
	public TableViewer getViewer() {
		return viewer;
	}

	private void addChildControls(Composite parent, IPaginator paginator)
			throws Exception {
		createTable(parent);
		createNavigator(parent, paginator);
	}

	/**
	 * Creates a table for listing the data for this table
	 * 
	 * @param parent
	 *            Composite for displaying the table
	 */
	private void createTable(Composite parent) {

		Composite compo = new Composite(parent, SWT.NONE);
		compo.setLayout(new GridLayout(1, false));
		compo.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, true, 1, 1));
		// Every resize of this composite recomputes the page size, which resets to page 0 and
		// reruns the query.
		compo.addControlListener(this);

		AbstractColumn cols[] = model.getTableColumns();
		viewer = JFaceComponentFactory.createCheckboxTableViewer(
				compo,
				model.getSelectionInList(),
				cols,
				false);

		// Extra work to make sure the focus passed to tab when the rightmost
		// column
		// reaches the end is handled
		viewer.getTable().setData("END_TABLE_REACHED_HANDLER",
				new TableTabNavigation.TableEndHandler() {
					public int getRowIndex() {
						// Create a the new entry in the table, and returns
						// the index of the table.
						// The newAction manages everything by managing the
						// selection list
						model.getNewAction().actionPerformed(null);
						// This assumes the new entry is appended to the selection list, so its
						// index is size - 1.
						return model.getSelectionInList().getSize() - 1;
					}
				});
		viewer.getControl().setLayoutData(
				new GridData(GridData.VERTICAL_ALIGN_FILL
						| GridData.HORIZONTAL_ALIGN_FILL
						| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
	}

	/**
	 * Creates a navigator for this table.
	 * 
	 * @param parent
	 *            Composite of the navigator
	 * @param paginator
	 *            The Paginator whose total page count is shown in the
	 *            navigator
	 */
	private void createNavigator(Composite parent, final IPaginator paginator)
			throws Exception {

		// The handlers below read this final copy. With the in-memory constructor it is null, and
		// each handler then does nothing.
		final IPaginator currentPaginator = this.paginator;

		// Creating the check all/none compo
		Composite toggleCompo = new Composite(parent, SWT.NONE);

		FillLayout toggleLayout = new FillLayout();
		toggleLayout.spacing = 15;

		toggleCompo.setLayout(toggleLayout);
		toggleCompo.setLayoutData(new GridData(
				SWT.LEFT,
				SWT.TOP, false, false, 1, 1));

		final Button uncheckAllButton = new Button(toggleCompo, SWT.RADIO);
		uncheckAllButton.setText(ResourceBundleUtil.getResourceString(
				resourceBundle, "uncheckAllButton.text"));

		final Button checkAllButton = new Button(toggleCompo, SWT.RADIO);
		checkAllButton.setText(ResourceBundleUtil.getResourceString(
				resourceBundle, "checkAllButton.text"));

		checkAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Selection events on a radio button also fire when it loses its selection, so
				// only a real selection checks all rows. Clearing the selection afterwards lets
				// the same button be pressed again.
				if (checkAllButton.getSelection()) {
					viewer.setAllChecked(true);
					checkAllButton.setSelection(false);
				}
			}
		});

		uncheckAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				viewer.setAllChecked(false);
				uncheckAllButton.setSelection(false);
			}
		});

		// Creating the link comp
		navCompo = new Composite(parent, SWT.NONE);

		RowLayout rowLayout = new RowLayout();
		rowLayout.spacing = 5;

		navCompo.setLayout(rowLayout);
		navCompo.setLayoutData(new GridData(SWT.CENTER,
				SWT.BOTTOM, true,
				false, 1, 1));

		// Adding the buttons to the compo
		Button previousButton = new Button(navCompo, SWT.CENTER | SWT.ARROW
				| SWT.LEFT);
		previousButton.setToolTipText(ResourceBundleUtil.getResourceString(
				resourceBundle, "leftarrowButton.tooltip"));
		previousButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				if (currentPaginator == null)
					return;

				// Going back from the first page wraps to the stored last page.
				currentPaginator.setPage(currentPaginator
						.getPreviousPageNumber());
				PluginLogManager.getLogger(PaginableTable.class).debug(
						"Current page is "
								+ currentPaginator.getCurrentPageNumber());
			}
		});

		currentPageField = new Text(navCompo, SWT.NONE);
		if (currentPaginator == null || currentPaginator.getList() == null
				|| currentPaginator.getList().size() <= 0)
			currentPageField.setText("0");
		else
			currentPageField.setText((currentPaginator.getCurrentPageNumber() + 1)
					+ "");
		currentPageField.setToolTipText(ResourceBundleUtil.getResourceString(
				resourceBundle, "currentPageField.tooltip"));
		currentPageField.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				// Only digits and minus signs pass, and an empty insertion such as a deletion also
				// matches. A negative number is therefore not blocked here; it is rejected by the
				// range check on Enter.
				e.doit = e.text.matches("[\\-0-9]*");
				if (!e.doit) {
					DialogUtil
							.openError(
									"GVCommonUIExt",
									ResourceBundleUtil.getResourceString(
											resourceBundle,
											"error.InvalidPage"),
									ResourceBundleUtil.getResourceString(
											resourceBundle,
											"reason.InvalidPageInput"));
				}
				PluginLogManager.getLogger(PaginableTable.class).debug(
						"Text entered is " + e.text);
			}
		});
		currentPageField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {

				if (currentPaginator == null)
					return;

				if (e != null && e.keyCode == SWT.CR) {
					try {
						// The field shows 1-based numbers, so 1 is subtracted. Empty text or a
						// lone minus fails to parse and ends in the Throwable catch below, which
						// only logs.
						int newPage = Integer.parseInt(currentPageField
								.getText()) - 1;
						// Valid pages run from 0 to the last page number, and at least one page
						// must exist.
						if (newPage < 0
								|| newPage > currentPaginator
										.getLastPageNumber()
								|| currentPaginator.getTotalPageNumber() <= 0) {
							// Reverting the field back
							// to the current page
							pageChange(null);
							// The message range is 1 to the total number of pages, or 0 to 0 when
							// there are no pages.
							Object args[] = new Object[] {
									currentPaginator.getTotalPageNumber() > 0 ? new Integer(
											1)
											: new Integer(0),
									new Integer(currentPaginator
											.getTotalPageNumber()) };
							DialogUtil.openError("GVCommonUIExt",
									ResourceBundleUtil.getResourceString(
											resourceBundle,
											"error.InvalidPage"),
									ResourceBundleUtil.getResourceString(
											resourceBundle,
											"reason.PageExceedRange", args));
						} else {
							currentPaginator.setPage(newPage);
							PluginLogManager.getLogger(PaginableTable.class)
									.debug(
											"Current page is "
													+ currentPaginator
															.getCurrentPageNumber());
						}
					} catch (Throwable t) {
						PluginLogManager.getLogger(PaginableTable.class).error(
								t.getMessage(), t);
					}
				}

			}
		});

		totalPageLabel = new Label(navCompo, SWT.NONE);
		// With no paginator the label is left without text.
		changeTotalPageLabel(paginator, totalPageLabel);

		Button nextButton = new Button(navCompo, SWT.ARROW
				| SWT.RIGHT);
		nextButton.setToolTipText(ResourceBundleUtil.getResourceString(
				resourceBundle, "rightarrowButton.tooltip"));
		nextButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				if (currentPaginator == null)
					return;

				// Going forward from the last page wraps to page 0.
				currentPaginator.setPage(currentPaginator.getNextPageNumber());
				PluginLogManager.getLogger(PaginableTable.class).debug(
						"Current page is "
								+ currentPaginator.getCurrentPageNumber());
			}
		});
	}

	/** {@inheritDoc} */
	public void pageChange(PageChangeEvent evt) {
		// The event is not read and state comes from the paginator, which is why the Enter handler
		// can call pageChange(null) to revert the field.
		List list = paginator.getList();
		if (list == null || list.size() <= 0) {
			currentPageField.setText("0");
		} else
			currentPageField.setText((paginator.getCurrentPageNumber() + 1)
					+ "");
		// Re-laying out lets the row layout fit the changed text widths.
		layout();

	}

	/**
	 * Returns the tick items of the table
	 * 
	 * @return A object array containing the ticked objects
	 */
	public Object[] getCheckedElements() {
		return viewer.getCheckedElements();
	}

	/**
	 * Tick an item
	 * 
	 * @param element
	 *            The model element of the entry to be selected
	 * @param state
	 *            Tick the object or not.
	 * @return Whether the check state could be set
	 */
	public boolean setChecked(Object element, boolean state) {
		return viewer.setChecked(element, state);
	}

	/**
	 * Set all the table entries in the table as ticked or un-ticked. Might
	 * trigger many updating if the page size is large.
	 */
	public void setAllChecked(boolean state) {
		viewer.setAllChecked(state);
	}

	/**
	 * Tick more than one rows/entries at one time
	 * 
	 * @param elements
	 *            An array containing all the objects that are to be ticked
	 * @see setChecked
	 */
	public void setCheckedElements(Object[] elements) {
		viewer.setCheckedElements(elements);
	}

	public void controlMoved(ControlEvent e) {
	}

	/**
	 * Implementation of the ControlListener that allows the row count to adjust
	 * dynamically as the height of the Table is resized. Will only handle
	 * height changes.
	 * 
	 * @param e
	 *            An event defining the composite being resized
	 */
	public void controlResized(ControlEvent e) {
		// The formula for number of rows per page:
		// The total height of the table times (1-w)/height of the row
		int newItemCount = (int) (((((Composite) e.getSource()).getSize()).y / viewer.getTable()
				.getItemHeight() * (1 - 0.04F)));

		PluginLogManager.getLogger(PaginableTable.class).debug(
				"New row count = " + newItemCount);
		// Worked example: height 500 and row height 20 give 500 / 20 = 25 by integer division,
		// then 25 * 0.96 = 24.0, truncated to 24 rows. Any resize, including a width-only one,
		// resets to page 0.
		if (paginator != null)
			paginator.setPageSize(newItemCount);
		// setPageSize has already fired pageChange; this call leaves the field as it is when the
		// page is empty.
		changeCurrentPageField(paginator, currentPageField);
		changeTotalPageLabel(paginator, totalPageLabel);
		layout();
	}

	private void changeTotalPageLabel(IPaginator paginator, Label label) {
		if (paginator == null || label == null)
			return;

		// getTotalPageNumber runs a count query only while the paginator's cursor is open.
		label.setText("of " + paginator.getTotalPageNumber());
	}

	private void changeCurrentPageField(IPaginator paginator, Text text) {
		if (paginator == null || text == null)
			return;

		List list = paginator.getList();
		if (list == null || list.size() <= 0)
			return;
		currentPageField.setText((paginator.getCurrentPageNumber() + 1) + "");
	}

	/**
	 * Set another Query to be paged upon
	 * 
	 * @param q
	 *            The new query for paging
	 */
	public void setQuery(Query q) {
		// The table is not reloaded here; call refresh() to page the new query.
		this.paginator.setQuery(q);
	}

	/**
	 * Removes all objects in the table. Internally, it calls
	 * IManagerModel.removeItem for each entry
	 */
	public void removeAll() {
		// The size is read once, and each pass removes whatever is now at index 0. This relies on
		// removeItem taking the element out of the selection list.
		int size = model.getSelectionInList().getSize();
		for (int i = 0; i < size; i++)
			model.removeItem(model.getSelectionInList().getElementAt(0));
	}

	/**
	 * Removes the objects that were selected in the table
	 */

	public void removeSelected() {

		// The checked elements are taken as an array first, so removing items does not change what
		// the loop walks over.
		Object selectedObjects[] = viewer.getCheckedElements();
		if (selectedObjects == null)
			return;

		for (int i = 0; i < selectedObjects.length; i++) {
			model.removeItem(selectedObjects[i]);
		}
	}

	/**
	 * Must implement ScrollableResources so that paging would work this way.
	 * Refresh the ScrollableResources. Internally, the function calls the
	 * Paginator.
	 * 
	 * @throws Exception
	 *             Thrown by the Paginator when refreshing
	 * @see IPaginator#refresh
	 */
	public void refresh() throws Exception {
		// The paginator's refresh fires pageChange, which resets the page field. The total label
		// is updated afterwards, from a fresh count.
		paginator.refresh();
		changeTotalPageLabel(paginator, totalPageLabel);
		layout();
	}
}
