/*
 * Builds JFace combo, list, table and checkbox-table viewers over a JGoodies SelectionInList, so
 * the widget shows the list's elements and follows its selection. The shorter overloads only fill
 * in defaults: they create the SWT widget with a fixed style and pass null columns or a false
 * editable flag. They then hand over to the overload that takes a ready widget. Each variant sets
 * a SelectionInListProvider before calling setInput. This order matters because JFace passes the
 * new input to the provider's inputChanged, which subscribes to list changes and binds the
 * selection index. Once the input is set, the widget's selection is aligned with the model's
 * current selection index.
 */
package com.dorvira.common.ui.binding.jface.adapter;

import com.dorvira.common.ui.binding.jface.utils.table.AbstractColumn;
import com.dorvira.common.ui.binding.jface.utils.table.TableManager;
import com.dorvira.common.ui.binding.jface.utils.table.TableUtils;
import com.dorvira.common.ui.binding.swt.adapter.selection.SelectionUtils;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;

/**
 * A collection of methods to create commons swt components (almost as for the 
 * ComponentFactory in the Swing API) in the JGoodies way.
 */
public class JFaceComponentFactory  {

	
	/**
	 *	Create and connect a read-only <code>Combo</code> to a SelectionInlist, with 
     *  no further configuration.
	 */
	public static ComboViewer createComboViewer(
			Composite parent,
			com.jgoodies.binding.list.SelectionInList model) {
		// SWT.READ_ONLY stops the user from typing free text, so every choice is one of the
		// model's elements.
		return JFaceComponentFactory.createComboViewer( new Combo( parent, SWT.READ_ONLY) , model );
	}
		/**
	 *	Create and connect a <code>Combo</code> to a SelectionInlist, with 
     *  no configuration.
	 */
	public static ComboViewer createComboViewer(
			Combo combo,
			com.jgoodies.binding.list.SelectionInList model) {
		ComboViewer comboViewer = new ComboViewer(combo);
		// The provider must be installed before setInput, since JFace hands the input to the
		// current provider and rejects setInput without one.
		comboViewer.setContentProvider(new SelectionInListProvider());
		comboViewer.setInput(model);
		// A null model is still accepted as input, but there is no selection index holder to copy
		// from, so the selection step is skipped.
		if ( model != null ) 
			SelectionUtils.updateControlSelection( comboViewer.getCombo() , model.getSelectionIndexHolder());

		return comboViewer;
	}

	/**
	 *	Create and connect a <code>ListViewer</code> to a SelectionInlist, with 
	 *  default values ( SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER )
	 */
	public static ListViewer createListViewer(
			Composite parent,
			com.jgoodies.binding.list.SelectionInList model) {
		// Default list style: several rows may be selected, with both scrollbars and a border.
		return JFaceComponentFactory.createListViewer( new List( parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER) , model );
	}
	
	/**
	 *	Create and connect a <code>ListViewer</code> to a SelectionInList
	 */
	public static ListViewer createListViewer(
			List list, 
			com.jgoodies.binding.list.SelectionInList model) {
		ListViewer listViewer = new ListViewer(list);
		listViewer.setContentProvider(new SelectionInListProvider());
		listViewer.setInput(model);
		if ( model != null ) 
			SelectionUtils.updateControlSelection( listViewer.getControl() , model.getSelectionIndexHolder());
		return listViewer;
	}

	/**
	 *  Table Viewer constructors
	 */

