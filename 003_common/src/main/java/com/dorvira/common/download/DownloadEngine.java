package com.dorvira.common.download;

/**
 * This is an interface for engines that download data and
 * deliver it to DataListeners
 *
 */

public interface DownloadEngine  {
    
    public void setInterrupted(boolean status);
    public void interrupt();
    public void download() throws Exception;
    public void download(String groupName, String symbols[]) throws Throwable;

    /**
     * This method is called by the Download engine at the end
     * of data acquisition and parsing process
     * @throws Exception
     */
    public void close() throws Exception;
    
    public void addDataListener(DataListener l);
    
    public void removeDataListener(DataListener l);
    
    /**
     * This method returns the highest number of work completed
     * in past runs so that the client can set the maximum
     * progress value accordingly. The default implementation
     * just checks the job log. If different implementation is
     * needed, it should be overriden by the subclass.
     * @return an int
     * @exception Exception
     */
    public int getPastMaxWorkCompleted() throws Exception;
}
