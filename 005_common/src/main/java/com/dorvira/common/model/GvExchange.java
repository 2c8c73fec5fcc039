/*
 * Holds one exchange row with its code, description and the set of its funds; the getters and
 * setters only store and return the values.
 */
package com.dorvira.common.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A row of the gv_exchange table: the market whose funds are downloaded.
 */
public class GvExchange implements Serializable {

	private String code;

	private String description;

	private Integer version;

	/**
	 * Starts empty, so the getter returns no null before a setter is called with one.
	 */
	private Set gvSymbols = new HashSet();

	public GvExchange() {
	}

	public GvExchange(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Set getGvSymbols() {
		return gvSymbols;
	}

	public void setGvSymbols(Set gvSymbols) {
		this.gvSymbols = gvSymbols;
	}

	/**
	 * Shows the description, which is null when none is set.
	 */
	public String toString() {
		return description;
	}
}
