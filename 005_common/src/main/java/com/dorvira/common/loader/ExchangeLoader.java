package com.dorvira.common.loader;

import com.dorvira.common.dao.ExchangeDAO;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvExchange;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class ExchangeLoader extends ChildTableLoader {

  public static String DESCRIPTION_PROPERTY = "description";
  public static String PARENT_PROPERTY      = "parent";
  public static int    COLUMN_COUNT         = 4;

  private static ExchangeDAO dao = null;

  //create the shared DAO; failures are only logged.
  static {

    try {

      dao = new ExchangeDAO();

    } catch (Throwable e) {

      PluginLogManager.getLogger(ExchangeLoader.class).error(e.getMessage(), e);

    }

  }

  public ExchangeLoader() {

    super("gv_exchange");

  }

  public ExchangeLoader(String tableName) {

    this();

  }

    

  public void save(Object obj) throws Exception {

    if (obj == null || !(obj instanceof GvExchange)) { return; }

    GvExchange ex = (GvExchange) obj;

    Session session = ORMUtil.getSession();

    Query q = session
      .createQuery(" select count(*) from GvExchange where code = :code");
    q.setString("code", ex.getCode());
    List list = q.list();
    if (list == null || ((Integer) list.get(0)).intValue() <= 0) {

      ORMUtil.beginTransaction();

      dao.makePersistent(ex);

      ORMUtil.commitTransaction();

    } //end if to check empty record.
  
  } //end of process save method.



  public Collection load(String dir) {

    Collection cl = null;
    ArrayList list = new ArrayList();

    //check for meta data
    cl = super.load(dir);

    //handle critical exceptions.
    if (cl != null && cl.size() > 0) { return cl; }

    String exCode = null;
    String exName = null;
    String filename = constructFilename(dir);

    String line = null;
    int counter = 0;
    
    try {

      ORMUtil.getSession();
  
      checkReadableFile(filename);
      Collection lines = loadFile(filename);

      Iterator i = lines.iterator();

      while (i.hasNext() && !interrupted) {

        line = (String) i.next();

        PluginLogManager.getLogger(ExchangeLoader.class)
          .debug(new StringBuffer("--line:").append(line).toString());

        String[] parts = parseLine(line);

        if(parts.length==3) {

          //process an exchange record.
          exCode = parts[0];
          exName = parts[1];

          loadExchange(exCode, exName);


          //flush and clean up on each 20th record.
          if (counter % 20 == 0) {
            
            ORMUtil.getSession().flush();
            ORMUtil.getSession().clear();

          } //end of flush && clean up.

          counter++;

        } else {

          //log exception to exception list.
          String[] args = { line, "3" };
          list.add(new Exception(ResourceBundleUtil
            .getResourceString(resourceBundle, "error.invalidColumnCount", args)));

        }
        
      } //end of while-loop (line iterator)

    } catch (Throwable t) {

      list.add(t);

    } finally {

      try {

        ORMUtil.getSession().flush();
        ORMUtil.getSession().clear();

      } catch (Throwable t1) {

      } 

    } //end of try to load exchanges.

    return list;

  } //end of process.




  private void loadExchange(String exCode, String exName) throws Exception {
    
    //check for required values
    if(exCode==null || exName==null) { return; }

    Session session = ORMUtil.getSession();

    //check if exchange exists in the database, 
    Query q = session
      .createQuery(" select count(*) from GvExchange where code = :code");
    q.setString("code", exCode);
    
    //if it exists, ignore it. else save this exchange.
    if (q == null || ((Integer) q.list().get(0)).intValue() <= 0) {

      GvExchange ex = new GvExchange();
      ex.setCode(exCode);
      ex.setDescription(exName);

      ExchangeDAO dao = new ExchangeDAO();

      ORMUtil.beginTransaction();
  
      dao.makePersistent(ex);

      //commit.
      ORMUtil.commitTransaction();
      
    } //end of if to check an existing record.

  } //end of loadExchange method.



} //end of ExchangeLoader class.
