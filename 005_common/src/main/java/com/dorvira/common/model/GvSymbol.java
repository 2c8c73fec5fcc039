/*
 * Holds one fund row with its code, description, exchange and the set of its category links; the
 * getters and setters only store and return the values.
 */
package com.dorvira.common.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A row of the gv_symbol table: a fund of an exchange.
 */
public class GvSymbol implements Serializable {

	/**
	 * This id is what GvQuoteId compares, so a fund not yet given an id matches any other fund
	 * without one there.
	 */
	private Integer id;

	private String symbol;

	private String description;

	private GvExchange gvExchange;

	private Integer version;

	/**
	 * Starts empty, so the getter returns no null before a setter is called with one.
	 */
	private Set gvSymbolCategories = new HashSet();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public GvExchange getGvExchange() {
		return gvExchange;
	}

	public void setGvExchange(GvExchange gvExchange) {
		this.gvExchange = gvExchange;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Set getGvSymbolCategories() {
		return gvSymbolCategories;
	}

	public void setGvSymbolCategories(Set gvSymbolCategories) {
		this.gvSymbolCategories = gvSymbolCategories;
	}

	/**
	 * Shows the description, which GvQuoteId.toString prints as the fund's part.
	 */
	public String toString() {
		return description;
	}
}
