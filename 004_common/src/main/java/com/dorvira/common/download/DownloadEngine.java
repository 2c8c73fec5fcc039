package com.dorvira.common.download;

public interface DownloadEngine {
	
	
	/**
	 * Gets the maximum last download position from log database
	 */
	public int getPastMaxWorkCompleted() throws Exception;
	
	/**
	 * Stop processing that engine
	 */
	public void interrupt();
	/**
	 * Implement the way of getting data 
	 */
	public void download() throws Exception ;
	
	
	public void close() throws Exception ;
	
	public void addDataListener(DataListener l);
	
	public void removeDataListener(DataListener l);

}
