/*
 * Checks whether a symbol-category link already exists in the link file, first resolving the ids
 * of its symbol and category against their own files. If an id is not found as a record key, the
 * quoted symbol text or category description is searched instead. The first field of the matching
 * record then replaces the object's id, and the object is passed to the current event. The pair of
 * ids joined by the field separator is then looked up in the link file. Any error is logged and
 * the link counts as not duplicated.
 */
package com.dorvira.common.download;

import com.dorvira.common.exporter.Exporter;
import com.dorvira.common.loader.AbstractLoader;
import com.dorvira.common.loader.ChildTableLoader;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvSymbolCategory;

public class SymbolCategoryFileDataAdapter extends FileDataAdapter {
	/**
	 * Path of the file searched to resolve symbol ids; set only by the constructor.
	 */
	private String symbolfile = null;
	/**
	 * Path of the file searched to resolve category ids; set only by the constructor.
	 */
	private String catfile = null;

	public SymbolCategoryFileDataAdapter(
		String filename,
		String symbolfile,
		String catfile,
		Exporter exporter)
		throws Exception {
		super(filename, exporter);
		this.symbolfile = symbolfile;
		this.catfile = catfile;
	}

	/**
	 * @see com.dorvira.common.download.FileDataAdapter#isDuplicated(Object)
	 */
	public boolean isDuplicated(Object obj) {
		boolean duplicated = false;
		if (obj instanceof GvSymbolCategory) {
			GvSymbolCategory sc = (GvSymbolCategory) obj;
			String symbolLine = null;
			String catLine = null;
			try {
				// Resolution only runs when an id is set, and the id is first tried directly as a
				// record key.
				if (sc.getGvSymbol().getId() != null) {
					symbolLine =
						ChildTableLoader.findRecord(
							symbolfile,
							sc.getGvSymbol().getId().toString());
					// Fallback: a record found by the quoted symbol text supplies the id in its
					// first field, so a line starting with 42 sets the symbol's id to 42; at least
					// two fields are required.
					if (symbolLine == null) {
						symbolLine =
							ChildTableLoader.findRecord(
								symbolfile,
								"\""
									+ sc.getGvSymbol().getSymbol()
									+ "\"");
						if (symbolLine != null) {
							String[] parts =
								AbstractLoader.parseLine(symbolLine);
							if (parts != null && parts.length > 1) {
								PluginLogManager
									.getLogger(
										SymbolFileDataAdapter.class)
									.info(
										"** id for symbol "
											+ sc
												.getGvSymbol()
												.getSymbol()
											+ "="
											+ parts[0]);
								sc.getGvSymbol().setId(
									new Integer(parts[0]));
								if (event != null) {
									event.setData(sc);
								}
							}
						}						
					}
				}
				// Same two-step resolution as for the symbol, using the category description and
				// the category file.
				if (
					sc.getGvCategory().getId() != null) {
					catLine =
						ChildTableLoader.findRecord(
							catfile,
							sc.getGvCategory().getId().toString());
					if (catLine == null) {						
						catLine =
							ChildTableLoader.findRecord(
								catfile,
								"\"" + sc.getGvCategory().getDescription() + "\"");
						if (catLine != null) {
							String[] parts =
								AbstractLoader.parseLine(catLine);
							if (parts != null && parts.length > 1) {
								PluginLogManager
									.getLogger(
										SymbolFileDataAdapter.class)
									.info(
										"** id for cat "
											+ sc
												.getGvCategory()
												.getDescription()
											+ "="
											+ parts[0]);
								sc.getGvCategory().setId(new Integer(parts[0]));
								if (event != null) {
									event.setData(sc);
								}
							}
						}						
					}
				}
				// Both ids must be set here; a null id throws, and the catch below leaves the
				// result false.
				String line =
					ChildTableLoader.findRecord(
						filename,
						sc.getGvSymbol().getId().toString()
							+ ChildTableLoader.FIELD_SEPARATOR
							+ sc.getGvCategory().getId().toString());

				PluginLogManager
					.getLogger(FileDataAdapter.class)
					.debug(
						"Duplicated relationship :"
							+ sc.getGvCategory().getId()
							+ "/"
							+ sc.getGvCategory().getId().toString()
							+ "/"
							+ line);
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
