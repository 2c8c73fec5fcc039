/*
 * Keeps a plain list of objects in a list model with a selection over it, and rebuilds both when
 * the list is replaced; no paginator is set.
 */
package com.dorvira.common.ui.binding.model;

import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.list.SelectionInList;

import java.util.List;

public class CategoryManager extends ObjectManager {
	
	private SelectionInList selection;
	
	public CategoryManager(List objects) {
		super(objects);
		initModels();
	}

	public Object createItem() {
		return null;
	}

	protected void initModels() {
		selection = new SelectionInList(getManagedObjects());
			
	}
	
	public SelectionInList getSelectionInList() {
		return selection;
	}

	/**
	 * Builds a new model and a new selection; listeners and selection holders attached earlier
	 * stay on the old ones.
	 */
	public void setList(List list) {
		managedObjects = new ArrayListModel(list);
		selection = new SelectionInList(getManagedObjects());
	}//setList

}//end of class
