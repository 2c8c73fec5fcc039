package com.dorvira.common.download;

import com.dorvira.common.exporter.Exporter;
import com.dorvira.common.loader.AbstractLoader;
import com.dorvira.common.loader.ChildTableLoader;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;

/**
* This class is used to store category information in
* a text file.
* 
* It extends the FileDataAdapter
*
*/
public class CategoryFileDataAdapter extends FileDataAdapter {

    /**
     * @param filename
     * @param exporter
     * @throws Exception
     */
    public CategoryFileDataAdapter(String filename, Exporter exporter) throws Exception {
        super(filename, exporter);
    }
    /* (non-Javadoc)
     * @see com.dorvira.common.download.FileDataAdapter#isDuplicated(java.lang.Object)
     */
    public boolean isDuplicated(Object obj) {
        boolean duplicated = false;
        
        if (obj instanceof GvCategory) {
            GvCategory c = (GvCategory) obj;
            try {
                String line = ChildTableLoader.findRecord(getFilename(), "\"" + c.getDescription() + "\"");
                if (line != null) {
                    duplicated = true;
                }
                // as a symbol, the category gets an id: the one in the file, or a new one
                if (c.getId() == null) {
                    c.setId(line != null ? new Integer(AbstractLoader.parseLine(line)[0]) : TempIdGenerator.generate());
                }
            } catch (Throwable t) {
                PluginLogManager.getLogger(SymbolFileDataAdapter.class).error(t.getMessage(), t);
            }
        }
        
        return duplicated;
    }

}
