/*
 * Loads trading symbols into the database and exposes getValue so other loaders can read fields
 * from a symbol line. save and load both upsert: an existing symbol matched by exchange code and
 * symbol text is updated, otherwise a new one is created under an exchange that must already
 * exist. load reads the symbol file line by line and collects per-line errors into the returned
 * list instead of stopping. The DAOs are static and built once.
 */
package com.dorvira.common.loader;

import com.dorvira.common.dao.ExchangeDAO;
import com.dorvira.common.dao.SymbolDAO;
import com.dorvira.common.exporter.DatabaseExporter;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvExchange;
import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.EntityMode;

public class SymbolLoader extends ChildTableLoader{
	public static String EXCHANAGE_PROPERTY = "exchange";
	public static String SYMBOL_PROPERTY = "symbol";
	/**
	 * Column of a symbol line holding the id that relationship files refer to.
	 */
	public static int SYMBOL_ID_POS = 0;
	public static int COLUMN_COUNT = 5;
    private static ExchangeDAO exDAO = null;
    private static SymbolDAO dao = null;
	static {
		try{
			exDAO = new ExchangeDAO();
			dao = new SymbolDAO();
		}catch(Throwable t){
			PluginLogManager.getLogger(DatabaseExporter.class).error(t.getMessage(), t);
		}
	}

	public SymbolLoader(){
		super(  "gv_symbol");
	}

	public SymbolLoader(String tableName){
		this();
	}

	/**
	 * Reads one field of a symbol line: "exchange" gives parts[3] and "symbol" gives parts[1] when
	 * the line parses into exactly COLUMN_COUNT parts; any other property name, a null name or a
	 * different column count gives null.
	 */
	public static String getValue(String line, String prop){
    	String value = null;
    	if(prop != null){
			if(prop.equals(EXCHANAGE_PROPERTY)){
				String parts[]  = parseLine(line);
				if (parts != null && parts.length == SymbolLoader.COLUMN_COUNT ){
					value = parts[3];
				}
			}else if (prop.equals(SYMBOL_PROPERTY)){
				String parts[]  = parseLine(line);
				if (parts != null && parts.length == SymbolLoader.COLUMN_COUNT ){
					value = parts[1];
				}			
			}
		}
    	return value;
    }

    public void save(Object obj) throws Exception{
        if(obj == null || !(obj instanceof GvSymbol)){
            return;
        }
        GvSymbol s  = (GvSymbol)obj;
        // The input id is dropped; identity is resolved by exchange code and symbol instead.
        s.setId(null);
        String exchange = s.getGvExchange().getCode();
        String symbol = s.getSymbol();
	    String description = s.getDescription();
	    GvSymbol sym = null;
	    GvExchange ex = null;
	    sym = dao.findSymbol(s.getGvExchange().getCode(), symbol);
        // The exchange must exist only when the symbol is new; an existing symbol keeps the
        // exchange it has.
        if(sym == null){
            ex = (GvExchange)exDAO.getObjectById(GvExchange.class, exchange, false);
            if(ex == null){
        	    String[] args = new String[]{ORMUtil.getPrinter().toString(s, EntityMode.POJO), exchange};
			    throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missingExchange",args));
            }
        }
        // A new symbol reuses the input object, attached to the stored exchange instance.
        if(sym == null){
        	sym = s;
    	    sym.setGvExchange(ex);
        }
        // Description and symbol text overwrite whatever the existing row held.
        sym.setDescription(description);
	    sym.setSymbol(symbol);
	    ORMUtil.beginTransaction();
	    dao.makePersistent(sym);
	    ORMUtil.commitTransaction();
    }
	
    /**
     * Returns the inherited load result unchanged when it is non-empty; otherwise reads the symbol
     * file and returns the exceptions gathered along the way.
     */
    public  Collection load(String dir){
    	Collection cl = null;
    	List list = new ArrayList();
		cl = super.load(dir);
		if(cl != null  && cl.size() > 0){
			return cl;
		}
    	String filename = constructFilename(dir);
    	String line = null;
    	try{
    		ORMUtil.getSession();
    		checkReadableFile(filename);
			Collection c  = loadFile(filename);
			Iterator i = c.iterator()  ;
			int counter = 0;
			while(i.hasNext()){
	    		if(interrupted){
	    			break;
	    		}	
				line = (String)i.next();
				PluginLogManager.getLogger(SymbolLoader.class).debug("--line:" + line);
				String parts[]  = parseLine(line);
				String exchange = null;
				String symbol = null;
				String description = null;
				// Columns 1, 2 and 3 hold symbol, description and exchange code; the other two
				// columns are not read here.
				if (parts.length == COLUMN_COUNT ){
					symbol = parts[1];
					description = parts[2];
					exchange = parts[3];
				}else{
			    	String[] args = new String[]{line, Integer.toString(COLUMN_COUNT)};
					list.add(new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.invalidColumnCount",args))); 
					continue;
				}
				// The exchange code is used directly as the lookup id; a line whose exchange is
				// not stored is recorded as an error and skipped.
				GvExchange ex = (GvExchange)exDAO.getObjectById(GvExchange.class, exchange, false);
				if(ex != null){
					// An existing symbol on this exchange is updated in place; otherwise a new one
					// is built.
					GvSymbol symbl  = SymbolLoader.dao.findSymbol(ex.getCode(), symbol);
					if(symbl == null){	
						symbl = new GvSymbol();
					}
					symbl.setDescription(description);
			        symbl.setGvExchange(ex);
					symbl.setSymbol(symbol);
					SymbolDAO dao = new SymbolDAO();
					dao.makePersistent(symbl);
		     	    ORMUtil.commitTransaction();
			    	symbol = null;
		    		// The session is flushed and cleared after the first saved line and then every
		    		// twentieth, starting from counter 0.
		    		if(counter % 20 == 0){
			    		ORMUtil.getSession().flush();
						ORMUtil.getSession().clear();
		    		}							
		    		counter ++;
			    	try{
			    		Thread.sleep(LOADING_ITERATION_INTERVAL);
			    	}catch(Throwable t){}						
				}else{
			    	String[] args = new String[]{line, exchange};
					list.add(new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missingExchange",args))); 
					continue;
				}			
			}
    	}catch(Throwable t){
    		list.add(t);
    	}finally{
    		// Final flush and clear; failures are swallowed so the error list is still returned.
    		try{
    			ORMUtil.getSession().flush();
    			ORMUtil.getSession().clear();
    		}catch(Throwable t){}
    	}
    	return list;
	}
}
