package com.dorvira.common.download;

import com.dorvira.common.exporter.Exporter;
import com.dorvira.common.loader.AbstractLoader;
import com.dorvira.common.loader.ChildTableLoader;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvQuote;

/**
 * The class is associated to Quote-based download engines.
 * The adapter could reject the duplicated quotes by matching the appropriate symbol file.
 */
public class QuoteFileDataAdapter extends FileDataAdapter {
	private String symbolfile = null;
	public QuoteFileDataAdapter(String filename, String symbolfile, Exporter exporter)
		throws Exception {
		super(filename, exporter);
		this.symbolfile = symbolfile;
	}

	
	public boolean isDuplicated(Object obj){
		boolean result = false;
		String line = null;
		if (obj instanceof GvQuote){
			GvQuote q = (GvQuote) obj;
			try {
				if (q.getId().getGvSymbol().getId() != null ){
					line = ChildTableLoader.findRecord(this.symbolfile, "\""+q.getId().getGvSymbol().getSymbol() + "\"");
				} else {
					return true;
				}
				if (line == null) return true;
				String[] cols = AbstractLoader.parseLine(line);
				if (cols != null && cols.length > 1) {
					q.getId().getGvSymbol().setId(new Integer(cols[0]));
				}
					
				line = this.exporter.print(q);
				line = ChildTableLoader.findRecord(this.filename, line.substring(line.indexOf(","),line.length()-1));
				if (line != null) return true;
			} catch (Throwable t){
				PluginLogManager.getLogger(SymbolFileDataAdapter.class).error(t.getMessage(), t);
			}
		}
		return result;
	}
	

}
