/*
 * Acts as both the label provider and the cell modifier of a JFace table, driven by one array of
 * column definitions. Text and image requests select a column by index into that array. Editing
 * callbacks name a column by a property string, resolved through a map keyed by column title, so
 * the viewer's column properties must equal those titles.
 */
package com.dorvira.common.ui.binding.jface.utils.table;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableItem;

public class TableManager extends LabelProvider implements ITableLabelProvider, ICellModifier {

    /** List of ColumnDefinitions  */
    private AbstractColumn[] _definition;
    /**
     * put overwrites, so when two columns share a title the later one wins.
     */
    private Map defByName = new HashMap();

    public TableManager(final AbstractColumn[] definition) {
        _definition = definition;

        for (int i = 0; i < definition.length; i++) {
            final AbstractColumn def = definition[i];
            defByName.put(def.getTitle(), def);
        }
    }

    public boolean canModify(Object element, final String property) {
        // A property that matches no title yields null here, and the call then throws
        // NullPointerException.
        return getDefinition(property).isEditable();
    }

    private AbstractColumn getDefinition(final String property) {
        return (AbstractColumn)defByName.get(property);
    }

    public Object getValue(Object element, final String property) {
        final AbstractColumn colDefinition = getDefinition(property);
        return colDefinition.getEditorValue(element);
    }

    public void modify(Object element, final String property, final Object value) {
        // The viewer may pass the TableItem itself; it is unwrapped so the column writes to the
        // row's data object.
        if (element instanceof TableItem) element = ((TableItem)element).getData();
        final AbstractColumn colDefinition = getDefinition(property);
        colDefinition.setValue(element, value);
    }

    public String getColumnText(Object element, final int columnIndex) {
        if (element instanceof TableItem) element = ((TableItem)element).getData();

        final Object rendererValue = _definition[columnIndex].getRendererValue(element);
        // A null renderer value gives null text rather than the string "null".
        if (rendererValue != null) return rendererValue.toString();
        else return null;
    }

    public Image getColumnImage(final Object element, final int columnIndex) {
        // Unlike getColumnText, this passes the element on without unwrapping a TableItem.
        return _definition[columnIndex].getRendererImage(element);
    }

}
