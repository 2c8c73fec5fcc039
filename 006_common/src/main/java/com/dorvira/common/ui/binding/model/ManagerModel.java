/*
 * Shared base for list managers: wraps an object manager's list in a SelectionInList and exposes
 * New, Edit and Delete Swing actions that act on it. New creates an item, lets the subclass editor
 * fill it, adds it only if the editor was not cancelled, and then selects it. Edit and Delete are
 * re-enabled or disabled whenever the selection switches between empty and non-empty. Subclasses
 * supply the table columns and the editor, whose result true means cancelled. List listeners,
 * removal and paging are passed straight to the object manager.
 */
package com.dorvira.common.ui.binding.model;

import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.ui.binding.jface.utils.table.AbstractColumn;
import com.dorvira.common.ui.paging.IPaginator;
import com.jgoodies.binding.list.SelectionInList;

import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.ListDataListener;

public abstract class ManagerModel implements IPaginableManagerModel {

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("GVCommonUIExt");
	
	/**
	 * The object manager owns the managed list; every add, remove and change notification goes
	 * through it.
	 */
	private IPaginableObjectManager objectManager = null;
	private SelectionInList selection;
	private Action newAction;
	private Action editAction;
	private Action deleteAction;
		
	public ManagerModel(IPaginableObjectManager objectManager) {
		this.objectManager = objectManager;
		// initModels must run before initEventHandling, because the listener is attached to the
		// selection that initModels creates.
		initModels();
		initEventHandling();
	}

	/**
	 * Protected and called from the constructor, so an override runs before the subclass's own
	 * field initializers have run.
	 */
	protected void initModels() {
		selection = new SelectionInList(objectManager.getManagedObjects());
		newAction = new NewAction();
		editAction = new EditAction();
		deleteAction = new DeleteAction();
	}
	
	private void updateActionEnablement() {
		boolean hasSelection = getSelectionInList().hasSelection();
		getEditAction().setEnabled(hasSelection);
		getDeleteAction().setEnabled(hasSelection);
	}
	
	private void initEventHandling() {
		// The listener reacts only to changes of the empty state, so enablement is recomputed when
		// the selection becomes empty or non-empty, not on every change of the selected item.
		selection.addPropertyChangeListener(
				"selectionEmpty", new SelectionEmptyHandler());
	}
	
	public SelectionInList getSelectionInList() {
		return selection;
	}

	public Action getNewAction() {
		return newAction;
	}

	public Action getEditAction() {
		return editAction;
	}

	public Action getDeleteAction() {
		return deleteAction;
	}

	public abstract AbstractColumn[] getTableColumns();

	public void addListDataListener(ListDataListener l) {
		objectManager.addListDataListener(l);	
	}

	public void removeListDataListener(ListDataListener l) {
		objectManager.removeListDataListener(l);	
	}

	private class NewAction extends AbstractAction {
		
		NewAction() {
			super("New…");			
		}
		
		public void actionPerformed(ActionEvent e) {
			// The old size is kept only for the log line, e.g. old size 4 and new size 5 after a
			// successful add.
			int old = objectManager.getManagedObjects().getSize();
			Object obj = createAndAddItem();
			
            PluginLogManager.getLogger(ManagerModel.class)
                    .info("Add " + obj + ". New size = " + objectManager.getManagedObjects().getSize()
                            + ", old size = " + old);
			// When the editor was cancelled or the add failed, obj is null and null is passed as
			// the selection.
			getSelectionInList().setSelection(obj);			
		}
	}
	
	/**
	 * Returns false instead of throwing when the manager rejects the object; any Throwable is
	 * caught and its stack trace printed.
	 */
	public boolean addItem(Object objToAdd) {
		try {
			objectManager.addItem(objToAdd);
			return true;
		}
		catch(Throwable t) {
			t.printStackTrace();
			return false;
		}
	}
	
	private Object createAndAddItem() {
		// The new item is added here only after the editor returns not cancelled and the add
		// succeeds.
		Object newObject = objectManager.createItem();
		
		boolean canceled = openObjectEditor(newObject);
		
		if(!canceled && addItem(newObject)) {			
			return newObject;
		}
		return null;
	}

	 /**
	  * Opens an editor for the given object; returns true if the edit was cancelled.
	  */
	 protected abstract boolean openObjectEditor(Object obj);
	
	private void editSelectedItem() {
		// The selected object is edited in place; on acceptance the manager is told through
		// markItemChanged which index changed.
		boolean canceled = openObjectEditor(getSelectedItem());
		if(!canceled)
		    objectManager.markItemChanged(getSelectedIndex());
	}
	private Object getSelectedItem() {
		return getSelectionInList().getSelection();
	}
	private int getSelectedIndex() {
		return getSelectionInList().getSelectionIndex();
	}

	//Edit Action ///////////////////////////////////////////////
	private class EditAction extends AbstractAction {
		
		EditAction() {
			super("Edit…");			
		}
		
		public void actionPerformed(ActionEvent e) {
			editSelectedItem();
		}
	}

	//Delete Action ///////////////////////////////////////////////
	private void deleteSelectedItem() {
		// Removes the selected object directly, with no confirmation step.
		objectManager.removeItem(getSelectedItem());
	}
	
	public void removeItem(final Object element) {
		objectManager.removeItem(element);		
	}
	
	private class DeleteAction extends AbstractAction {
		
		DeleteAction() {
			super("Delete…");			
		}
		
		public void actionPerformed(ActionEvent e) {
			deleteSelectedItem();
		}
	}
	
	
	private class SelectionEmptyHandler implements PropertyChangeListener {
		 public void propertyChange(PropertyChangeEvent evt) {
			 updateActionEnablement();
		 }		
	 }

	/**
	 * Returns null, so this base supplies no double-click handler.
	 */
	public MouseListener getDoubleClickHandler() {
		return null;	
	 }

	public IPaginator getPaginator() {		
		return objectManager.getPaginator();
	}
	 
}//end of class
