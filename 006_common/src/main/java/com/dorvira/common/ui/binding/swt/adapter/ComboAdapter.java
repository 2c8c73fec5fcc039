package com.dorvira.common.ui.binding.swt.adapter;

import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.eclipse.swt.widgets.Combo;

/**
 * Adapts a combo box to a SelectionInList model.
 * <p>
 * Updates the selection in the model whenever the 
 * combo box sends a selection event.<p>
 * 
 * Provides access to the combo box through 
 * the accessor <code>getCombo()</code>.
 */
public class ComboAdapter extends AbstractListAdapter 
{
	private ValueModel selectionHolder;

	// Instance creation ****************************************************/

	/**
	 * Constructs a ComboAdapter combo for the given list items.
	 *
	 * @param items             the list items
	 * @param selectionHolder a ValueModel that holds the selected item
   * @see #ComboAdapter(Combo, ListModel, ValueModel)
	 * @see #ComboAdapter(Combo, SelectionInList)
	 * @throws NullPointerException if items or selectionHolder is null
	 */
	public ComboAdapter(
        Combo      combo, 
        java.util.List       items,
        ValueModel selectionHolder) 
    {
        this(combo, new SelectionInList(items), selectionHolder, false);
	}

	/**
	 * Constructs a ComboAdapter for the given list model,
	 * selection index holder, and the selection holder. Clients are free to
	 * give a SelectionInList list model holder or an ordinary ListModel.
	 *
	 * @param combo the widget to be adapted
	 * @param listModel      the ListModel that provides list items
	 * @param selectionHolder  holds the selected item
	 */
	public ComboAdapter(
		Combo      combo,
		ListModel  listModel, 
		ValueModel selectionHolder) {

		this(combo, new SelectionInList(listModel), selectionHolder, false);
	}

	/**
	 * Constructs a ComboAdapter combo for the given list items.
	 *
	 * @param items             the list items
	 * @param selectionHolder a ValueModel that holds the selected item
   * @see #ComboAdapter(Combo, ListModel, ValueModel)
	 * @see #ComboAdapter(Combo, SelectionInList)
	 * @throws NullPointerException if items or selectionHolder is null
	 */
	public ComboAdapter( 
        Combo          combo,
        Object[]       items,  
        ValueModel     selectionHolder) 
    {
        this(combo, new SelectionInList(items), selectionHolder, false);
	}

	/**
	 * Constructs a ComboAdapter combo using the given list holder and
	 * selection holder.<p>
	 * The list holder value is expected to either provide a ListModel (preferrably
	 * a SelectionInList) or an array or list of items (which will be wrapped
	 * as ValueHoldor in a SelectionInList).
	 *
	 * @param combo             the combo box to be adapted
	 * @param listHolder      the ValueModel holds a list model or list items
	 * @param selectionHolder a ValueModel that holds the selected item
     * @see #ComboAdapter(Combo, ListModel, ValueModel)
	 * @see #ComboAdapter(Combo, SelectionInList)
	 * @throws NullPointerException if items or selectionHolder is null
	 */
	public ComboAdapter(
		Combo     combo,
		ValueModel listHolder, 
		ValueModel selectionHolder) {

		this(combo, new SelectionInList(listHolder), selectionHolder, false);
	}

	/**
	 * Constructs a ComboAdapter combo for the given list model that
	 * also provides access to the selection index holder.
	 * Clients should construct the list model with the selection index
	 * holder, for example by using a SelectionInList instance.
	 *
	 * @param combo             the combo box to be adapted
	 * @param selectionInList a list model that provides access to a selection
	 * @see #ComboAdapter(Combo, Object[], ValueModel)
	 */
	public ComboAdapter(
        Combo         combo, 
        SelectionInList selectionInList) {

		this(combo, selectionInList, null, true);
	}


	// Common Instance Initialization

	protected ComboAdapter(
        Combo         combo,
        SelectionInList selectionInList,
        ValueModel selectionHolder,
        boolean inListOnly) 
    {
        super(selectionInList, combo);
		if ((!inListOnly) && ( selectionHolder == null) )
			throw new NullPointerException("The selectionHolder must not be null");
		this.selectionHolder = selectionHolder;
		if ( this.selectionHolder != null )
		{
			selectionInList.setValue(this.selectionHolder.getValue());
		}
	}

