/*
 * Formats GvCategory objects as separator-delimited text rows for the gv_category table, using the
 * print helpers and SEPARATOR from DatabaseExporter.
 */
package com.dorvira.common.exporter;

import com.dorvira.common.model.GvCategory;

/**
 * Exporter class for the Category.
 * 
 */
public class CategoryExporter extends DatabaseExporter {
	public CategoryExporter() {
		super( "gv_category");
		dataClass = GvCategory.class;
	}

	/* (non-Javadoc)
	 * @see com.dorvira.common.exporter.DatabaseExporter#print(java.lang.Object)
	 */
	public String print(Object value) throws Exception {
		StringBuffer buffer = new StringBuffer();
		// Any value that is not a GvCategory produces an empty string rather than a row.
		if (value instanceof GvCategory) {
			GvCategory cat = (GvCategory) value;
			buffer.append(printInteger(cat.getId())); // id
			buffer.append(SEPARATOR);
			buffer.append(printString(cat.getDescription())); // description
			buffer.append(SEPARATOR);
			buffer.append(printInteger(cat.getVersion())); // version
			buffer.append(SEPARATOR);
			// A category without a parent still gets the separator, so its row ends with an empty
			// parent field before the newline.
			if (cat.getParent() != null) {
				buffer.append(printInteger(cat.getParent().getId())); // parent category
			}
			buffer.append("\n");
		}
		return buffer.toString();
	}
}
