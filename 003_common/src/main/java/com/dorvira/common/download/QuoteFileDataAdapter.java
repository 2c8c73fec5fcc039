/*
 * Decides whether a quote counts as duplicated for the quote file. It first resolves the id of the
 * quote's symbol from the symbol file, then searches the quote file for the quote's printed text
 * without its symbol field. When the id is found, it is set on the quote in place and the quote is
 * put back into the current event. A quote whose symbol id is null, or whose symbol is missing
 * from the symbol file, is reported as duplicated.
 */
package com.dorvira.common.download;

import com.dorvira.common.exporter.Exporter;
import com.dorvira.common.loader.AbstractLoader;
import com.dorvira.common.loader.ChildTableLoader;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvQuote;

/**
* This class is used to store quote information in
* a text file.
* 
* It extends the FileDataAdapter
*
*/
public class QuoteFileDataAdapter extends FileDataAdapter {

    private String symbolfile = null;
    
    /**
     * @param filename
     * @param symbolfile
     * @param exporter
     * @throws Exception
     */
    public QuoteFileDataAdapter(String filename, String symbolfile, Exporter exporter) throws Exception {
        super(filename, exporter);
        this.symbolfile = symbolfile;
    }
    /* (non-Javadoc)
     * @see com.dorvira.common.download.FileDataAdapter#isDuplicated(java.lang.Object)
     */
    public boolean isDuplicated(Object obj) {
        boolean duplicated = false;
        
        if (obj instanceof GvQuote) {
            GvQuote q = (GvQuote) obj;
            try {
                String line = null;
                if (q.getId().getGvSymbol().getId() != null) {
                    // The search key is the symbol text wrapped in double quotes.
                    if ((line = ChildTableLoader.findRecord(symbolfile, "\"" + q.getId().getGvSymbol().getSymbol() + "\"")) != null) {
                        String[] parts = AbstractLoader.parseLine(line);
                        if (parts != null && parts.length > 1) {
                            PluginLogManager.getLogger(SymbolFileDataAdapter.class).info("** id for symbol "+q.getId().getGvSymbol().getSymbol()+"="+parts[0]);
                            // The first field of the matching symbol line becomes the id; a
                            // non-numeric value throws, the catch logs it, and the quote is
                            // reported as not duplicated.
                            q.getId().getGvSymbol().setId(new Integer(parts[0]));
                            if (this.event != null) {
                                this.event.setData(q);
                            }
                        }
                        // Only compare date and price
                        line = exporter.print(q);
                        // The key runs from the first comma up to, but not including, the last
                        // character, so the printed text A,B,C! gives ,B,C; printed text without a
                        // comma makes substring throw.
                        line = line.substring(line.indexOf(","), line.length()-1);
                        
                        if (ChildTableLoader.findRecord(filename, line) != null) {
                            duplicated = true;
                        } 
                    } else {
                        // Cannot find symbol data
                        duplicated = true;
                    }
                } else {
                    // The q.getId().getGvSymbol().getId() is null
                    // Symbol seems to be wrong
                    duplicated = true;
                }
            } catch (Throwable t) {
                // Any failure is only logged, and duplicated keeps its value from before the
                // throw.
                PluginLogManager.getLogger(SymbolFileDataAdapter.class).error(t.getMessage(), t);
            }
        }
        
        return duplicated;
    }

}
