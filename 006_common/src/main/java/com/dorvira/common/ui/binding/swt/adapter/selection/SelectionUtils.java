package com.dorvira.common.ui.binding.swt.adapter.selection;

import com.jgoodies.binding.value.ValueModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

public class SelectionUtils {
    /**
     * Return the selection index for a combo, table or list.
     *
     * @see Combo#getSelectionIndex()
     * @see Table#getSelectionIndex()
     * @see List#getSelectionIndex()
     * @return The selection index
     * @throws IllegalArgumentException
     *             if the control is not [Combo, List or Table]
     */
    public static int getSelectionIndex(final Widget widget) {
        if (widget instanceof Combo) {
            return ((Combo) widget).getSelectionIndex();
        }
        if (widget instanceof Table) {
            return ((Table) widget).getSelectionIndex();
        }
        if (widget instanceof List) {
            return ((List) widget).getSelectionIndex();
        }
        throw new IllegalArgumentException(widget + " not handled by WidgetSelectionUpdater");
    }

    /**
     * Update the selection on a widget (combo, list or table) from a ValueModel whose value is a number.
     */
    public static void updateControlSelection(final Widget control, final ValueModel selection) {
        updateControlSelection(control, selection.getValue());
    }

    /**
     * Update the selection on a widget (combo, list or table) from the value if a number.
     *
     * @param selection
     *            Must be number
     */
    public static void updateControlSelection(final Widget control, final Object selection) {
        if (selection instanceof Number) {
            final int index = ((Number) selection).intValue();
            if (control instanceof Combo) {
                updateComboSelection((Combo) control, index);
            }
            else if (control instanceof Table) {
                updateTableSelection((Table) control, index);
            }
            else if (control instanceof List) {
                updateListSelection((List) control, index);
            }
            else {
                throw new IllegalArgumentException(control + " not handled by WidgetSelectionUpdater");
            }

        }
        else {
            throw new IllegalArgumentException(selection + " must be a Number");
        }
    }

    public static void updateListSelection(List list, int index) {
        if (index >= 0) {
            list.select(index);
            list.notifyListeners(SWT.Selection, null);
        }
        else {
            list.deselectAll();
        }
    }

    public static void updateComboSelection(Combo combo, int index) {
        if (index >= 0) {
            combo.select(index);
            combo.notifyListeners(SWT.Selection, null);
        }
        else {
            combo.deselectAll();
        }

    }

    public static void updateTableSelection(Table table, int index) {
        if (index >= 0) {
            table.select(index);
            table.notifyListeners(SWT.Selection, null);
        }
        else {
            table.deselectAll();
        }
    }
}
