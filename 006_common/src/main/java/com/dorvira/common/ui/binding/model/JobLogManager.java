/*
 * Paged object manager whose list follows the paginator and whose new items are empty GvJobLog
 * objects.
 */
package com.dorvira.common.ui.binding.model;

import com.dorvira.common.model.GvJobLog;
import com.dorvira.common.ui.paging.IPaginator;

public class JobLogManager extends ObjectManager {

	public JobLogManager(IPaginator paginator) {
		super(paginator);
	}
	
	public Object createItem() {
		return new GvJobLog();
	}

}//end of class
