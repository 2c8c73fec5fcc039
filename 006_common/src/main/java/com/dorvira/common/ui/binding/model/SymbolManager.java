/*
 * Paged object manager whose list follows the paginator and whose new items are empty GvSymbol
 * objects.
 */
package com.dorvira.common.ui.binding.model;

import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.ui.paging.IPaginator;

public class SymbolManager extends ObjectManager {

	public SymbolManager(IPaginator paginator) {
		super(paginator);
	}
	
	public Object createItem() {
		return new GvSymbol();
	}
	
}//end of class
