/*
 * Object manager contract that also exposes the paginator supplying its list.
 */
package com.dorvira.common.ui.binding.model;

import com.dorvira.common.ui.paging.IPaginator;

public interface IPaginableObjectManager extends IObjectManager {

	public IPaginator getPaginator();
	
}
