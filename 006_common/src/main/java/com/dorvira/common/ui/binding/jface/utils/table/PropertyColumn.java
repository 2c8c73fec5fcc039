/*
 * Binds a table column to one named property of each row bean and reads or writes it through one
 * reusable PropertyAdapter. Each method points that adapter at the row bean it is given before it
 * touches the value. Rendering returns the value's string form. Editing passes the raw value
 * through the CellEditorValueConverter picked for the column's editor. setValue first looks up the
 * property's declared type, so the editor value can be converted back before it is written.
 */
package com.dorvira.common.ui.binding.jface.utils.table;

import com.dorvira.common.log.PluginLogManager;
import com.jgoodies.binding.beans.BeanUtils;
import com.jgoodies.binding.beans.PropertyAdapter;

import java.beans.PropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;

public class PropertyColumn extends AbstractColumn {

    String _boundedProperty;
    /**
     * Created with a null bean and rebound with setBean on every read or write, so one instance
     * serves all rows of the column.
     */
    private PropertyAdapter _propertyAdapter;

    /**
     * @wbp.parser.constructor
     */
    public PropertyColumn(String title, String boundedProperty) {
        this(title, boundedProperty, false);
    }

    public PropertyColumn(String title, String boundedProperty, boolean editable) {
        // Defaults to a width of 100, reordering enabled and no explicit cell editor.
        this(title, boundedProperty, 100, editable, true, null);
    }

    public PropertyColumn(String title, String boundedProperty, int width) {
        this(title, boundedProperty, width, false, true, null);
    }

    public PropertyColumn(String title, String boundedProperty, int width, boolean editable) {
        this(title, boundedProperty, width, editable, true, null);
    }

    public PropertyColumn(String title, String boundedProperty, int width, boolean editable, boolean reordering, CellEditor editor) {
        super(title, width, editable, reordering, editor);

        _boundedProperty = boundedProperty;
        _propertyAdapter = new PropertyAdapter(null, _boundedProperty);
    }

    @Override
    public Object getRendererValue(final Object o) {
        // A null row and a null property value both render as the empty string, so the cell never
        // shows "null".
        if (o != null) {
            _propertyAdapter.setBean(o);
            final Object value = _propertyAdapter.getValue();
            return value != null ? value.toString() : "";
        } else
            return "";
    }

    /**
     * overriden to convert the property value to the cell editor value
     */
    @Override
    public Object getEditorValue(final Object o) {
        _propertyAdapter.setBean(o);
        final Object value = _propertyAdapter.getValue();
        return CellEditorValueConverter.get(getEditor()).objectToEditorValue(value);
    }

    @Override
    public void setValue(final Object bean, final Object newValue) {
        try {
            // The descriptor's property type is the target class for the conversion, e.g. an
            // Integer property turns editor text into an Integer. Any exception, such as an
            // unknown property or a failed conversion, is logged instead of thrown.
            final PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(bean, getBoundedProperty());

            final Class destClass = pd.getPropertyType();
            final Object goodValue = CellEditorValueConverter.get(getEditor()).editorValueToObject(newValue, destClass);

            _propertyAdapter.setBean(bean);
            _propertyAdapter.setValue(goodValue);
        } catch (final Exception e) {
            PluginLogManager.getLogger(PropertyColumn.class).error("PropertyColumn.setValue(): unable to set value!", e);
        }
    }

    public String getBoundedProperty() {
        return _boundedProperty;
    }

    public void setBoundedProperty(final String boundedProperty) {
        _boundedProperty = boundedProperty;
        // The adapter is rebuilt so that later reads and writes use the new property name.
        _propertyAdapter = new PropertyAdapter(null, _boundedProperty);
    }
}
