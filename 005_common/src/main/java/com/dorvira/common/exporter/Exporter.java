package com.dorvira.common.exporter;

public interface Exporter {

	/**
	 * print data instance into string data format
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public abstract String print(Object data) throws Exception;
	
	/**
	 * running exporting data
	 * @param backupDir file separator attached directory name
	 * @throws Exception
	 */
	public abstract void export(String backupDir) throws Exception;

	/**
	 * get exporting data class 
	 * @return
	 */
	public abstract Class getDataClass();
}