	public static TableViewer createTableViewer(
			Composite parent,
			com.jgoodies.binding.list.SelectionInList model) {
		// Null column definitions make the viewer skip column, label and editor setup.
		return createTableViewer( parent, model, null ); 
	}
	public static TableViewer createTableViewer(
			Composite parent,
			com.jgoodies.binding.list.SelectionInList model,
			AbstractColumn[] colDefs
			) {
		return createTableViewer( TableUtils.newDefaultTable(parent), model, colDefs );
	}
	public static TableViewer createTableViewer(
			Composite parent,
			com.jgoodies.binding.list.SelectionInList model,
			AbstractColumn[] colDefs,
			boolean editable
			) {
		return createTableViewer( TableUtils.newDefaultTable(parent), model, colDefs, editable );
	}
	public static TableViewer createTableViewer(
			Table table, 
			com.jgoodies.binding.list.SelectionInList model) {
		return createTableViewer( table, model, null ); 
	}
	public static TableViewer createTableViewer(
			Table table, 
			com.jgoodies.binding.list.SelectionInList model,
			AbstractColumn[] colDefs
			) {
		// Tables built by the overloads without an editable argument are read-only.
		return createTableViewer( table, model, colDefs, false );		
	}
	
	
	public static CheckboxTableViewer createCheckboxTableViewer(
			Composite parent,
			com.jgoodies.binding.list.SelectionInList model,
			AbstractColumn[] colDefs,
			boolean editable ){
		
		// newCheckList creates its own Table inside the parent, so the default table settings are
		// applied afterwards rather than through newDefaultTable.
		CheckboxTableViewer tableViewer = CheckboxTableViewer.newCheckList(parent, SWT.NONE);		
		TableUtils.configureDefaultTable(tableViewer.getTable());
		
		tableViewer.setContentProvider(new SelectionInListProvider());
		if ( colDefs != null ) {
			TableManager tableManager = new TableManager(colDefs);
			TableUtils.installColumns(tableViewer, colDefs);
			// Cell editing needs both the editable flag and at least one editable column; the
			// TableManager then serves as the cell modifier as well as the label provider.
			if ( editable && TableUtils.hasEditableColumns( colDefs ) ){
				tableViewer.setCellModifier(tableManager);
				TableUtils.installEditors(tableViewer, colDefs);				
			}
			tableViewer.setLabelProvider(tableManager);
			// The cursor and tab navigation depend only on the flag, so they are installed even
			// when no column can be edited.
			if ( editable ) {
				org.eclipse.swt.custom.TableCursor tableCursor = TableUtils.installTableCursor(tableViewer);
				TableUtils.installTabNavigation(tableViewer, tableCursor);				
			}
		}
		tableViewer.setInput(model);
		if ( model != null ) 
			SelectionUtils.updateControlSelection( tableViewer.getControl() , model.getSelectionIndexHolder());
		
		return tableViewer;
	}
	
	
	/**
	 * Shared worker for every plain-table overload; it matches the checkbox variant step for step,
	 * apart from taking an existing Table.
	 */
	public static org.eclipse.jface.viewers.TableViewer createTableViewer(
			Table table, 
			com.jgoodies.binding.list.SelectionInList model,
			AbstractColumn[] colDefs,
			boolean editable
			) {
		// Column setup runs only when colDefs is non-null; without columns the viewer keeps
		// JFace's default label provider.
		TableViewer tableViewer = new TableViewer( table);

		tableViewer.setContentProvider(new SelectionInListProvider());
		if ( colDefs != null ) {
			TableManager tableManager = new TableManager(colDefs);
			TableUtils.installColumns(tableViewer, colDefs);
			if ( editable && TableUtils.hasEditableColumns( colDefs ) ){
				tableViewer.setCellModifier(tableManager);
				TableUtils.installEditors(tableViewer, colDefs);				
			}
			tableViewer.setLabelProvider(tableManager);
			if ( editable ) {
				org.eclipse.swt.custom.TableCursor tableCursor = TableUtils.installTableCursor(tableViewer);
				TableUtils.installTabNavigation(tableViewer, tableCursor);				
			}
		}
		tableViewer.setInput(model);
		if ( model != null ) 
			SelectionUtils.updateControlSelection( tableViewer.getControl() , model.getSelectionIndexHolder());
		return tableViewer;		
	}
	
	
	
}
