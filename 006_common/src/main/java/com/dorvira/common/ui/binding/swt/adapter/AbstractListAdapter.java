/*
 * Keeps an SWT widget's list contents and single selection in step with a JGoodies
 * SelectionInList. Subclasses do the widget-specific work through abstract hooks: filling rows,
 * selecting, reading the selection and handling list changes. The constructor fills and syncs the
 * widget, then attaches three listeners. Widget selection writes the model value, model value
 * changes move the widget selection, and list data changes go to the subclass handler. Disposing
 * the widget, or calling unadapt, detaches them.
 */
package com.dorvira.common.ui.binding.swt.adapter;

import com.jgoodies.binding.list.SelectionInList;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.ListDataListener;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Widget;

/**
 * @see ComboAdapter
 */
public abstract class AbstractListAdapter 
{
    protected SelectionInList  selectionInList;
    protected PropertyChangeListener modelSelectionListener;
    protected SelectionAdapter widgetSelectionListener;
	protected Widget           _widget;
	private ListDataListener   _dataChangeHandler;


	/**
	 * The abstract hooks run inside this constructor, before any subclass field initializers, so
	 * implementations may rely only on the fields assigned here. The widget is filled and its
	 * selection set from the model value before the selection listeners are attached.
	 */
	public AbstractListAdapter(
        SelectionInList selectionInList,
        Widget          widget) 
	{
        modelSelectionListener = new ModelSelectionHandler();
        widgetSelectionListener = new WidgetSelectionHandler();
        this.selectionInList = selectionInList;
		_widget              = widget;
        installDisposeListener();
        fillWidgetWithModel();
        updateWidgetSelection(selectionInList.getValue());
        installWidgetSelectionListener();
        installModelSelectionListener();
        installModelListener();
	}

	private void installDisposeListener() 
    {
        _widget.addDisposeListener(
            new DisposeListener() 
			{
				public void widgetDisposed(DisposeEvent e) 
				{
					// Detaches itself before tearing down the bindings.
					_widget.removeDisposeListener(this);
					unadapt();
				}
			});
	}

	protected void updateModelSelection() 
    {
        // A widget with nothing selected yields null, which leaves the model value unchanged
        // rather than clearing it.
        Object sel = getSelectedObjectInWidget();
        if(sel != null)
        {
		    selectionInList.setValue(getSelectedObjectInWidget());
        }
	}

    public abstract Object getSelectedObjectInWidget();
    
	protected void installModelListener()
    {
        // The guard keeps a second call from registering another data listener on the list model.
        if ( _dataChangeHandler == null )
        {
		    _dataChangeHandler = getDataChangeHandler();
            selectionInList.getListModel().addListDataListener(_dataChangeHandler);
        }
    }
    
	protected void installModelSelectionListener()
    {
		selectionInList.addValueChangeListener(modelSelectionListener);
    }
    
    protected abstract ListDataListener getDataChangeHandler();
    
    protected abstract void installWidgetSelectionListener();

    protected abstract void uninstallWidgetSelectionListener();
    
    protected abstract void fillWidgetWithModel();

	protected abstract void updateWidgetSelection(Object value);

	public void unadapt() {
        uninstallWidgetSelectionListener();
        uninstallModelSelectionListener();
        uninstallModelListener();
    }

	private void uninstallModelListener()
    {
		if ( selectionInList != null )
        {
		    selectionInList.getListModel().removeListDataListener(_dataChangeHandler);
        }
		
    }

	private void uninstallModelSelectionListener()
    {
		if ( selectionInList != null )
		selectionInList.removeValueChangeListener(modelSelectionListener);
    }

	/**
	 * Finds the first element that is equal by equals. For elements [a, b, c] and b it returns 1;
	 * it returns -1 for null or an absent object.
	 */
	protected int getIndexForObject(Object o) 
    {
        if(o != null)
        {
            int size = selectionInList.getListModel().getSize();
	        for (int i = 0; i < size; i++)
            {
		        if (o.equals(selectionInList.getListModel().getElementAt(i)))
			        return i;
            }
        }
        return -1;
	}

	protected class ModelSelectionHandler implements PropertyChangeListener 
    {
		public void propertyChange(PropertyChangeEvent evt)
        {
			updateWidgetSelection(evt.getNewValue());
		}
	}

	protected class WidgetSelectionHandler extends SelectionAdapter 
    {
		public void widgetSelected(SelectionEvent e) 
        {
			updateModelSelection();
		}
	}
}
