/*
 * Writes a GvExchange as one export line: code, description and version, separated by the
 * inherited SEPARATOR and ending in a newline.
 */
package com.dorvira.common.exporter;

import com.dorvira.common.model.GvExchange;

public class ExchangeExporter extends DatabaseExporter{ 
 
	   
	public ExchangeExporter(){
		 super("gv_exchange"); 
	      dataClass = GvExchange.class;
	}
	

	public String print(Object data) throws Exception {
		
		StringBuffer buffer = new StringBuffer();
		// Any other type, including null, yields an empty string rather than an error.
		if (data instanceof GvExchange) {
			GvExchange ex = (GvExchange)data;
			
//			Code
			buffer.append(printString(ex.getCode()));
			buffer.append(SEPARATOR);
//			Description
			buffer.append(printString(ex.getDescription()));
			buffer.append(SEPARATOR);
//			Version
			buffer.append(printInteger(ex.getVersion()));
			buffer.append("\n");
		}
		
		return buffer.toString();
	}
}
