/*
 * Shows the elements of a selection list as rows of an SWT table, with one column per entry of a
 * caption-to-property map. Each cell is a bean property of the row's element, read through one
 * shared bean adapter. Each row keeps its element as item data, which cell refreshes and selection
 * reads both rely on. List data events insert, remove or refill rows by index. Selection goes both
 * ways: the table reports one element or a list, and an element or a collection can be selected in
 * the table.
 */
package com.dorvira.common.ui.binding.swt.adapter;

import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.binding.list.SelectionInList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Binds an SWT Table to a {@link SelectionInList}.
 *
 */
public class TableAdapter extends AbstractListAdapter {

    /**
     * Keys are column captions and values are bean property names; column j corresponds to the
     * j-th key in the map's iteration order.
     */
    private Map _colPropertiesByName;
    /**
     * One adapter serves every row: it is pointed at a row's bean just before that row's cells are
     * read.
     */
    private BeanAdapter _adapter = new BeanAdapter(null);

    // Instance creation ******************************************

    public TableAdapter(Composite parent, SelectionInList sel,
                        Map colPropertiesByName) {
        super(sel, new Table(parent, SWT.FULL_SELECTION | SWT.BORDER));

        getTable().setLinesVisible(true);
        getTable().setHeaderVisible(true);

        // Creates the columns based on the names
        // in colProperties - the key contains the column captions
        // the value the bean properties from which to extract the data
        _colPropertiesByName = colPropertiesByName;
        // Keys are read as String captions, so a map with other key types fails here with a
        // ClassCastException.
        Iterator<String> iter = _colPropertiesByName.keySet().iterator();

        while (iter.hasNext()) {
            String name = iter.next();
            TableColumn column = new TableColumn(getTable(), SWT.NONE);
            column.setText(name);
            // The property name is stored on the column so populateRow can find it by column
            // index.
            column.setData("prop", _colPropertiesByName.get(name));
        }

        fillWidgetWithModel();
    }

    public Table getTable() {
        return (Table) _widget;
    }

    /* (non-Javadoc)
     * @see com.dorvira.common.ui.binding.swt.adapter.AbstractListAdapter#fillWidgetWithModel()
     */
    protected void fillWidgetWithModel() {

        // Returns with no rows while the column map is still unset, since cells cannot be filled
        // without columns.
        if (_colPropertiesByName == null) {
            return;
        }

        int size = selectionInList.getSize();

        for (int i = 0; i < size; i++) {
            Object obj = selectionInList.getElementAt(i);
            addRow(obj, i);
        }

        // Packing each column, then the table, sizes them to the text just added.
        for (int i = 0; i < _colPropertiesByName.size(); i++) {
            getTable().getColumn(i).pack();
        }

        getTable().pack();
    }

    private TableItem addRow(Object object, int index) {
        TableItem item = new TableItem(getTable(), SWT.NONE, index);
        _adapter.setBean(object);

        // The element is stored on the item; populateRow reads the bean back from it, and the
        // selection methods return it.
        item.setData(object);

        populateRow(item);

        return item;
    }

    /**
     * Adjusts the columns using bindings per column
     *
     * @precondition 	- bindings must operate on a per object-basis for items in rows
     *				 - TableItem is expected to contain bean as data object
     *
     * @param item	- row whose cells are filled from its bean
     */
    private void populateRow(TableItem item) {

        // Assumes the table has exactly one column per map entry, as the constructor creates.
        _adapter.setBean(item.getData());

        for (int j = 0; j < _colPropertiesByName.size(); j++) {
            TableColumn tc = getTable().getColumn(j);
            String prop = (String) tc.getData("prop");

            // String.valueOf turns a null property value into the text "null".
            item.setText(j, String.valueOf(_adapter.getValue(prop)));
        }
    }

    protected ListDataListener getDataChangeHandler() {
        return new ListDataChangeHandler();
    }

    /* (non-Javadoc)
     * @see com.dorvira.common.ui.binding.swt.adapter.AbstractListAdapter#getSelectedObjectInWidget()
     */
    public Object getSelectedObjectInWidget() {
        TableItem[] all = getTable().getSelection();

        // Returns null for no selection, the bare element for one row, and a List of elements for
        // several.
        if ((all == null) || (all.length <= 0))	{
            return null;
        } else if (all.length == 1) {
            return all[0].getData();
        }


        List allList = new ArrayList();

        for (int i = 0; i < all.length; i++) {
            allList.add(all[i].getData());
        }

        return allList;
    }

    protected void installWidgetSelectionListener() {
        getTable().addSelectionListener(widgetSelectionListener);
    }

    protected void uninstallWidgetSelectionListener() {
        getTable().removeSelectionListener(widgetSelectionListener);
    }

    /**
     * Programmatically changes the selection in the table.
     */
    protected void updateWidgetSelection(Object value) {
        Iterator iter = null;

        // A single value is wrapped in a one-element list so both cases share the loop below.
        if (value instanceof Collection) {
            iter = ((Collection) value).iterator();
        } else {
            iter = Collections.singletonList(value).iterator();
        }

        List indexes = new ArrayList();

        while (iter.hasNext()) {
            Object o = iter.next();
            int index = getIndexForObject(o);


            // Objects not found are skipped; for value [a, x, c] with a at row 0, c at row 2 and x
            // absent, the selection becomes {0, 2}.
            if (index > -1) {
                indexes.add(new Integer(index));
            }
        }

        int i = 0;
        int[] selection = new int[indexes.size()];
        ListIterator iterator = indexes.listIterator();

        while (iterator.hasNext()) {
            Integer index = (Integer) iterator.next();
            selection[i++] = index.intValue();
        }

        // Clearing first makes the new indexes replace the old selection rather than add to it.
        getTable().deselectAll();
        getTable().select(selection);
    }

    /**
     * Listens to changes of the list's data and updates the table rows.
     */
    private class ListDataChangeHandler implements ListDataListener {

        /* (non-Javadoc)
         * @see javax.swing.event.ListDataListener#intervalAdded(javax.swing.event.ListDataEvent)
         */
        public void intervalAdded(ListDataEvent evt) {
            int start = evt.getIndex0();
            int end = evt.getIndex1();

            // Both event indexes are inclusive, so an event 2..3 inserts two rows at positions 2
            // and 3 and shifts later rows down.
            for (int i = start; i <= end; i++) {
                addRow(selectionInList.getElementAt(i), i);
            }
        }

        /* (non-Javadoc)
         * @see javax.swing.event.ListDataListener#intervalRemoved(javax.swing.event.ListDataEvent)
         */
        public void intervalRemoved(ListDataEvent evt) {
            int start = evt.getIndex0();
            int end = evt.getIndex1();
            // Table.remove takes the same inclusive range, so rows start through end are dropped.
            getTable().remove(start, end);
        }

        /* (non-Javadoc)
         * @see javax.swing.event.ListDataListener#contentsChanged(javax.swing.event.ListDataEvent)
         */
        public void contentsChanged(ListDataEvent evt) {
            int start = evt.getIndex0();
            int end = evt.getIndex1();

            // Each changed row is refilled from the bean already stored on its item.
            for (int i = start; i <= end; i++) {
                TableItem it = getTable().getItem(i);
                populateRow(it);
            }
        }
    }
}
