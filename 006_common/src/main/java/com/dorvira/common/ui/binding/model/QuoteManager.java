/*
 * Paged object manager whose list follows the paginator and whose new items are empty GvQuote
 * objects.
 */
package com.dorvira.common.ui.binding.model;

import com.dorvira.common.model.GvQuote;
import com.dorvira.common.ui.paging.IPaginator;

public class QuoteManager extends ObjectManager {

	public QuoteManager(IPaginator paginator) {
		super(paginator);
	}
	
	public Object createItem() {
		return new GvQuote();
	}
}