	public void unadapt() {
		super.unadapt();
		if (selectionHolder != null )
		{
			selectionHolder.removeValueChangeListener(modelSelectionListener);
		}
		if (selectionInList != null )
		{
			selectionInList.removeValueChangeListener(modelSelectionListener);
		}
	}

	// Public API ***********************************************************/

	/**
	 * Returns the combo this ComboAdapter is adapting.
	 */
	public Combo getCombo() {
		return (Combo) _widget;
	}

	// Façade: Delegate -> internal list model

	protected void fillWidgetWithModel() 
    {
		for (int i = 0; i < selectionInList.getSize(); i++) 
        {
			getCombo().add(String.valueOf(selectionInList.getElementAt(i)), i);
		}
	}

	protected ListDataListener getDataChangeHandler()
    {
		return new ComboAdapter.ListDataChangeHandler();
	}

	// Selection synching for combo box and SelectionInList

	protected void installWidgetSelectionListener() {
		getCombo().addSelectionListener(widgetSelectionListener);
	}

	protected void uninstallWidgetSelectionListener() {
		getCombo().removeSelectionListener(widgetSelectionListener);
	}

	protected void updateModelSelection() 
    {
		super.updateModelSelection();
		if(selectionHolder != null)selectionHolder.setValue(getSelectedObjectInWidget());
	}

	@Override
	public Object getSelectedObjectInWidget() 
	{
        int selectionIndex = getCombo().getSelectionIndex();
        if (selectionIndex == -1)
            return null;
        if (selectionIndex < selectionInList.getSize())
            return selectionInList.getElementAt(selectionIndex);
        throw new IllegalStateException("index:" + selectionIndex + " > " + selectionInList.getSize());
	}

	protected void updateWidgetSelection(Object selection) 
    {
		updateSelectionInListSilently(selection);
		updateSelectionHolderSilently(selection);
		if (selection != null ) 
        {
			// Find the Object in the list and select it in the Combo box
            int indexForObject = getIndexForObject(selection);
			if(indexForObject > - 1)
            {
				getCombo().select(indexForObject);
                return;
            }
		}
		getCombo().clearSelection();
        getCombo().deselectAll();
	}

	// Avoid cycles when updating both models

	private void updateSelectionHolderSilently(Object newValue) {
		if ( selectionHolder == null )
            return;
		selectionHolder.removeValueChangeListener(modelSelectionListener);
		selectionHolder.setValue(newValue);
		selectionHolder.addValueChangeListener(modelSelectionListener);
	}

	private void updateSelectionInListSilently(Object newValue) {
		selectionInList.removeValueChangeListener(modelSelectionListener);
		selectionInList.setValue(newValue);
		selectionInList.addValueChangeListener(modelSelectionListener);
	}

	// Helper Classes *******************************************************/

	private class SelectionInListValueChangeHandler 
    implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			updateSelectionHolderSilently(evt.getNewValue());
		}
	}

	private class ListDataChangeHandler implements ListDataListener {
		public void intervalAdded(ListDataEvent evt) {
			int start = evt.getIndex0();
			int end = evt.getIndex1();
			for (int i = start; i <= end; i++)
            {
                Object value = selectionInList.getElementAt(i);
                if((value == null)||(value.toString()==null))
                {
                    value = "";
                }
				getCombo().add(String.valueOf(value), i);
            }
		}

		public void intervalRemoved(ListDataEvent evt) 
        {
            int start = evt.getIndex0();
			int end = evt.getIndex1();
            getCombo().remove(start, end);
		}

		public void contentsChanged(ListDataEvent evt) 
        {
			int start = evt.getIndex0();
			int end = evt.getIndex1();
			for (int i = start; i <= end; i++) 
            {
                getCombo().remove(i);
                Object value = selectionInList.getElementAt(i);
                if((value == null)||(value.toString()==null))
                {
                    value = "";
                }
				getCombo().add(String.valueOf(value), i);
			}
		}
	}
}
