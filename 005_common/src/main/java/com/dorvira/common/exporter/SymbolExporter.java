/*
 * Turns GvSymbol objects into separator-delimited text rows for the gv_symbol table, using
 * DatabaseExporter's separator and field formatters.
 */
package com.dorvira.common.exporter;

import com.dorvira.common.model.GvSymbol;

public class SymbolExporter  extends DatabaseExporter {

	public SymbolExporter ()
	{
		super("gv_symbol");
		dataClass = GvSymbol.class;
	}

	public String print (Object obj) throws Exception
	{
		StringBuffer b = new StringBuffer();

		// Any object other than a GvSymbol produces an empty string.
		if (obj instanceof GvSymbol)
		{
			GvSymbol t = (GvSymbol)obj;

			b.append(printInteger(t.getId()));
			b.append(SEPARATOR);
			b.append(printString(t.getSymbol()));
			b.append(SEPARATOR);
			b.append(printString(t.getDescription()));
			b.append(SEPARATOR);
			// With no exchange the column stays empty, but the following separator is still
			// written, so the column count never changes.
			if (t.getGvExchange() != null)
			{
				b.append(printString(t.getGvExchange().getCode()));
			}
			b.append(SEPARATOR);
			b.append(printInteger(t.getVersion()));
			b.append("\n");
		}

		return b.toString();
	}

}
