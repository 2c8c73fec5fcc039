package com.dorvira.common.ui.binding.swt.adapter;

/**
 * These methods are implemented to check is style has changed for update
 * if it is necessary
 * 
 */
public interface StyleModifyListener {
	
	/**
	 * this is used to check update of styles
	 */
	void modifiedStyle();

}
