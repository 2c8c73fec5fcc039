package com.dorvira.common.download;

import com.dorvira.common.dao.JobLogDAO;
import com.dorvira.common.httpclient.HTTPClientUtil;
import com.dorvira.common.log.PluginLogManager;

import javax.swing.event.EventListenerList;

public abstract class AbstractDownloadEngine implements DownloadEngine {

	public static int MAX_DOWNLOAD_FAILURE = 5;
	private static JobLogDAO logDAO = null;

	private EventListenerList listeners = new EventListenerList();

	

	private boolean interrupted = false;

	

	private int max = -1;

	static {
		try {
			logDAO = new JobLogDAO();
		} catch (Throwable t){
			PluginLogManager.getLogger(AbstractDownloadEngine.class).error(t.getMessage(),t);
			
		}
	
	}
	/**
	 * Constructor for the AbstractDownloadEngine object
	 */
	public AbstractDownloadEngine() {
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	public void interrupt() {
		PluginLogManager.getLogger(AbstractDownloadEngine.class).info("..interrupted");
		HTTPClientUtil.abort();
		interrupted = true;
	}

	/**
	 * @param l The adding component
	 */
	public void addDataListener(DataListener l) {
		listeners.add(com.dorvira.common.download.DataListener.class, l);
	}

	/**
	 * @param l The component to be removed
	 */
	public void removeDataListener(DataListener l) {
		listeners.remove(com.dorvira.common.download.DataListener.class, l);
	}

	protected void fireDataAvailable(Object data) {
		DataEvent event = new DataEvent(this);
		event.setData(data);

		DataListener[] lst = (DataListener[]) listeners.getListeners(com.dorvira.common.download.DataListener.class);
		if (lst == null)
			return;
		for (int i = 0; i < lst.length; i++) {
			lst[i].dataAvailable(event);
		}
	}

	protected void fireEnd() {
		DataEvent event = new DataEvent(this);

		DataListener[] lst = (DataListener[]) listeners.getListeners(com.dorvira.common.download.DataListener.class);
		if (lst == null)
			return;
		for (int i = 0; i < lst.length; i++) {
			lst[i].end(event);
		}
	}

	public void close() throws Exception {
		fireEnd();

	}

	/**
	 * Gets the jobDescription attribute of the DownloadEngine object
	 *
	 * @return The jobDescription value
	 */
	public String getJobDescription() {
		return "";
	}

	public int getPastMaxWorkCompleted() throws Exception {
		if (max == -1) {
			max = logDAO.findMaxWorkCompleted(getJobDescription());

		}
		return max;
	}

}
