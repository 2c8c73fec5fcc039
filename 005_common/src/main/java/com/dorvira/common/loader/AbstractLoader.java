package com.dorvira.common.loader;

import com.dorvira.common.orm.GVORMConstant;
import com.dorvira.common.resource.ResourceBundleUtil;

import java.io.File;
import java.security.InvalidParameterException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Superclass for the various data loaders.
 *
 */
public abstract class AbstractLoader implements Loader {

	/**
	 * Field separator.
	 */
	public static String FIELD_SEPARATOR = ",";

	public static String ENCODING_SOURCE = "ISO-8859-1";
	
	/**
	 * Plugin resource bundle.
	 */
	protected static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVORMConstant.ID);
	
	/**
	 * SQL resource bundle.
	 */
	protected static ResourceBundle sqlResourceBundle = ResourceBundle.getBundle(GVORMConstant.SQL_PROPERTY_FILENAME);

	/**
	 * Table name of loader.
	 */
	protected String tableName = null;

	/** Date format for parsing dates with the format "yyyy-MM-dd" */
	private static SimpleDateFormat dateFormat =
		new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Constructor for AbstractLoader
	 */
	public AbstractLoader(String tableName) {
		this.tableName = tableName;
	}

    /**
     * Set the character set encoding that is set for data source locations.
     * @param property name of the character set.
     */
    public static void setCharset(String property)
    {
        ENCODING_SOURCE = property;
    }
	
	/**
	 * @see com.dorvira.common.loader.Loader#getTableName()
	 */
    public String getTableName()
    {
        return tableName;
    }	
	
	/**
	 * Create the load filename based on the given parameter and current table name.
	 *
	 * @param fileDirectory load file directory.
	 * @return String load filename.
	 */
	public String constructFilename(String fileDirectory)
	{
		return new StringBuffer(String.valueOf(fileDirectory)).append(File.separator).append(this.tableName).append(".dat").toString();
	}

	/**
	 * @see com.dorvira.common.loader.Loader#load(java.lang.String)
	 */
	public Collection load(String fileDirectory) {
		ArrayList list = new ArrayList();

		if (tableName == null || fileDirectory == null)
		{
			list.add(new InvalidParameterException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter")));
		}

		return list;

	}

	/**
	 * Check if the specified parameter (presumed to be a filename) exists and is readable.
	 *
	 * @param fileName file name whose existence and readable status will be checked.
	 * @throws Exception if the file does not exist, or is not readable.
	 */
	public static void checkReadableFile(String fileName) throws Exception
	{
		if (fileName == null) throw new InvalidParameterException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter"));

		File f = new File(fileName);

		if (!f.exists())
		{
			String args [] =
			{
				fileName
			};
			throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.nonexistingFile", args));
		}
		else if (!f.canRead())
		{
			String args [] =
			{
				fileName
			};
			throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.unreadableFile", args));
		}

	}

	/**
	 * Parse the given line. The field separator is {@link #FIELD_SEPARATOR}; quoted
	 * fields have their enclosing quotes removed.
	 *
	 * @param line text line to parse.
	 * @return String array of fields.
	 */
	public static String [] parseLine(String line)
	{
		ArrayList list = new ArrayList();
		String parsedStr;

		StringTokenizer st = new StringTokenizer(line, FIELD_SEPARATOR, true);
		String previousToken = null;
		while (st.hasMoreTokens())
		{
			String token = st.nextToken().trim();

			if (token != null && token.length() > 2 && token.charAt(0) == '"')
			{
				list.add(token.substring(1, token.length() - 1));
			}
			else
			{
				if (token.equals(FIELD_SEPARATOR))
				{
					if (previousToken == null || previousToken.equals(FIELD_SEPARATOR))
					{
						list.add("");
					}
				}
				else
				{
					list.add(token);
				}
			}
			
			previousToken = token;
		}
		if (previousToken != null && previousToken.equals(FIELD_SEPARATOR))
		{
			list.add("");
		}

		String fields [] = new String[list.size()];

		Iterator iter = list.iterator();
		int count = 0;

		while (iter.hasNext())
		{
			parsedStr = (String)iter.next();
			fields [count] = parsedStr;
			count++;
		}

		return fields;
	}

	/**
	 * Parse a timestamp string with the format "yyyy-MM-dd HH:mm:ss"
	 *
	 * @param timestampStr timestamp string to parse.
	 * @return Date date constructed from the string.
	 */
	public static Date parseTimestamp(String timestampStr)
	{
		Date timestamp = null;

		if (timestampStr != null && timestampStr.length() > 0)
		{
			timestamp = Timestamp.valueOf(timestampStr);
		}

		return timestamp;
	}

	/**
	 * Parse a date string with the format "yyyy-MM-dd"
	 *
	 * @param dateStr date string to parse.
	 * @return Date date constructed from the string.
	 */
	public static Date parseDate(String dateStr) throws ParseException
	{
		Date date = null;

		if (dateStr != null && dateStr.length() > 0)
		{
			date = dateFormat.parse(dateStr);
		}

		return date;
	}

	/**
	 * Parse an integer string.
	 *
	 * @param intStr integer string to parse.
	 * @return Integer integer constructed from the string.
	 */
	public static Integer parseInteger(String intStr)
	{
		Integer i = null;

		if (intStr != null && intStr.length() > 0)
		{
			i = Integer.valueOf(intStr);
		}

		return i;
	}

	/**
	 * Parse a double string.
	 *
	 * @param doubleStr double string to parse.
	 * @return Double double constructed from the string.
	 */
	public static Double parseDouble(String doubleStr)
	{
		Double i = null;

		if (doubleStr != null && doubleStr.length() > 0)
		{
			i = Double.valueOf(doubleStr);
		}

		return i;
	}

}
