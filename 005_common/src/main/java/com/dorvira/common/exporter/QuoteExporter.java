/*
 * Writes a GvQuote as one export line: refresh timestamp, date, symbol id, high, low, close,
 * volume and version, joined by SEPARATOR and ending in a newline; a non-GvQuote gives an empty
 * string.
 */
package com.dorvira.common.exporter;

import com.dorvira.common.model.GvQuote;

import java.sql.Timestamp;

public class QuoteExporter extends DatabaseExporter{
	   
	   public QuoteExporter(){
	    	super("gv_quote");
		      dataClass = GvQuote.class;
	   }
		/**
		 * Refresh date is written at the beginning of each price-line
		 */
		public String print(Object data) throws Exception{
			
			StringBuffer buffer = new StringBuffer();
			if (data instanceof GvQuote) {
				GvQuote quote = (GvQuote)data;
				
				//Refresh date
				if (quote.getLastupdate() != null)
					buffer.append(printTimestamp(new Timestamp(quote.getLastupdate().getTime())));
				// Appended outside the null check, so a missing lastupdate leaves an empty column
				// and later columns keep their positions.
				buffer.append(SEPARATOR);
				
				//Date
				if (quote.getId() != null)
					buffer.append(printDate(quote.getId().getDate()));
				buffer.append(SEPARATOR);
				
				//symbol id
				if (quote.getId() != null && quote.getId().getGvSymbol() != null)
					buffer.append(printInteger(quote.getId().getGvSymbol().getId()));
				// With a null id both date and symbol columns are blank, so the line reads
				// timestamp, three separators, then high.
				buffer.append(SEPARATOR);
				
				//High
				buffer.append(printDouble(quote.getHigh()));
				buffer.append(SEPARATOR);
				//Low
				buffer.append(printDouble(quote.getLow()));
				buffer.append(SEPARATOR);
				
				//Cloze
				buffer.append(printDouble(quote.getCloze()));
				buffer.append(SEPARATOR);
				
				//Volume
				buffer.append(printDouble(quote.getVolume()));
				buffer.append(SEPARATOR);
				
				//Version
				buffer.append(printInteger(quote.getVersion()));
				buffer.append("\n");
			}
			return buffer.toString();
		}
}
