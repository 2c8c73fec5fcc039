/*
 * Writes a GvSymbolCategory as one export line: its id, the linked symbol id, the linked category
 * id and version, joined by SEPARATOR and ending in a newline; other objects give an empty string.
 */
package com.dorvira.common.exporter;

import com.dorvira.common.model.GvSymbolCategory;

public class SymbolCategoryExporter extends DatabaseExporter{
	  
	   public SymbolCategoryExporter(){ 
			 super("gv_symbol_category");
		      dataClass = GvSymbolCategory.class;
		   }
	
		public String print(Object data) throws Exception{
			StringBuffer buffer = new StringBuffer();
			if (data instanceof GvSymbolCategory) {
				GvSymbolCategory symbolCat = (GvSymbolCategory)data;
				
//				id
				buffer.append(printInteger(symbolCat.getId()));
				buffer.append(SEPARATOR);
				
//				gv_symbol_id
				if (symbolCat.getGvSymbol() != null)
					buffer.append(printInteger(symbolCat.getGvSymbol().getId()));
				// A null symbol or category leaves its column empty, but the separator is still
				// written, so the line always has four columns.
				buffer.append(SEPARATOR);
				
//				gv_category_id
				if (symbolCat.getGvCategory() != null)
					buffer.append(printInteger(symbolCat.getGvCategory().getId()));
				buffer.append(SEPARATOR);
				
//				Version
				buffer.append(printInteger(symbolCat.getVersion()));
				buffer.append("\n");
			}
			
			return buffer.toString();
		}
}
