package com.dorvira.common.download;

import com.dorvira.common.exporter.Exporter;
import com.dorvira.common.loader.ChildTableLoader;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvSymbolCategory;

/**
 * The class is associated to symbol and category attributes.
 * The adapter rejects the duplicated pair-wised symbol and category.
 */
public class SymbolCategoryFileDataAdapter extends FileDataAdapter {
	private String symbolfile = null;
	private String catfile = null;
	public SymbolCategoryFileDataAdapter(String filename, String symbolfile, String catfile, Exporter exporter)
		throws Exception {
		super(filename, exporter);
		this.symbolfile = symbolfile;
		this.catfile = catfile;
	}

	
	public boolean isDuplicated(Object obj){
		boolean result = false;
		String line = null;
		if (obj instanceof GvSymbolCategory){
			GvSymbolCategory sc = (GvSymbolCategory) obj;
			try {
					if ((sc.getGvSymbol().getId() != null && 
							ChildTableLoader.findRecord(this.symbolfile, sc.getGvSymbol().getId().toString())==null) || 
							(sc.getGvCategory().getId() != null && 							
								ChildTableLoader.findRecord(this.catfile, sc.getGvCategory().getId().toString()) ==null)
						) {
							return true;	
					}
					line = ChildTableLoader.findRecord(this.filename, sc.getGvSymbol().getId().toString() + 
							ChildTableLoader.FIELD_SEPARATOR + sc.getGvCategory().getId().toString());
					PluginLogManager.getLogger(FileDataAdapter.class).debug("Duplicated relationship :" + sc.getGvCategory().getId()
							+ "/"+ sc.getGvCategory().getId().toString() + "/" + line);
					if (line != null) return true;
			} catch (Throwable t){
				PluginLogManager.getLogger(SymbolFileDataAdapter.class).error(t.getMessage(), t);
			}
		}
		return result;
	}
}
