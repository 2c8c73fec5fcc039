package com.dorvira.common.loader;

import com.dorvira.common.dao.ExchangeDAO;
import com.dorvira.common.dao.QuoteDAO;
import com.dorvira.common.dao.SymbolDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvExchange;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.model.GvQuoteId;
import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.orm.util.HibernateUtil;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.hibernate.EntityMode;

public class QuoteLoader extends ChildTableLoader {
  
  private static QuoteDAO quoteDAO  = null;
  private static SymbolDAO symbolDAO= null;
  private static ExchangeDAO exDAO  = null;

  //create the shared DAOs; failures are only logged.
  static {

    try {

      quoteDAO  = new QuoteDAO();
      symbolDAO = new SymbolDAO();
      exDAO     = new ExchangeDAO();

    } catch (Throwable e) {

      PluginLogManager.getLogger(QuoteLoader.class).error(e.getMessage(), e);

    }

  }

  public QuoteLoader() {

    super("gv_quote");

  }

  public QuoteLoader(String tableName) {

    this();

  }
  
  

  public void save(Object obj) throws Exception {

    if (obj == null || !(obj instanceof GvQuote)) { return; }

    GvQuote qt = (GvQuote) obj;

    //find symbol entity.
    String symbol = qt.getId().getGvSymbol().getSymbol();

    HibernateUtil.getSession().clear();

    GvExchange e = (GvExchange)exDAO.getObjectById(GvExchange.class, qt.getId().getGvSymbol().getGvExchange().getCode(), false);
    if (e == null) {

      String[] args = { ORMUtil.getPrinter().toString(qt, EntityMode.POJO), qt.getId().getGvSymbol().getGvExchange().getCode() };
      throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.missingExchange", args));

    } //end of exchange check.

    GvSymbol s = symbolDAO.findSymbol(e.getCode(), symbol);
    if (s != null) {

      GvQuoteId id = new GvQuoteId();
      id.setDate(qt.getId().getDate());
      id.setGvSymbol(s);

      //check if there's existing quote for the given date.
      GvQuote quote = null;
      quote = quoteDAO.findQuote(s.getId(), qt.getId().getDate());
      if(quote!=null) PluginLogManager.getLogger(QuoteLoader.class)
            .debug(new StringBuffer("!! Duplicated quote:")
                .append(ORMUtil.getPrinter().toString(quote, EntityMode.POJO))
                .toString());
      
      if (quote == null) {

        quote = new GvQuote();
        quote.setId(id);

      } //end of new quote instantiation.

      quote.setCloze(qt.getCloze());
      quote.setVolume(qt.getVolume());
      quote.setHigh(qt.getHigh());
      quote.setLow(qt.getLow());
      quote.setLastupdate(qt.getLastupdate());

      ORMUtil.beginTransaction();

      quoteDAO.makePersistent(quote);

      //commit.
      ORMUtil.commitTransaction();

      //clean up.
      quote = null;

    } else {

      String[] args = { ORMUtil.getPrinter().toString(qt, EntityMode.POJO), symbol };
      throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.missingSymbol", args));

    } //end of null symbol check.

  }
  
  
  public Collection load(String dir) {

    Collection cl = null;
    ArrayList list = new ArrayList();

    //check for meta data
    cl = super.load(dir);

    //handle critical exceptions.
    if (cl != null && cl.size() > 0) { return cl; }
    
    String symbolFilename   = new SymbolLoader().constructFilename(dir);
    String exchangeFilename = new ExchangeLoader().constructFilename(dir);

    String filename         = constructFilename(dir);

    String line             = null;
    String symbolLine       = null;
    
    File file               = null;
    FileReader reader       = null;
    
    try {

      ORMUtil.getSession();

      checkReadableFile(filename);
      checkReadableFile(symbolFilename);
      checkReadableFile(exchangeFilename);
      
      Collection symbolColl = loadFile(symbolFilename);
      loadFile(exchangeFilename);
      
      file       = new File(filename);
      reader     = new FileReader(file);
      
      BufferedReader   input = new BufferedReader(reader);
      
      String date        = null;
      String lastUpdate  = null;
      String symbolId    = null;
      String symbol      = null;
      String high        = null;
      String low         = null;
      String cloze       = null;
      String volume      = null;

      int counter        = 0;
      
      while ( (line = input.readLine()) != null && !interrupted) {

        PluginLogManager.getLogger(QuoteLoader.class)
          .debug(new StringBuffer("--line:").append(line).toString());

        String[] parts = parseLine(line);

        if (parts.length == 8) {

          //read and store next record values.
          lastUpdate = parts[0];
          date       = parts[1];
          symbolId   = parts[2];
          high       = parts[3];
          low        = parts[4];
          cloze      = parts[5];
          volume     = parts[6];
          
          symbolLine = findRecord(symbolColl.iterator(), symbolId, SymbolLoader.SYMBOL_ID_POS);
          if(symbolLine!=null && symbolLine.length()>0) {
            
            String exchange = SymbolLoader.getValue(symbolLine, SymbolLoader.EXCHANAGE_PROPERTY);
            symbol = SymbolLoader.getValue(symbolLine, SymbolLoader.SYMBOL_PROPERTY);

            if(exchange == null) {
              
              String[] args = { line, SymbolLoader.EXCHANAGE_PROPERTY };
              list.add(new Exception(ResourceBundleUtil
                .getResourceString(resourceBundle, "error.missingProperty", args)));
              
            }
            else {
              
              GvExchange e = (GvExchange)exDAO.getObjectById(GvExchange.class, exchange, false);
              if (e == null) {

                String[] args = { line, exchange };
                list.add(new Exception(ResourceBundleUtil
                  .getResourceString(resourceBundle, "error.missingExchange", args)));

                continue;

              } //end of exchange check.
  
  
              GvSymbol s = symbolDAO.findSymbol(e.getCode(), symbol);
              if (s != null) {
  
                try {
  
                  GvQuoteId id = new GvQuoteId();
                  id.setDate(parseDate(date));
                  id.setGvSymbol(s);
        
                  //check if there's existing quote for the given date.
                  GvQuote quote = null;
                  quote = quoteDAO.findQuote("" + s.getId().intValue(), date);
                  if (quote != null)
                    PluginLogManager.getLogger(QuoteLoader.class)
                      .debug(new StringBuffer("!! Duplicated quote:")
                          .append(ORMUtil.getPrinter().toString(quote, EntityMode.POJO))
                          .toString());
  
                  if (quote == null) {
  
                    quote = new GvQuote();
                    quote.setId(id);
  
                  } //end of new quote instantiation.
  
                  quote.setCloze(parseDouble(cloze));
                  quote.setVolume(parseDouble(volume));
                  quote.setHigh(parseDouble(high));
                  quote.setLow(parseDouble(low));
                  quote.setLastupdate(parseTimestamp(lastUpdate));
  
                  ORMUtil.beginTransaction();
  
                  quoteDAO.makePersistent(quote);
  
                  //commit.
                  ORMUtil.commitTransaction();
  
                  //clean up.
                  quote = null;
  
                } catch (Throwable t) {
  
                  Exception ex = new Exception(new StringBuffer(String.valueOf(t.getMessage()))
                    .append(", line=").append(line).toString(), t);
                  list.add(ex);
                  
                  continue;
  
                } //end of quote processing.
  
                //flush and clean up on each 20th record.
                if (counter % 20 == 0) {
                  
                  ORMUtil.getSession().flush();
                  ORMUtil.getSession().clear();
  
                } //end of flush && clean up.
  
                counter++;
  
                //thread pause between each iteration.
                try {
                  Thread.sleep(LOADING_ITERATION_INTERVAL);
                } catch (Throwable t) {
  
                }
              }
              else {
  
                String[] args = { line, symbol };
                list.add(new Exception(ResourceBundleUtil
                  .getResourceString(resourceBundle, "error.missingSymbol", args)));
  
              } //end of null symbol check.
            } //end of exchange check.
          }
          else {
            
            String[] args = { line, symbolId, symbolFilename };
            list.add(new Exception(ResourceBundleUtil
              .getResourceString(resourceBundle, "error.missingSymbolInFile", args)));
            
          } //end of symbolLine check.
         

        } else {

          //log exception to exception list.
          String[] args = { line, "8" };
          list.add(new Exception(ResourceBundleUtil
            .getResourceString(resourceBundle, "error.invalidColumnCount", args)));

        }

      }

    } catch (Throwable t) {

      list.add(t);

    } finally {

      try {
        if (reader != null)
          reader.close();
      } catch (IOException ioEx) {

      }

      try {

        ORMUtil.getSession().flush();
        ORMUtil.getSession().clear();

      } catch (Throwable t1) {

      }

    } //end of try-catch to load quotes.

    return list;

  } //end of process.



} //end of QuoteLoader class.
