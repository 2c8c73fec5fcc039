package com.dorvira.common.download;

import com.dorvira.common.dao.JobLogDAO;
import com.dorvira.common.httpclient.HTTPClientUtil;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.resource.ResourceBundleUtil;

import java.util.EventListener;
import java.util.ResourceBundle;

import javax.swing.event.EventListenerList;

/**
 * This is an abstract class that can be subclassed to provide
 * different download mechanisms.
 * @see DownloadEngine
 *
 */
public abstract class AbstractDownloadEngine implements DownloadEngine {
    public static int MAX_DOWNLOAD_FAILURE = 5;
    private String[] symbols = null; // a list of symbols to be downloaded
    public static String DESCRIPTION_SEPARATOR = "-";
    private EventListenerList listeners = new EventListenerList();
    private boolean interrupted = false;
    private int max = -1;
    
    private String groupName;
    
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVDownloadConstant.ID);
    private static JobLogDAO logDAO = null;
    static {
       
        try {
            logDAO = new JobLogDAO();
        } catch (Throwable e) {
            PluginLogManager.getLogger(AbstractDownloadEngine.class).error(e.getMessage(), e);
        }
    }
    
    public boolean isInterrupted() {
        return interrupted;
    }
    
    public void setInterrupted(boolean status) {
        this.interrupted = status;
    }
    
    public void interrupt() {
        this.interrupted = true;
        PluginLogManager.getLogger(AbstractDownloadEngine.class).info("..interrupted");
        HTTPClientUtil.abort();
    }
        
    public void addDataListener(DataListener l) {
        listeners.add(DataListener.class, l);
    }

    public void removeDataListener(DataListener l) {
        listeners.remove(DataListener.class, l);
    }

    protected void fireDataAvailable(Object data) {
        DataEvent event = new DataEvent(this);
        event.setData(data);

        EventListener[] lst = listeners.getListeners(DataListener.class);
        if(lst != null) {
            for(int i = 0; i < lst.length; i++) {
                DataListener listener = (DataListener)lst[i];
                listener.dataAvailable(event);
            }
        }
    }

    protected void fireEnd() {
        DataEvent event = new DataEvent(this);
        
        EventListener[] lst = listeners.getListeners(DataListener.class);
        if(lst != null) {
            for(int i = 0; i < lst.length; i++) {
                DataListener listener = (DataListener)lst[i];
                listener.end(event);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.dorvira.common.download.DownloadEngine#close()
     */
    public void close() throws Exception {
        fireEnd();
    }

    /**
     * Returns the description used to look up past job runs
     * @return an empty string by default
     */
    public String getJobDescription() {
        return "";
    }
    
    /* (non-Javadoc)
     * @see com.dorvira.common.download.DownloadEngine#getPastMaxWorkCompleted()
     */
    public int getPastMaxWorkCompleted() throws Exception {
        if (max == -1) {
            max = logDAO.findMaxWorkCompleted(this.getJobDescription());
        }
        return  max;
    }
    
    /**
     * Returns the group name, or the "all" label if none is set
     * @return the group name
     */
    public String getGroupName() {
        if (groupName == null) {
            return ResourceBundleUtil.getResourceString(resourceBundle, "all.label");
        }
        return groupName;
    }

    /**
     * Sets the group name
     * @param name
     */
    public void setGroupName(String name) {
        this.groupName = name;
    }
    
    /**
     * @return the symbols to be downloaded
     */
    public String[] getSymbols() {
        return symbols;
    }

    /**
     * Sets the symbols to be downloaded
     * @param s
     */
    public void setSymbols(String[] s) {
        this.symbols = s;
    }

    /* (non-Javadoc)
     * @see com.dorvira.common.download.DownloadEngine#download(java.lang.String, java.lang.String[])
     */
    public void download(String groupName, String symbols[]) throws Exception {
        setGroupName(groupName);
        setSymbols(symbols);
        this.download();
    }
}
