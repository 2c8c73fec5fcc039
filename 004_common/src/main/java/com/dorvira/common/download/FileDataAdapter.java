package com.dorvira.common.download;

import com.dorvira.common.exporter.Exporter;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.resource.ResourceBundleUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.security.InvalidParameterException;
import java.util.ResourceBundle;

public class FileDataAdapter implements DataListener {

	public static int DELAY = 5;
	public static long lastEventTime = 0;

	public static String ENCODING_TARGET = "ISO-8859-1";
	
	protected static ResourceBundle resourceBundle =
		 ResourceBundle.getBundle(GVDownloadConstant.ID);

	protected Exporter exporter = null;

	private File file = null;

	protected String filename = null;

	private OutputStreamWriter writer = null;

	public FileDataAdapter(String filename, Exporter exporter)
		throws Exception {

		if (filename == null || exporter == null) {
			throw new InvalidParameterException(
				ResourceBundleUtil.getResourceString(
					resourceBundle,
					"error.nullParameter"));
		}
		this.filename = filename;
		this.exporter = exporter;
		this.file = new File(filename);
		this.writer = new OutputStreamWriter(new FileOutputStream(this.file,true),ENCODING_TARGET);
		
	}

	public void dataAvailable(DataEvent e) {
		if (e == null || e.getData() == null) {
			return;
		}
		try {
			Class clazz = this.exporter.getDataClass();
			if (e.getData().getClass() == clazz) {
				if (System.currentTimeMillis() - lastEventTime < DELAY) {
					lastEventTime = System.currentTimeMillis();
					Thread.sleep(DELAY);
				} else {
					lastEventTime = System.currentTimeMillis();
				}
				if (! isDuplicated(e.getData())){
					this.writer.write(this.exporter.print(e.getData()));
					this.writer.flush();
				} else {
					PluginLogManager.getLogger(FileDataAdapter.class).info(
							"Duplicated record: " + this.exporter.print(e.getData()));	
				}
			}

		} catch (Throwable t) {
			PluginLogManager.getLogger(FileDataAdapter.class).error(t.getMessage(), t);
		}

	}
	
	public boolean isDuplicated(Object obj){
		return false;
	}

	public void end(DataEvent e) {
		if (this.writer != null) {
			try {
				PluginLogManager.getLogger(FileDataAdapter.class).debug("..Received end event");
				this.writer.flush();
				this.writer.close();
			} catch (Throwable t) {
				PluginLogManager.getLogger(FileDataAdapter.class).debug(t.getMessage(), t);
			}
		}

	}

	/**
	 * Gets the filename attribute of the FileDataAdapter object
	 *
	 * @return Returns the filename.
	 */
	public String getFilename() {
		return filename;
	}

}
