/*
 * Links symbols to categories in the database, either one object at a time through save or in bulk
 * from a relationship file through load. Both paths resolve the exchange, symbol and category to
 * stored rows and insert a link only when that pair is not already linked, so repeated input adds
 * no duplicates. The bulk path reads the symbol and category files alongside the relationship
 * file. It maps each line's file ids to stored rows through them and gathers per-line errors into
 * the returned list rather than stopping. The DAOs are static, shared by all instances and built
 * once; if building them fails, the error is only logged.
 */
package com.dorvira.common.loader;

import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.dao.ExchangeDAO;
import com.dorvira.common.dao.SymbolCategoryDAO;
import com.dorvira.common.dao.SymbolDAO;
import com.dorvira.common.exporter.DatabaseExporter;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvExchange;
import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.model.GvSymbolCategory;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.EntityMode;

public class SymbolCategoryLoader extends ChildTableLoader{
    private static SymbolDAO symbolDAO = null;
    private static ExchangeDAO exDAO = null;
    private static CategoryDAO catDAO = null;
    private static SymbolCategoryDAO dao = null;
	static {
		try{
			symbolDAO = new SymbolDAO();
			exDAO = new ExchangeDAO();
			catDAO = new CategoryDAO();
			dao = new SymbolCategoryDAO();
		}catch(Throwable t){
			PluginLogManager.getLogger(DatabaseExporter.class).error(t.getMessage(), t);
		}
	}
    public SymbolCategoryLoader(){
        super(  "gv_symbol_category");
    }

    public SymbolCategoryLoader(String tableName){
        this();
    }

    public void save(Object obj) throws Exception{
        if(obj == null || !(obj instanceof GvSymbolCategory)){
            return;
        }
        GvSymbolCategory sc = (GvSymbolCategory)obj;

        // The incoming id is discarded; the link's identity comes only from the symbol and
        // category it names.
        sc.setId(null);
        String exchange = sc.getGvSymbol().getGvExchange().getCode();
        GvExchange e = (GvExchange)exDAO.getObjectById(GvExchange.class, exchange, false);
        if(e == null){
    		String[] args = new String[]{ORMUtil.getPrinter().toString(), exchange}; 
			throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missingExchange",args));        	
        }
        // The symbol is matched by exchange code plus symbol text, not by any id carried on the
        // input.
        GvSymbol s = symbolDAO.findSymbol(e.getCode(), sc.getGvSymbol().getSymbol());
        if(s == null){
    	    String[] args = new String[]{ORMUtil.getPrinter().toString(sc, EntityMode.POJO), sc.getGvSymbol().getSymbol()};
			throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missingSymbol",args));        	
        }
        GvCategory c = catDAO.findCategory(sc.getGvCategory());
        if(c == null){
            String[] args = new String[]{sc.getGvCategory().getDescription()};
			throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missingCat",args));
        }
        // Looking up the existing pair first makes save idempotent: a link that already exists is
        // left untouched and nothing is written.
        sc = dao.findSymbolCategory(s.getId(), c.getId());
        if(sc == null){
        	sc = new GvSymbolCategory();
        	sc.setGvSymbol(s);
        	sc.setGvCategory(c);
    		ORMUtil.beginTransaction();
    		dao.makePersistent(sc);
    		ORMUtil.commitTransaction();
    		sc = null;
        }
    }
    
