package com.dorvira.common.ui.binding.jface.utils.table;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;

public class TableTabNavigation implements TraverseListener {
	
	public static final String END_TABLE_REACHED_HANDLER_KEY = "END_TABLE_REACHED_HANDLER";

    /** The cursor */
    final TableCursor cursor;

    /** The table viewer */
    final TableViewer tableViewer;

    public static interface TableEndHandler {
    	public int getRowIndex();
    }    

    /**
     * Create a new Key listener for the table cursor
     */
    public TableTabNavigation(final TableCursor cursor, final TableViewer tableViewer) {
        this.cursor = cursor;
        this.tableViewer = tableViewer;
    }

	public void keyTraversed(final TraverseEvent e) {
		// tab edits the next cell, shift+tab the previous one
		if (e.keyCode == SWT.TAB) {
            if (e.stateMask == SWT.NONE) {
                editNextCell(tableViewer, cursor);
                e.doit = false;
            } else if (e.stateMask == SWT.SHIFT) {
                editPreviousCell(tableViewer, cursor);
                e.doit = false;
            }
        }	
	}

    /**
     * Open the editor on the currently selected cell after incrementing the cell
     * 
     * @param tableViewer the table viewer
     * @param cursor the cursor
     */
    static void editNextCell(final TableViewer tableViewer, final TableCursor cursor) {
        int col = cursor.getColumn();

        if (cursor.getRow() != null) {
            int row = tableViewer.getTable().indexOf(cursor.getRow());
    		// first Go to next column if possible
            if(col < tableViewer.getColumnProperties().length - 1) {
        		col ++;
            } else {
            	col = 0;
            	row ++;
            	// go to next row if possible, otherwise handle it
                if(row >= tableViewer.getTable().getItemCount()) {
                    row = handleTableEnd(tableViewer);
                } 
            }

            // Loop till next editable cell is found
            final CellEditor[] cellEditors = tableViewer.getCellEditors();
            if (cellEditors != null && col < cellEditors.length) {

	            for (int i = col; i < cellEditors.length; i++) {
	                if (cellEditors[i] != null) {
	                    col = i;
	                    break;
	                }
	            }
            }
            editCell(tableViewer, cursor, row, col);
        }
    }
    
    private static int handleTableEnd(final TableViewer tableViewer) {
    	final TableEndHandler handler = (TableEndHandler)tableViewer.getTable().getData(END_TABLE_REACHED_HANDLER_KEY);
    	if (handler != null) return handler.getRowIndex();
    	else return 0;
    }
    
    /**
     * Open the editor on the currently selected cell after decrementing the cell
     * 
     * @param tableViewer the table viewer
     * @param cursor the cursor
     */
    static void editPreviousCell(final TableViewer tableViewer, final TableCursor cursor) {
        int col = cursor.getColumn();
        if (cursor.getRow() != null) {
            int row = tableViewer.getTable().indexOf(cursor.getRow());

            if(col > 0) {
            	col--;
            } else {
                col = tableViewer.getColumnProperties().length - 1;
                row--;
                if(row < 0) row = tableViewer.getTable().getItemCount() - 1;
            }
            editCell(tableViewer, cursor, row, col);
        }        
        
    }
    
	/*
	 * Moves the cursor to the given cell and opens its editor
	 */
    private static void editCell(final TableViewer tableViewer, final TableCursor cursor, final int row, final int col) {
        cursor.setSelection(row, col);
        cursor.notifyListeners(SWT.Selection, null);
        TableUtils.editCell(tableViewer, cursor);    	
    }

}
