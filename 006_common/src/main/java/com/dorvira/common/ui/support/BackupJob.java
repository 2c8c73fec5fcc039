package com.dorvira.common.ui.support;

import com.dorvira.common.exporter.DefaultExporter;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Provides monitor progress for exporting database
 */
public class BackupJob implements IRunnableWithProgress
{
  // resource bundle
  private static ResourceBundle resourceBundle =
    ResourceBundle.getBundle ("GVCommonUIExt");
  
  private static DefaultExporter exporter = new DefaultExporter();
  private String directory = null;
  
  public BackupJob(String dir)
  {
    directory = dir;
  }
  
  /**
   * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
   * 
   */
  public void run(IProgressMonitor monitor) 
  throws InvocationTargetException, InterruptedException
  {
    final ArrayList list = new ArrayList();
    
    try
    {
      // start monitor task
      final String msg = ResourceBundleUtil.getResourceString(
          resourceBundle, "BackupJob.message");
      monitor.beginTask(msg, -1);
      
      exporter = new DefaultExporter();
        
      // run export in separate thread
      Thread thread = new Thread(new Runnable()
      {
        public void run()
        {
          Connection conn = null;
          try
          {
            conn = ORMUtil.getSession().connection();
            exporter.export(directory);
          }
          catch (Throwable e)
          {
            list.add(e);
          }
        }
      });
      // start separate thread
      thread.start();
      
      while (true)
      {
        // check if cancel monitor progress
        if (monitor.isCanceled())
        {
          // cancel exporting records
          exporter.setInterrupt(true);            

          // kill export thread
          thread.interrupt();
          break;
        }
        
        // check if export thread is still live
        if (!thread.isAlive()) break;

        // wait 1/2 second
        try {Thread.sleep(500);} catch (Throwable t) {} 
      }
      
      // check if any exceptions in thread
      if (list.size() > 0)
      {
        // throw exception
        throw (Throwable)list.get(0);
      }
    }
    catch (Throwable t)
    {
      throw new InvocationTargetException(t, t.getMessage());
    }
    finally
    {
      try
      {
        // signify progress monitor done
        monitor.done();
      }
      catch (Throwable t) {}
    }
  }
}
