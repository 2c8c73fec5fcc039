package com.dorvira.common.ui.group;

import java.util.Set;

/**
 * A named group of funds, kept by the <code>GroupStore</code> in its own
 * properties file (gv-grp-&lt;id&gt;.grp).
 * The group holds the symbols of its funds.
 * 
 * @see GroupStore
 * @see GroupUtil
 */
public class Group {
	
	// unique id of the group (its creation time)
	private long id = 0;
	
	// name shown to the user
	private String name = null;
	
	// full path of the properties file the group is stored in
	private String filename = null;
	
	// the symbols (String) of the funds in the group
	private Set symbols = null;
	
	public Group() {
		super();
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public Set getSymbols() {
		return symbols;
	}
	
	public void setSymbols(Set symbols) {
		this.symbols = symbols;
	}
}
