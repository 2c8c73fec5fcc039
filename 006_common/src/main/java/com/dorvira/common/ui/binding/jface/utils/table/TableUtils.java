/*
 * Static helpers that build a JFace TableViewer for cell-by-cell editing with a TableCursor. The
 * usual order is to create or configure the table, call installColumns and installEditors, then
 * installTableCursor and installTabNavigation. The last two read the viewer's cell editors when
 * they run, so editors installed afterwards get no listeners. The cursor drives editing: mouse
 * clicks, Enter and typed characters open the editor at its cell through editCell, which hides the
 * cursor while an editor is active. The CellEditorListener shows it again when editing ends. A
 * resize listener can stretch the last column, and clicking a reorderable column header sorts the
 * rows.
 */
package com.dorvira.common.ui.binding.jface.utils.table;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class TableUtils {

    /**
     * Defaults to stretching the last column.
     */
    public static Table newDefaultTable(final Composite parent) {
        return newDefaultTable(parent, true);
    }

    public static Table newDefaultTable(final Composite parent, final boolean lastColumnGrabSpace) {
        // Multi-selection, both scrollbars, a border and full-row selection.
        return newDefaultTable(parent, lastColumnGrabSpace, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
    }

    public static Table newDefaultSingleSelectionTable(final Composite parent, final boolean lastColumnGrabSpace) {
        return newDefaultTable(parent, lastColumnGrabSpace, 68416);
    }

    public static Table newDefaultTable(final Composite parent, final boolean lastColumnGrabSpace, final int style) {
        final Table table = new Table(parent, style);
        configureDefaultTable(table, lastColumnGrabSpace, style);
        return table;
    }

    public static void configureDefaultTable(final Table t) {
	configureDefaultTable(t, true, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
	}

    /**
     * Always turns on headers and grid lines; a resize listener is added only when
     * lastColumnGrabSpace is true.
     */
    public static void configureDefaultTable(final Table t, final boolean lastColumnGrabSpace, final int style) {
        final Table table = t;
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        if(lastColumnGrabSpace)
        table.addControlListener(new ControlAdapter() {
            @Override
			public void controlResized(final ControlEvent e) {
                Rectangle area = table.getClientArea();
                Point preferredSize = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                int width = area.width - 2 * table.getBorderWidth();
                if (preferredSize.y > area.height) {
                    // Subtract the scrollbar width from the total column width
                    // if a vertical scrollbar will be required
                    Point vBarSize = table.getVerticalBar().getSize();
                    width -= vBarSize.x;
                }
                Point oldSize = table.getSize();
                int colsWidth = 0;
                int columnCount = table.getColumnCount();
                // With no columns there is nothing to stretch.
                if (columnCount > 0) {
                	int i;
                	// Sums the widths of every column except the last.
                	for (i = 0; i < columnCount - 1; i++){
						colsWidth += table.getColumn(i).getWidth();                  		
                	}
                	TableColumn lastColumn = table.getColumn(columnCount - 1);  
                	int colWidth = lastColumn.getWidth();
                	// The last column is widened only when the other columns plus 60 pixels fit in
                	// the client width. For example, with a client width of 500 and three other
                	// columns of 100 each, 360 < 500, so the last column becomes 500 - 300 - 1 =
                	// 199. If they do not fit, its width is left as it is.
                	if (colsWidth + 60  < area.width) {
                		lastColumn.setWidth(area.width - colsWidth - 1);
                	}
                }
            }
        });
    }

    /**
     * Creates a table column for each column definition and sets the column properties
     */
    public static void installColumns(final TableViewer tableViewer, final AbstractColumn[] colDefs) {
        final Table table = tableViewer.getTable();

        // The titles become the viewer's column properties, so their count and order match
        // colDefs. TableTabNavigation uses that length as the column count.
        final String[] columnNames = new String[colDefs.length];
        for (int i = 0; i < colDefs.length; i++) {
            final TableColumn tc = new TableColumn(table, SWT.LEFT);

            final AbstractColumn columnDefinition = colDefs[i];

            columnNames[i] = columnDefinition.getTitle();
            tc.setText(columnDefinition.getTitle());
            tc.setWidth(columnDefinition.getWidth());
            // Stores the definition on the SWT column under the key "ColumnDefinition", so code
            // holding only the TableColumn can get back to it.
            tc.setData("ColumnDefinition", columnDefinition);

            if (columnDefinition.isReorderable()) {
                tc.addSelectionListener(new SelectionAdapter() {
                    // Each header keeps its own direction. The first click sorts ascending and
                    // every later click flips it, because the sorter is built before the toggle.
                    private int direction = DefaultViewerSorter.ASCENDING;
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        String beanPropertyName = null;
                        // Only PropertyColumn supplies a bean property name; any other column type
                        // gets a sorter built with null.
                        if (columnDefinition instanceof PropertyColumn) beanPropertyName = ((PropertyColumn)columnDefinition).getBoundedProperty();
                        tableViewer.setSorter(new DefaultViewerSorter(beanPropertyName, direction));
                        if (direction == DefaultViewerSorter.ASCENDING) direction = DefaultViewerSorter.DESCENDING;
                        else direction = DefaultViewerSorter.ASCENDING;
                    }});
            }

        }
        tableViewer.setColumnProperties(columnNames);
    }

    /**
     * Creates the cell editors of the column definitions and installs them on the viewer
     */
    public static CellEditor[] installEditors(final TableViewer tableViewer, final AbstractColumn[] colDefs) {
        final Table table = tableViewer.getTable();

        // Entry i belongs to column i. Null entries are skipped when listeners are attached in
        // installTableCursor and installTabNavigation.
        final CellEditor[] editors = new CellEditor[colDefs.length];
        for (int i = 0; i < colDefs.length; i++) {
            final AbstractColumn columnDefinition = colDefs[i];

            editors[i] = columnDefinition.getEditor(table);
        }
        tableViewer.setCellEditors(editors);
        return editors;
    }

    public static TableCursor installTableCursor(final TableViewer tableViewer) {
        // Read now, so only editors installed before this call get the CellEditorListener.
        final CellEditor[] editors = tableViewer.getCellEditors();
        final Table table = tableViewer.getTable();

        final TableCursor cursor = new TableCursor(table, SWT.NONE);

        cursor.addMouseListener(new MouseAdapter() {
            @Override
			public void mouseDown(final MouseEvent e) {
                editCell(tableViewer, cursor);
            }
        });
        cursor.addSelectionListener(new SelectionAdapter() {
            @Override
			public void widgetDefaultSelected(final SelectionEvent e) {
                editCell(tableViewer, cursor);
            }
            @Override
			public void widgetSelected(final SelectionEvent e) {
                // make the selection become reflected in the table
                CellEditor[] cellEditors = tableViewer.getCellEditors();
                // When the cursor moves, the editor of the column it lands on is deactivated. The
                // viewer and table selections are then set to the cursor's row, so the row
                // selection follows the cursor.
                CellEditor cellEditor = cellEditors == null ? null : cellEditors[cursor.getColumn()];
                if (cellEditor != null) {
                    cellEditor.deactivate();
                }
                tableViewer.setSelection(new StructuredSelection(cursor.getRow()), true);
                table.setSelection(new TableItem[] {cursor.getRow()});
            }
        });
        cursor.addKeyListener(new KeyAdapter() {
            @Override
			public void keyPressed(final KeyEvent e) {

                // Ignore pure control/shift key strokes and modified key strokes
                if (e.keyCode == SWT.CONTROL || e.keyCode == SWT.SHIFT
                        || (((e.stateMask & SWT.CONTROL) != 0 || (e.stateMask & SWT.SHIFT) != 0) && (e.keyCode & 4) != 0)) {

					// Command key event
                    // turn off the cursor
                    cursor.setVisible(false);
                    return;
                }

                // Enter opens the editor only when no modifier is held; a modified Enter falls
                // through, and its key code of 13 fails the typing test below.
                if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) && (e.stateMask == SWT.NONE)) {
                    editCell(tableViewer, cursor);
                    return;
                }

                // to start editing with a new value directly from the keyboard
                if (((e.keyCode < 65536 || e.character != 0) && e.keyCode > 31 && e.keyCode != SWT.DEL) ||
                        (e.keyCode == 0 && (e.stateMask == 0 || e.stateMask == SWT.SHIFT))) {
                    editCell(tableViewer, cursor);
                    
                    // Only text editors are seeded: their content becomes the typed character,
                    // with the caret after it. For example, typing 'a' on a text cell starts
                    // editing with "a". Other editors just open.
                    if(tableViewer.getCellEditors()[cursor.getColumn()] instanceof TextCellEditor) {
                    	TextCellEditor editor = (TextCellEditor) tableViewer.getCellEditors()[cursor.getColumn()];
                    	editor.setValue(String.valueOf(e.character));
                    	((Text)editor.getControl()).setSelection(1);
                    }
                    
                }
                return;
            }
        });
        table.addKeyListener(new KeyAdapter() {
            @Override
			public void keyReleased(final KeyEvent e) {
                // Releasing Ctrl while Shift is held, Shift while Ctrl is held, any key with Ctrl
                // held, or an arrow with Shift or Ctrl is ignored here.
                if ((e.keyCode == SWT.CONTROL)
						&& ((e.stateMask & SWT.SHIFT) != 0)) {
                    return;
                }
				if ((e.keyCode == SWT.SHIFT)
						&& ((e.stateMask & SWT.CONTROL) != 0)) {
					return;
				}
				if ((e.keyCode != SWT.CONTROL)
						&& ((e.stateMask & SWT.CONTROL) != 0)) {
					return;
				}

                if ((e.keyCode == SWT.ARROW_RIGHT || e.keyCode == SWT.ARROW_LEFT || e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_DOWN) &&
						((e.stateMask & SWT.SHIFT) != 0 || (e.stateMask & SWT.CONTROL) != 0 )) return;

                // Non-character keys move the cursor to column 0 of the first selected row, or of
                // the top visible row when nothing is selected. The cursor is then shown and
                // focused; an empty table returns with no change.
                if (((e.keyCode >= 65536 && e.character == 0) || e.keyCode <= 31 || e.keyCode == SWT.DEL)
                        && !((e.keyCode == 0) && ((e.stateMask == 0) || (e.stateMask == SWT.SHIFT)))) {
                    // If the event doesn't originate from a character key,
                    // set the cursor to the selected point
                    TableItem[] selection = table.getSelection();
                    TableItem row;
                    if (selection.length == 0) {
                        if (table.getItemCount() == 0) return;
                        row = table.getItem(table.getTopIndex());
                    } else {
                        row = selection[0];
                    }
                    table.showItem(row);
                    cursor.setSelection(row, 0);
                    cursor.setVisible(true);
                    cursor.setFocus();
                    return;
                }

                // to start editing with a new value directly from the keyboard
                editCell(tableViewer, cursor);
                
                // Any other released key opens the editor and seeds a text editor in the same way
                // as keyPressed.
                if(tableViewer.getCellEditors()[cursor.getColumn()] instanceof TextCellEditor) {
                	TextCellEditor editor = (TextCellEditor) tableViewer.getCellEditors()[cursor.getColumn()];
                	editor.setValue(String.valueOf(e.character));
                	((Text)editor.getControl()).setSelection(1);
                }

            }
        });
        
        // handle the cell cursor
		if (editors != null) {
			// One listener instance is shared by every non-null editor, since it only needs the
			// viewer and the cursor.
			CellEditorListener cellEditorListener = new CellEditorListener(tableViewer, cursor);
			for (int i = 0; i < editors.length; i++) {
				if (editors[i] != null) editors[i].addListener(cellEditorListener);		
			}
		}
		return cursor;
	}
    
	/**
	 * Installs the tab navigation: the tab key edits the next cell,
	 * shift+tab the previous one.
	 */
    public static void installTabNavigation(final TableViewer tableViewer, final TableCursor cursor) {
        // One listener is attached to the cursor, the table and each editor control, so Tab moves
        // between cells whether focus is on the cursor or inside an open editor. The editors are
        // read at call time.
        final CellEditor[] editors = tableViewer.getCellEditors();
        final TableTabNavigation tabKeyListener = new TableTabNavigation(cursor, tableViewer);
		// add the tab navigation through table controls
        cursor.addTraverseListener(tabKeyListener); // when the cursor is selected/moved
		tableViewer.getTable().addTraverseListener(tabKeyListener); // when the table receives the focus
		// add the tab navigation through cell editor controls
		if(editors != null){
			for (int i = 0; i < editors.length; i++) {
				// skip editors without a control
				if (editors[i] != null && editors[i].getControl() != null)
					editors[i].getControl().addTraverseListener(tabKeyListener);
			}
		}
	}
    
	/**
	 * Returns at the first editable definition; an empty array gives false.
	 */
	public static boolean hasEditableColumns(AbstractColumn[] colDefs) {
		for (int i = 0; i < colDefs.length; i++) {
			final AbstractColumn columnDefinition = colDefs[i];

			if (columnDefinition.isEditable()) return true;
		}
		return false;
	}


    /**
     * When an edit is applied or cancelled, it selects the cursor's row again in both the viewer
     * and the table and shows the cursor that editCell hid. Value changes in the middle of an edit
     * are ignored.
     */
    private final static class CellEditorListener implements ICellEditorListener {
        TableViewer tableViewer;
        TableCursor cursor;

        public CellEditorListener(final TableViewer tableViewer, final TableCursor cursor) {
            super();
            this.tableViewer = tableViewer;
            this.cursor = cursor;
        }
        public void applyEditorValue() {
            makeCursorVisible();
        }
        private void makeCursorVisible() {
            // make the selection become reflected in the table and make the
            // cursor visible
            if (cursor.getRow() != null) {
                tableViewer.setSelection(new StructuredSelection(cursor.getRow()), true);
                tableViewer.getTable().setSelection(new TableItem[] {cursor.getRow()});
                cursor.setVisible(true);
                cursor.redraw();
            }
        }

        public void cancelEditor() {
            makeCursorVisible();
        }

        public void editorValueChanged(boolean oldValidState, boolean newValidState) {
        }
    }

    /**
     * Open the editor on the currently selected cell
     * 
     * @param tableViewer the table viewer
     * @param cursor the cursor
     */
    static void editCell(final TableViewer tableViewer, final TableCursor cursor) {
        // With no row under the cursor nothing happens. Otherwise the editor opens on the row's
        // data element at the cursor's column.
        if (cursor.getRow() == null) return;
        tableViewer.editElement(cursor.getRow().getData(), cursor.getColumn());
        // The cursor is hidden only if an editor actually became active; a column with no editor
        // leaves it visible.
        cursor.setVisible(!tableViewer.isCellEditorActive());
    }

    public static ComboBoxCellEditor buildComboEditor(final Table table, final List list) {
        // The input list is copied into a new list before null is put at index 0, so the combo
        // starts with a blank "" entry. For example, [A, B] gives the items "", "A", "B", and
        // index 2 maps back to B.
        List allList = new ArrayList(list);
        allList.add(0, null);

        String [] allStringArray = new String[allList.size()];

        for(int i=0; i<allStringArray.length; i++) {
            Object o = allList.get(i);
            if(o != null) allStringArray[i] = o.toString();
            else allStringArray[i] = "";
        }

        ComboBoxCellEditor comboEditor = new ComboBoxCellEditor(table, allStringArray, SWT.FLAT | SWT.READ_ONLY);
        // The object list is stored under "OBJECTS" with the same indexes as the combo items, so a
        // selected index can be mapped back to its object.
        comboEditor.getControl().setData("OBJECTS", allList);

        return comboEditor;
    }
    
    // small demo of a default table
    public static void main(String[] args) {
        // A standalone demo with four 100-pixel columns; resizing the shell stretches the last
        // one.
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());

        Table t = TableUtils.newDefaultTable(shell, true);

        TableColumn tc;

        tc = new TableColumn(t, SWT.NONE);
        tc.setText("tc1");
        tc.setWidth(100);

        tc = new TableColumn(t, SWT.NONE);
        tc.setText("tc2");
        tc.setWidth(100);

        tc = new TableColumn(t, SWT.NONE);
        tc.setText("tc3");
        tc.setWidth(100);

        tc = new TableColumn(t, SWT.NONE);
        tc.setText("tc4");
        tc.setWidth(100);

        shell.open();

        while (! shell.isDisposed()) {
            if (! display.readAndDispatch()) display.sleep();
        }
        display.dispose();
    }
}
