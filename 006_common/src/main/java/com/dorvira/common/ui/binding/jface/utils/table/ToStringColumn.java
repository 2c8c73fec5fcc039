package com.dorvira.common.ui.binding.jface.utils.table;

public class ToStringColumn extends AbstractColumn {

    public ToStringColumn(final String title) {
        super(title);
    }

    public ToStringColumn(final String title, final int width) {
        super(title, width);
    }

    public ToStringColumn(final String title, final boolean editable) {
        super(title, editable);
    }

    /** 
     * Gets the rendered value of the data in this column.
     * Usually this function just returns o.toString(); but subclasses may
     * override it.
     */
    @Override
	public Object getRendererValue(Object o) {
        return (o != null) ? o.toString() : "";
    }
}
