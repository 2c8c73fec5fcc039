/*
 * Contract for holding a list model of objects that callers can create, add, remove or mark
 * changed while listeners watch it.
 */
package com.dorvira.common.ui.binding.model;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public interface IObjectManager {
	public ListModel getManagedObjects();
	public Object createItem();
	public void addItem(Object objToAdd);
	public void markItemChanged(int index);	
	public void removeItem(Object objToRemove);
	public void addListDataListener(ListDataListener l);
	public void removeListDataListener(ListDataListener l);
}