	/**
	 * Returns the inherited load result unchanged when it is non-empty; otherwise reads the files
	 * and returns the exceptions gathered along the way, so an empty list means every line was
	 * linked or already present.
	 */
	public  Collection load(String dir){
		Collection cl = null;
		List list = new ArrayList();
		cl = super.load(dir);
		if(cl != null  && cl.size() > 0){
			return cl;
		}
		String symbolFilename = new SymbolLoader().constructFilename(dir);
		String categoryFilename = new CategoryLoader().constructFilename(dir);
		String filename = constructFilename(dir);
		String line = null;
		String symbolLine = null;
		File file = null;
		FileReader reader = null;
		try{
			ORMUtil.getSession();
			//This loader depends on SymbolLoader and CategoryLoader.
			checkReadableFile(filename);
			checkReadableFile(symbolFilename);
			checkReadableFile(categoryFilename);
			// The symbol and category files are held in memory so each relationship line can be
			// matched against them by id.
			Collection symbolColl  = loadFile(symbolFilename);
			Collection catColl = loadFile(categoryFilename);
			file = new File(filename);
			reader = new FileReader(file);
			BufferedReader input = new BufferedReader(reader);
			String symbolId  = null;
			String catId = null;
			int counter = 0;
			String symbol = null;
			while ((line = input.readLine()) != null) {
	    		if(interrupted){
	    			break;
	    		}	
				PluginLogManager.getLogger(SymbolCategoryLoader.class).debug("--line:" + line);
				String parts[]  = parseLine(line);
				// A line needs exactly four columns, with the symbol id in column 1 and the
				// category id in column 2; a three-column line is recorded as an
				// invalid-column-count error naming 4.
				if(parts.length == 4){
					symbolId = parts[1];
					catId = parts[2];
					// A fresh iterator is passed on every line, so each lookup scans the symbol
					// lines from the start.
					symbolLine = findRecord(symbolColl.iterator(), symbolId, SymbolLoader.SYMBOL_ID_POS);
					if(symbolLine == null || symbolLine.length() <= 0){
			    	    String[] args = new String[]{line, symbolId, symbolFilename};
						list.add(new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missingSymbolInFile",args)));
						continue;
					}
					// Both values come from the matched symbol line and are null unless that line
					// has SymbolLoader's five columns.
					String exchange = SymbolLoader.getValue(symbolLine, SymbolLoader.EXCHANAGE_PROPERTY);
					symbol = SymbolLoader.getValue(symbolLine, SymbolLoader.SYMBOL_PROPERTY);
					if(exchange == null){
			    	    String[] args = new String[]{line, SymbolLoader.EXCHANAGE_PROPERTY};
						list.add(new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missingProperty",args))); 
						continue;
					}
					GvExchange e = (GvExchange)exDAO.getObjectById(GvExchange.class, exchange, false);
					if(e == null){
			    	    String[] args = new String[]{line, exchange};
						list.add(new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missingExchange",args))); 
						continue;
					}
					GvSymbol s = symbolDAO.findSymbol(e.getCode(), symbol);
					if(s == null){
			    	    String[] args = new String[]{line, symbol};
					    list.add(new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missingSymbol",args)));        	
						continue;
					}
					// The inner try confines category lookup and persist failures to this line;
					// the error is recorded and the loop moves on.
					GvCategory c = null;
					try{
						c = getCurrentCategory(catId, catColl);
						if(c == null){
					    	String[] args = new String[]{catId};
							list.add(new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missingCatInFile",args)));
						}else{
							GvSymbolCategory sc  = dao.findSymbolCategory(s.getId(), c.getId());
							
							if(sc == null){
								sc = new GvSymbolCategory();
					        	sc.setGvSymbol(s);
					        	sc.setGvCategory(c);
					    		ORMUtil.beginTransaction();
					    		dao.makePersistent(sc);
					    		ORMUtil.commitTransaction();
					    		sc = null;
					        }
						}
					}catch(Throwable t){
						list.add(t);
						continue;
					}
					// The counter starts at 0, so the session is flushed and cleared after the
					// first linked line and then after every twentieth (0, 20, 40, …), keeping it
					// from growing across a large file.
					if(counter % 20 == 0){
						ORMUtil.getSession().flush();
						ORMUtil.getSession().clear();
					}							
					counter ++;
			    	try{
			    		// The pause between lines throttles the load; an interrupted sleep is
			    		// ignored.
			    		Thread.sleep(LOADING_ITERATION_INTERVAL);
			    	}catch(Throwable ex){}						
				}else{
			    	String[] args = new String[]{line, "4"};
    				list.add(new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.invalidColumnCount",args)));
				}				
			}
		}catch(Throwable t){
			list.add(t);
		}finally{
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
				}
			}
			// A last flush and clear pushes out the work done since the previous batch of twenty;
			// any failure here is swallowed so the collected list is still returned.
			try{
				ORMUtil.getSession().flush();
				ORMUtil.getSession().clear();
			}catch(Throwable t){}
		}
		return list;
	}    
	
	/**
	 * Maps a category id from the category file to a stored category by its description plus its
	 * parent's description, both read from that file. It returns null when the id is empty, the
	 * collection is null or no stored row matches. It throws when the id or the parent id has no
	 * line in the file; the caller records a null result or a throw as an error for that line.
	 */
	private GvCategory getCurrentCategory(String oldId, Collection c) throws Exception{
		GvCategory result = null;
		if(oldId != null && oldId.length() > 0  && c != null){
			String catLine = findRecord(c.iterator(), oldId, 0);
			if( catLine != null && catLine.length() > 0){
				String parent = CategoryLoader.getValue(catLine, CategoryLoader.PARENT_PROPERTY);
				String desc = CategoryLoader.getValue(catLine, CategoryLoader.DESCRIPTION_PROPERTY);
				if(parent != null && parent.length() > 0){
					String parentCatLine = findRecord(c.iterator(), parent, 0);
					if( parentCatLine == null || parentCatLine.length() <= 0){
				    	String[] args = new String[]{parent};
						throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missingCatInFile",args));
					}
					String parentDesc = CategoryLoader.getValue(parentCatLine, CategoryLoader.DESCRIPTION_PROPERTY);
					result = catDAO.findCategory(desc, parentDesc);
				}else{
					result = catDAO.findCategory(desc, null);
				}
			}else{
		    	String[] args = new String[]{oldId};
				throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missingCatInFile",args));
			}
		}
		return result;
	}
}
