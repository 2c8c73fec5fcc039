/*
 * Links one fund to one category as its own row, with an id and version of its own; the getters
 * and setters only store and return the values.
 */
package com.dorvira.common.model;

import java.io.Serializable;

/**
 * A row of the gv_symbol_category table: a fund in a category.
 */
public class GvSymbolCategory implements Serializable {

	private Integer id;

	private GvSymbol gvSymbol;

	private GvCategory gvCategory;

	private Integer version;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public GvSymbol getGvSymbol() {
		return gvSymbol;
	}

	public void setGvSymbol(GvSymbol gvSymbol) {
		this.gvSymbol = gvSymbol;
	}

	public GvCategory getGvCategory() {
		return gvCategory;
	}

	public void setGvCategory(GvCategory gvCategory) {
		this.gvCategory = gvCategory;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}
}
