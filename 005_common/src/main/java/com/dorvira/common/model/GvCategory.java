/*
 * Holds one category row with its description, a parent link and two sets of related rows, and
 * orders categories by description so they can be sorted. The getters and setters only store and
 * return the values.
 */
package com.dorvira.common.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A row of the gv_category table: a fund category or an asset manager, under
 * its parent category.
 */
public class GvCategory implements Serializable, Comparable {

	private Integer id;

	private String description;

	private GvCategory parent;

	private Integer version;

	/**
	 * Both sets start empty, so their getters return no null before a setter is called with one.
	 */
	private Set gvCategories = new HashSet();

	private Set gvSymbolCategories = new HashSet();

	public GvCategory() {
	}

	public GvCategory(String description, GvCategory parent) {
		this.description = description;
		this.parent = parent;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public GvCategory getParent() {
		return parent;
	}

	public void setParent(GvCategory parent) {
		this.parent = parent;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * @return the child categories.
	 */
	public Set getGvCategories() {
		return gvCategories;
	}

	public void setGvCategories(Set gvCategories) {
		this.gvCategories = gvCategories;
	}

	public Set getGvSymbolCategories() {
		return gvSymbolCategories;
	}

	public void setGvSymbolCategories(Set gvSymbolCategories) {
		this.gvSymbolCategories = gvSymbolCategories;
	}

	/**
	 * String.valueOf turns a null description into the text "null", so null sorts as that word
	 * instead of throwing; the order is case-sensitive, e.g. "Equity" comes before "bonds" because
	 * 'E' (69) is less than 'b' (98).
	 */
	public int compareTo(Object o) {
		return String.valueOf(description).compareTo(String.valueOf(((GvCategory) o).getDescription()));
	}

	public String toString() {
		return description;
	}
}
