/*
 * Holds the settings of one export format as a plain bean read and written only through its
 * getters and setters; no method checks or changes a value, so a stored null stays null.
 */
package com.dorvira.common.exporter;

/**
 * A saved export format: its name and file, the fields exported and how they
 * are written.
 */
public class ExportFormat {

	private long id;

	private boolean isDefault;

	private String name;

	private String filename;

	private String exportFilename;

	private String separator;

	private String dateformat;

	/**
	 * Starts as an empty array, so an unset format reports no selected fields rather than null,
	 * though the setter may still store null.
	 */
	private String[] selectedFields = new String[0];

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getExportFilename() {
		return exportFilename;
	}

	public void setExportFilename(String exportFilename) {
		this.exportFilename = exportFilename;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getDateformat() {
		return dateformat;
	}

	public void setDateformat(String dateformat) {
		this.dateformat = dateformat;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to its elements also change this
	 * format.
	 */
	public String[] getSelectedFields() {
		return selectedFields;
	}

	public void setSelectedFields(String[] selectedFields) {
		this.selectedFields = selectedFields;
	}
}
