/*
 * Saves and reads export format settings as Java Properties files kept in one directory.
 * createFilename builds a path from the directory and a numeric id; store writes a Properties
 * object to the path held in its own DefaultExporter.FILENAME_PROP_NAME entry; load reads back
 * every file in the directory whose name ends in ".exp". The directory field is shared by all
 * three, and load replaces an empty or null directory with "." so later calls use the current
 * directory too.
 */
package com.dorvira.common.ui.export;

import com.dorvira.common.exporter.DefaultExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Properties;

public class ExportFormatStore {
	
	/** file extension of exported file */
	public static String EXPORT_FORMAT_FILE_EXT = "exp";
	
	private String directory;
	
	public void setDirectory(String dir) {
		this.directory = dir;
	}
	
	/**
	 * Create the export format file name for the given id
	 * @param id the id used in the file name
	 * @return filename the format file name
	 */
	public String createFilename(long id) {
		String filename = null;

		// With no directory, id 7 gives "gv-fd-format-7.exp"; with directory "fmt" it gives "fmt"
		// plus the platform separator plus that same name.
		filename = new StringBuffer(
				(directory == null ? "" : new StringBuffer(directory).append(File.separator).toString())
						).append("gv-fd-format-").append(id).append(".").append(EXPORT_FORMAT_FILE_EXT).toString();
		return filename;
	}
	
	public void store(Properties prop) throws Exception {
		if (prop == null) return;
		
		FileOutputStream out = null;
		
		try {
			// The target path comes from the properties themselves, so prop must carry the
			// filename entry; without it new File receives null and throws NullPointerException.
			File file = new File(prop.getProperty(DefaultExporter.FILENAME_PROP_NAME));
			// Passing false truncates an existing file instead of appending to it.
			out = new FileOutputStream(file, false);
			prop.store(out, null);
			out.flush();
		} finally {
			if (out != null) {
				try { 
					out.flush();
					out.close();	 
				} catch(IOException e) {}
			}
		}
	}

	public Properties[] load() throws Exception {
		if (directory == null || directory.length() <= 0) {
			directory = ".";
		}
		File dir = new File(directory);
		// Returns null when the path is not a directory or listFiles fails; otherwise slot i holds
		// the contents of files[i].
		if (!dir.isDirectory()) return null;
		
		File[] files = dir.listFiles(new ExportFileFilter());
		Properties[] props = (Properties[])null;
		if (files != null) {
			props = new Properties[files.length];
			for (int i=0; i<files.length; i++) {
				FileInputStream input = null;
				try {
					input = new FileInputStream(files[i]);
					props[i] = new Properties();
					props[i].load(input);
				} finally {
					// A file that fails to open or parse aborts the whole load with its exception.
					if (input != null) input.close();
				}
			}
			
			return props;
		} // end of if (files != null)
		return props;
	}
	
	private class ExportFileFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			// The suffix match is case sensitive, so "a.EXP" is not picked up.
			if (name != null && name.endsWith(new StringBuffer(".").append(EXPORT_FORMAT_FILE_EXT).toString())) return true;
			return false;
		}		
	}
}
