package com.dorvira.common.exporter;

import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.orm.GVORMConstant;
import com.dorvira.common.orm.dao.RootDAO;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.naming.OperationNotSupportedException;

/**
 * Exporter class for all tables, provide export and backup features.
 * 
 */
public class DatabaseExporter implements Exporter {
	public static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	public static String SEPARATOR = ",";
	public static String ENCODING_TARGET = "ISO-8859-1";
	private static RootDAO dao = null;
	protected Class dataClass = null;

	protected static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(GVORMConstant.ID);

	protected static ResourceBundle sqlResourceBundle = ResourceBundle
			.getBundle(GVORMConstant.SQL_PROPERTY_FILENAME);

	static {
		// A failure here is only logged, so the class still loads but dao stays null.
		try {
			dao = new RootDAO();
		} catch (Throwable t) {
			PluginLogManager.getLogger(DatabaseExporter.class).error(
					t.getMessage(), t);
		}
	}

	private String tableName = null;

	private boolean interrupted = false;

	public DatabaseExporter(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Static, so it changes the encoding for every later backup file of every instance.
	 */
	public static void setCharset(String charset) {
		ENCODING_TARGET = charset;
	}

	public void setInterrupt(boolean status) {
		this.interrupted = status;
	}

	/**
	 * @return the dataClass
	 */
	public Class getDataClass() {
		return dataClass;
	}

	/**
	 * Construct a filename (using the table name) for exporting/backup.
	 * Inherited classes may wish to override this method.
	 * 
	 * @param dir
	 *            directory path of the file
	 * @return the file path
	 */
	public String constructFilename(String dir) {
		// For example, dir "/tmp" and table "orders" give "/tmp/orders.dat" on Unix; a null dir
		// gives "null/orders.dat".
		return new StringBuffer(String.valueOf(dir)).append(File.separator).append(
				this.tableName).append(".dat").toString();
	}

	/* (non-Javadoc)
	 * @see com.dorvira.common.exporter.Exporter#backup(java.lang.String)
	 */
	public void backup(String dir) throws Exception {
		backup(dir, this.dataClass);
	}

	/**
	 * Backup data (in RDBMS) into a file.
	 * 
	 * @see #print
	 * @param dir
	 *            directory path that the file should be put into.
	 * @throws Exception
	 */
	private void backup(String dir, Class clazz) throws Exception {
		// dataClass is never assigned in this class, so backup(String) writes nothing unless a
		// subclass sets it.
		if (dir == null || clazz == null) {
			return;
		}
		// Prepare writer.
		String filename = constructFilename(dir);
		Collection items = dao.findAll(clazz);
		// Checked before the FileOutputStream is opened, so an interrupt during loading leaves no
		// file behind.
		if (interrupted) {
			return;
		}
		if (items == null) {
			return;
		}
		Iterator iterator = items.iterator();
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(filename), ENCODING_TARGET);
		String line = null;
		long counter = 0;
		try {
			// loop through all RDBMS data
			while (iterator.hasNext() && (!interrupted)) {
				// print throws OperationNotSupportedException in this class, so a subclass must
				// override it for backup to write anything; a null return skips that record.
				line = print(iterator.next());
				if (line != null) {
					writer.write(line);
				}
				line = null;
				// counter starts at 0, so the first record is flushed at once, then every 20th
				// after it (records 0, 20, 40, ...).
				if ((counter % 20) == 0) {
					// Flush periodically to the disk, then sleep for 1 ms.
					writer.flush();
					try {
						Thread.sleep(1);
					} catch (Throwable t) {
					}
				}
				counter++;
			}
			// An empty table still produces a file holding a single newline, not a zero-length
			// file.
			if (items.size() == 0) {
				writer.write("\n");
			}
		} finally {
			if (items != null) {
				items = null;
			}
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		}
	}

	/**
	 * Export data (in RDBMS) into a file.
	 * 
	 * @param dir
	 *            directory path that the file should be put into.
	 * @throws Exception
	 */
	public void export(String dir) throws Exception {
		// The path is wrapped in single quotes before being substituted into the
		// "sql.exportTable.<tableName>" template, so the template must not quote the placeholder
		// itself.
		String filename = new StringBuffer("'").append(constructFilename(dir))
				.append("'").toString();
		// use SQL export instead of looping through objects.
		String sql = ResourceBundleUtil
				.getResourceString(sqlResourceBundle, new StringBuffer(
						"sql.exportTable.").append(this.tableName).toString(),
						new String[] {
						filename
				});
		PluginLogManager.getLogger(DatabaseExporter.class).debug(
				new StringBuffer("sql:").append(sql).toString());
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = ORMUtil.getSession().connection();
			stmt = conn.createStatement();
			stmt.execute(sql);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Print an Object.
	 * 
	 * @see com.dorvira.common.exporter.Exporter#print(java.lang.Object)
	 */
	public String print(Object value) throws Exception {
		throw new OperationNotSupportedException(ResourceBundleUtil
				.getResourceString(resourceBundle, "error.notSupported"));
	}

	/**
	 * Convert <code>Double</code> to a string representation.
	 * 
	 * @param number
	 *            <code>Double</code> number
	 * @return a <code>String</code> representation of <code>Double</code>
	 * @throws Exception
	 */
	public static String printDouble(Double number) throws Exception {
		String value = null;
		if (number == null) {
			value = "";
		} else {
			value = number.toString();
		}
		return value;
	}

	/**
	 * Convert <code>Timestamp</code> to a string representation.
	 * 
	 * @param timestamp
	 *            <code>Timestamp</code> value
	 * @return a <code>String</code> representation of <code>Timestamp</code>
	 * @throws Exception
	 */
	public static String printTimestamp(Timestamp timestamp) throws Exception {
		String value = null;
		if (timestamp == null) {
			value = "";
		} else {
			value = timestamp.toString();
		}
		return value;
	}

	/**
	 * Convert <code>Date</code> to a string representation.
	 * 
	 * @param date
	 *            <code>Date</code> value
	 * @return a <code>String</code> representation of <code>Date</code>
	 * @throws Exception
	 */
	public static String printDate(Date date) throws Exception {
		String value = null;
		if (date == null) {
			value = "";
		} else {
			// Only the day is kept, e.g. "2001-02-03"; the time of day is dropped.
			value = DatabaseExporter.dateFormat.format(date);
		}
		return value;
	}

	/**
	 * Convert <code>Integer</code> to a string representation.
	 * 
	 * @param number
	 *            <code>Integer</code> number
	 * @return a <code>String</code> representation of <code>Integer</code>
	 * @throws Exception
	 */
	public static String printInteger(Integer number) throws Exception {
		String value = null;
		if (number == null) {
			value = "";
		} else {
			value = number.toString();
		}
		return value;
	}

	/**
	 * Convert <code>String</code> to a string representation.
	 * 
	 * @param text
	 *            <code>String</code> text
	 * @return a <code>String</code> representation of <code>String</code>
	 * @throws Exception
	 */
	public static String printString(String text) throws Exception {
		String value = null;
		if (text == null) {
			value = "";
		} else {
			// Null gives an empty field and "" gives a pair of quotes, so the two stay
			// distinguishable.
			value = new StringBuffer("\"").append(text).append("\"")
					.toString();
		}
		return value;
	}
}
