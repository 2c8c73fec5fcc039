/*
 * Binds a single-selection, bordered SWT List to a SelectionInList, with each row showing the
 * String.valueOf text of its element. A row chosen in the list becomes the model value, and a
 * model value change selects the matching row. List data events from the model are mirrored row by
 * row at the same indices, so row i keeps standing for element i.
 */
package com.dorvira.common.ui.binding.swt.adapter;

import com.jgoodies.binding.list.SelectionInList;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * @see ComboAdapter
 */
public final class ListAdapter extends AbstractListAdapter {

	public ListAdapter(
	    Composite parent,
		SelectionInList selection) 
    {
	    // The widget is created here and handed to the superclass, which fills and wires it.
	    super(selection, new org.eclipse.swt.widgets.List(parent,SWT.SINGLE|SWT.BORDER));
	}
	
	/**
	 * @see com.dorvira.common.ui.binding.swt.adapter.AbstractListAdapter#installWidgetSelectionListener()
	 */
	protected void installWidgetSelectionListener()
    {
		getList().addSelectionListener(widgetSelectionListener);
	}
	
	/**
	 * @see com.dorvira.common.ui.binding.swt.adapter.AbstractListAdapter#uninstallWidgetSelectionListener()
	 */
	protected void uninstallWidgetSelectionListener()
    {
		getList().removeSelectionListener(widgetSelectionListener);
	}

	/**
	 * @see com.dorvira.common.ui.binding.swt.adapter.AbstractListAdapter#fillWidgetWithModel()
	 */
	protected void fillWidgetWithModel()
    {
		for (int i = 0; i < selectionInList.getSize(); i++)
			getList().add(String.valueOf(selectionInList.getElementAt(i)));
	}

	/**
	 * @see com.dorvira.common.ui.binding.swt.adapter.AbstractListAdapter#getDataChangeHandler()
	 */
	protected ListDataListener getDataChangeHandler() {
		return new ListAdapter.ListDataChangeHandler();
	}
	
	/**
	 * @see com.dorvira.common.ui.binding.swt.adapter.AbstractListAdapter#updateWidgetSelection(java.lang.Object)
	 */
	protected void updateWidgetSelection(Object selection) {
		// Matches by identity (==), not equals. A null value, or one not found among the elements,
		// deselects every row.
		if (selection != null ) {
			int size = selectionInList.getListModel().getSize();
			for (int i = 0; i < size; i++)
		 {
				if (selectionInList.getListModel().getElementAt(i) == selection) {
					getList().select(i);
					return;
		}
	}
		}
		getList().deselectAll();
	}

	public List getList() {
		return (org.eclipse.swt.widgets.List) _widget;
	}
	
	@Override
	public Object getSelectedObjectInWidget() 
	{
        int selectionIndex = getList().getSelectionIndex();
        if (selectionIndex == -1)
            return null;
        // A selected row index with no matching element in the model is reported as
        // IllegalStateException.
        if (selectionIndex < selectionInList.getSize())
            return selectionInList.getElementAt(selectionIndex);
        throw new IllegalStateException("index:" + selectionIndex + " > " + selectionInList.getSize());
	}
	
	private class ListDataChangeHandler implements ListDataListener 
	{
		public void intervalAdded(ListDataEvent evt) 
		{
			int start = evt.getIndex0();
			int end = evt.getIndex1();
			// Indices are inclusive: an event with index0 2 and index1 3 inserts two rows, at
			// positions 2 and 3.
			for (int i = start; i <= end; i++) 
			{
				getList().add(String.valueOf(selectionInList.getElementAt(i)), i);
			}
		}

		public void intervalRemoved(ListDataEvent evt) 
		{
            int start = evt.getIndex0();
			int end = evt.getIndex1();
            // SWT's ranged remove takes an inclusive end, matching the ListDataEvent range.
            getList().remove(start, end);
		}

		public void contentsChanged(ListDataEvent evt) 
		{
			int start = evt.getIndex0();
			int end = evt.getIndex1();
			for (int i = start; i <= end; i++) 
			{
                // Each changed row is replaced in place by removing it and inserting the element's
                // new text at the same index.
                getList().remove(i);
				getList().add(String.valueOf(selectionInList.getElementAt(i)), i);
			}
		}
	}
}
