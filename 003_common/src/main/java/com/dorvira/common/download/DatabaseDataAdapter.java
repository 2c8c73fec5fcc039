/*
 * Receives data events, picks a static loader by the payload's runtime type and saves the object
 * through it, and collects any failure instead of letting it propagate. Callers deliver objects
 * through dataAvailable and then call end. They can read getExceptions afterwards to see what
 * failed. All instances share the loaders because those fields are static.
 */
package com.dorvira.common.download;

import com.dorvira.common.loader.CategoryLoader;
import com.dorvira.common.loader.ExchangeLoader;
import com.dorvira.common.loader.QuoteLoader;
import com.dorvira.common.loader.SymbolCategoryLoader;
import com.dorvira.common.loader.SymbolLoader;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvExchange;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.model.GvSymbolCategory;
import com.dorvira.common.orm.util.ORMUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

import org.hibernate.EntityMode;

/**
 * This is a DataListener to receive different types of objects
 * and save them into the database
 *
 * @see com.dorvira.common.download.DataListener
 *
 */
public class DatabaseDataAdapter implements DataListener {
    protected static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVDownloadConstant.ID);
   
    private static ExchangeLoader exLoader = new ExchangeLoader();
    private static SymbolLoader symbolLoader = new SymbolLoader();
    private static QuoteLoader quoteLoader = new QuoteLoader();
    private static CategoryLoader catLoader = new CategoryLoader();
    private static SymbolCategoryLoader symbolCatLoader = new SymbolCategoryLoader();
    /**
     * Failures from dataAvailable gather here in arrival order; this list belongs to the instance,
     * unlike the loaders, and getExceptions hands out the list itself rather than a copy.
     */
    private ArrayList list = new ArrayList();
    
    public DatabaseDataAdapter() {
    	
    }

    /**
     * This method returns a collection of exceptions encountered while
     * saving data to the database.
     *
     * @return a Collection of exceptions. This collection can be empty
     */
    public Collection getExceptions() {
        return list;
    }

    public void dataAvailable(DataEvent e) {
	// A null event or a null payload is ignored, with nothing logged or recorded.
	if (e == null || e.getData() == null) return;

	Object obj = null;
            
    	try {
    	    obj = e.getData();
    	    PluginLogManager.getLogger(DatabaseDataAdapter.class).debug("..received "+ORMUtil.getPrinter().toString(obj, EntityMode.POJO));
    	    // Let's upload it in database
    	    if (obj instanceof GvExchange) {
    		save((GvExchange)obj);
    	    } else if (obj instanceof GvCategory) {
    		save((GvCategory)obj);
    	    } else if (obj instanceof GvSymbol) {
    		save((GvSymbol)obj);
    	    } else if (obj instanceof GvQuote) {
    		save((GvQuote)obj);
    	    } else if (obj instanceof GvSymbolCategory) {
            save((GvSymbolCategory)obj);
        }
    	} catch (Throwable t) {
    	    // Catching Throwable keeps one bad object from stopping the listener; the cause is
    	    // stored and logged along with the printed form of the object.
    	    list.add(t);
    	    PluginLogManager.getLogger(DatabaseDataAdapter.class).error(ORMUtil.getPrinter().toString(obj, EntityMode.POJO), t);
    	}
        
    }
    
    private void save(GvExchange obj) throws Exception {
	exLoader.save(obj);
    }

    private void save(GvCategory obj) throws Exception {
	catLoader.save(obj);
    }

    private void save(GvSymbol obj) throws Exception {
	symbolLoader.save(obj);
    }

    private void save(GvQuote obj) throws Exception {
	quoteLoader.save(obj);
    }

    private void save(GvSymbolCategory obj) throws Exception {
    symbolCatLoader.save(obj);
}
        
    /**
     * Only logs completion; it neither flushes the loaders nor clears the collected exceptions.
     */
    public void end(DataEvent e) {
        PluginLogManager.getLogger(DatabaseDataAdapter.class).info("..the end");
    }
}
