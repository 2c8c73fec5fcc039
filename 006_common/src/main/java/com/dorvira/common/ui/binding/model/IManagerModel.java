/*
 * Contract for the UI model behind a managed object table: it supplies the selection, the new,
 * edit and delete actions, a double-click handler, the table columns, list listener registration
 * and item removal.
 */
package com.dorvira.common.ui.binding.model;

import com.dorvira.common.ui.binding.jface.utils.table.AbstractColumn;
import com.jgoodies.binding.list.SelectionInList;

import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.event.ListDataListener;

public interface IManagerModel {
	 public SelectionInList getSelectionInList();
	 public Action getNewAction();
	 public Action getEditAction();
	 public Action getDeleteAction();
	 public MouseListener getDoubleClickHandler();
	 public AbstractColumn[] getTableColumns();
	 public void addListDataListener(ListDataListener l);
	 public void removeListDataListener(ListDataListener l);
	 public void removeItem(final Object item);
}//end of interface
