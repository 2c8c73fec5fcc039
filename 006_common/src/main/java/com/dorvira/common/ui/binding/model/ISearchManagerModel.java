/*
 * Adds a search action and a search that builds a Hibernate query.
 */
package com.dorvira.common.ui.binding.model;

import javax.swing.Action;

import org.hibernate.Query;

public interface ISearchManagerModel extends IManagerModel {

	public Action getSearchAction();
	public Query search() throws Exception;
	
}
