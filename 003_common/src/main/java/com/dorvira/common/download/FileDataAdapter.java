package com.dorvira.common.download;

import com.dorvira.common.exporter.Exporter;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.resource.ResourceBundleUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.security.InvalidParameterException;
import java.util.ResourceBundle;

/**
 * This is a FileDataAdapter to receive different types of objects
 * and save them into the file
 *
 */

public class FileDataAdapter implements DataListener {
	public static int DELAY = 12; // 12 millisecond
	public static long lastEventTime = 0;
	public static String ENCODING_TARGET = "ISO-8859-1"; // Default target charset
	protected static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVDownloadConstant.ID);
	protected Exporter exporter = null;
	private File file = null;
	protected String filename = null;
	protected String dailyFilename = null;
	private OutputStreamWriter writer = null;
	private OutputStreamWriter dailyWriter = null;
	protected DataEvent event = null;

	public FileDataAdapter(String filename, Exporter exporter) throws Exception {
		super();

		if ((filename == null) || (exporter == null)) {
			throw new InvalidParameterException(ResourceBundleUtil
					.getResourceString(resourceBundle, "error.nullParameter"));
		}
		this.filename = filename;

		// Let's figure out the daily file name
		int pos = filename.lastIndexOf(File.separator);
		// Example: "out/data.txt" becomes "out/daily/data.txt", and a bare "data.txt" becomes
		// "daily/data.txt". The daily directory must already exist, or opening the daily stream
		// throws FileNotFoundException.
		if (pos > -1) {
			dailyFilename = filename.substring(0, pos) + File.separator
					+ "daily" + filename.substring(pos);
		} else {
			dailyFilename = "daily" + File.separator + filename;
		}

		this.exporter = exporter;
		file = new File(filename);

		// Both files are opened in append mode, so existing content is kept. The charset is read
		// here, so setCharset only affects adapters created afterwards.
		writer = new OutputStreamWriter(new FileOutputStream(file, true),
				ENCODING_TARGET);
		dailyWriter = new OutputStreamWriter(new FileOutputStream(new File(
				dailyFilename), true), ENCODING_TARGET);

		PluginLogManager.getLogger(FileDataAdapter.class).info(
				"charset = " + ENCODING_TARGET);
	}

	public static void setCharset(String charset) {
		ENCODING_TARGET = charset;
		PluginLogManager.getLogger(FileDataAdapter.class).info(
				"set charset = " + ENCODING_TARGET);
	}

	public void dataAvailable(DataEvent e) {
		this.event = e;
		if (e == null || e.getData() == null) {
			return;
		}

		try {
			Class clazz = exporter.getDataClass();
			// This is an exact class match, so instances of subclasses are ignored.
			if (e.getData().getClass() == clazz) {

				// Throttle events that arrive faster than DELAY
				if ((System.currentTimeMillis() - lastEventTime) < FileDataAdapter.DELAY) {
					// lastEventTime is static and shared by all adapters. It is stamped before
					// sleeping, so a burst sleeps the full DELAY on each event.
					lastEventTime = System.currentTimeMillis();
					Thread.sleep(DELAY);
				} else {
					lastEventTime = System.currentTimeMillis();
				}

				// Override this method for custom checks
				if (!isDuplicated(e.getData())) {
					// The data is printed once, so both files receive identical text.
					String data = exporter.print(e.getData());
					writer.write(data);
					writer.flush();

					dailyWriter.write(data);
					dailyWriter.flush();

				} else {
					PluginLogManager.getLogger(FileDataAdapter.class).info(
							"Duplicated record: " + exporter.print(e.getData()));
				}
			}

		} catch (Throwable t) {
			// Failures are logged and not rethrown, so a failure between the two writes leaves the
			// files differing.
			PluginLogManager.getLogger(FileDataAdapter.class).error(t.getMessage(), t);
		}
	}

	public void end(DataEvent e) {
		if (writer != null) {
			try {
				PluginLogManager.getLogger(FileDataAdapter.class).debug("..Received end event");
				writer.flush();
				writer.close();

				dailyWriter.flush();
				dailyWriter.close();
			} catch (Throwable t) {
				PluginLogManager.getLogger(FileDataAdapter.class).debug(t.getMessage(), t);
			}
		}
	}

	public String getFilename() {
		return filename;
	}

	/*
	 * This operation should be overriden to perform any custom duplication
	 * check, such as searching the database. By default false is returned.
	 * 
	 * @param obj an Object
	 * 
	 * @return boolean if the object is duplicated?
	 */
	public boolean isDuplicated(Object obj) {
		boolean duplicated = false;

		return duplicated;
	}
}
