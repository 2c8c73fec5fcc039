/*
 * Symbol manager model: a three-column table and no editor, with labels from the GVCommonUIExt
 * bundle.
 */
package com.dorvira.common.ui.binding.model;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.ui.binding.jface.utils.table.AbstractColumn;
import com.dorvira.common.ui.binding.jface.utils.table.PropertyColumn;

import java.util.ResourceBundle;

public class SymbolManagerModel extends ManagerModel {

	/**
	 * Loaded at class initialization; getBundle throws if the bundle is missing.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("GVCommonUIExt");
	
	public SymbolManagerModel(IPaginableObjectManager objectManager) {
		super(objectManager);
	}

	public AbstractColumn[] getTableColumns() {
		// The first column has no label, width 20, and renders empty text; then come the symbol
		// and description properties at widths 80 and 200.
		AbstractColumn[] cols = {	
				new AbstractColumn("",20,false,false,null) {
					public Object getRendererValue(Object o) {
						return "";
					}					
				},
				new PropertyColumn(
						ResourceBundleUtil.getResourceString(resourceBundle,"symbol.symbol.label"),
						"symbol",80,false
						),				
				new PropertyColumn(
						ResourceBundleUtil.getResourceString(resourceBundle,"symbol.desc.label"),
						"description",200,false
						)				
		};
		return cols;
	}
	
	/**
	 * Returns false without showing anything.
	 */
	protected boolean openObjectEditor(Object obj) {
		boolean cancelled = false;
		return cancelled;
	}
	
}//end of class
