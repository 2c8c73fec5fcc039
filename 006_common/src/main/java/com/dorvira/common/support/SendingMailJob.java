package com.dorvira.common.support;

import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.resource.ResourceBundleUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Provides monitor progress for sending a mail: starts the given
 * <code>SendingMailThread</code> and waits for it to end.
 * If the monitor is canceled, the thread is interrupted (the mail is not
 * sent if it has not been handed to the SMTP server yet) and the job returns.
 * The error of the sending itself is not thrown: the caller reads it from
 * <code>SendingMailThread.getThrowable()</code>.
 */
public class SendingMailJob implements IRunnableWithProgress
{
  // resource bundle
  private static ResourceBundle resourceBundle =
    ResourceBundle.getBundle ("GVCommonUIExt");
  
  private SendingMailThread thread = null;
  
  public SendingMailJob(SendingMailThread thread)
  {
    this.thread = thread;
  }
  
  /**
   * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
   * 
   */
  public void run(IProgressMonitor monitor) 
  throws InvocationTargetException, InterruptedException
  {
    if (thread == null)
      return;
    
    try
    {
      // start monitor task
      monitor.beginTask(ResourceBundleUtil.getResourceString(
          resourceBundle, "SendingMailJob.message"), IProgressMonitor.UNKNOWN);
      
      // send in separate thread
      thread.start();
      
      while (thread.isAlive())
      {
        // check if cancel monitor progress
        if (monitor.isCanceled())
        {
          // stop sending
          thread.interrupt();
          PluginLogManager.getLogger(SendingMailJob.class).info("..sending mail canceled");
          break;
        }
        
        // wait 1/2 second
        thread.join(500);
      }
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
