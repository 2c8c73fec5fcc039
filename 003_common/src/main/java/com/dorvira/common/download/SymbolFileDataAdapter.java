/*
 * Reports a symbol as duplicated when a record holding its quoted symbol text is found in the
 * adapter's file; any lookup error is logged and counts as not duplicated.
 */
package com.dorvira.common.download;

import com.dorvira.common.exporter.Exporter;
import com.dorvira.common.loader.ChildTableLoader;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvSymbol;

public class SymbolFileDataAdapter extends FileDataAdapter {

	public SymbolFileDataAdapter(String filename, Exporter exporter)
		throws Exception {
		super(filename, exporter);
	}

	/**
	 * @see com.dorvira.common.download.FileDataAdapter#isDuplicated(Object)
	 */
	public boolean isDuplicated(Object obj) {
		boolean duplicated = false;
		if (obj instanceof GvSymbol) {
			GvSymbol s = (GvSymbol) obj;
			try {
				// The symbol is searched in quotes, the same form the category adapter uses for
				// its symbol fallback.
				String line =
					ChildTableLoader.findRecord(
						getFilename(),
						"\"" + s.getSymbol() + "\"");
				if (line != null) {
					duplicated = true;
				}
			} catch (Throwable t) {
				PluginLogManager.getLogger(
					SymbolFileDataAdapter.class).error(t.getMessage(), t);
			}
		}
		return duplicated;
	}

}
