/*
 * Manager model contract that also exposes the paginator driving its pages.
 */
package com.dorvira.common.ui.binding.model;

import com.dorvira.common.ui.paging.IPaginator;

public interface IPaginableManagerModel extends IManagerModel {

	public IPaginator getPaginator();
	
}
