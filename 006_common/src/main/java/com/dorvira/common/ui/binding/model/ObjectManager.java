/*
 * Base for managers that hold objects in one observable ArrayListModel, filled either from a given
 * list or from a paginator. In paged mode it registers as the paginator's page listener and
 * refills the same model instance on each page change, so listeners attached through
 * addListDataListener keep receiving events. Subclasses only supply createItem.
 */
package com.dorvira.common.ui.binding.model;

import com.dorvira.common.ui.paging.IPaginator;
import com.dorvira.common.ui.paging.PageChangeEvent;
import com.dorvira.common.ui.paging.PageChangeListener;
import com.jgoodies.binding.list.ArrayListModel;

import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public abstract class ObjectManager implements IPaginableObjectManager, PageChangeListener {

	protected ArrayListModel managedObjects = null;
	
	private IPaginator paginator = null;
	
	/**
	 * List mode: the paginator stays null, so getPaginator returns null.
	 */
	public ObjectManager(List objects) {		
		managedObjects = new ArrayListModel(objects);
	}

	/**
	 * Registers before reading the first page; a null page list gives an empty model.
	 */
	public ObjectManager(IPaginator paginator) {
		this.paginator = paginator;
		this.paginator.addPageChangeListener(this);
		List list = paginator.getList();
		if(list == null)
			managedObjects = new ArrayListModel();
			else
				managedObjects = new ArrayListModel(list);		
	}
	
	public void pageChange(PageChangeEvent evt) {
		List list =  paginator.getList();
		// Cleared even when the new page list is null, so the view then shows no rows.
		managedObjects.clear();	
		
		if(list != null)
			managedObjects.addAll(list);
	}
	
	public IPaginator getPaginator() {
		return paginator;
	}
	
	public ListModel getManagedObjects() {
		return managedObjects;
	}
	
	public abstract Object createItem();
	
	public void addItem(Object objToAdd) {
		managedObjects.add(objToAdd);
	}
	
	public void markItemChanged(int index) {
		managedObjects.fireContentsChanged(index);
	}
	
	public void removeItem(Object objToRemove) {
		managedObjects.remove(objToRemove);
	}
	
	 public void addListDataListener(ListDataListener l) {
		managedObjects.addListDataListener(l);
	}
	
	 public void removeListDataListener(ListDataListener l) {
		 managedObjects.removeListDataListener(l);
	 }
	 
}//end of class
