package com.dorvira.common.loader;

import com.dorvira.common.resource.ResourceBundleUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Base behavior for loading data from files. Any kind of data (e.g. quote,
 * data, category) that needs an intermediate mapping step will descend from
 * this class.
 *
 */

public class ChildTableLoader extends AbstractLoader {

	public static int LOADING_ITERATION_INTERVAL = 10;

    /**
	 * Whether to interrupt loading immediately, after it next checks interrupt status.
	 */
	protected boolean interrupted = false;

	/**
	 * Constructor for {@link ChildTableLoader}.
	 */
	public ChildTableLoader (String tableName)
	{
		super (tableName);
	}

	/**
	 * Set the interrupted status - whether to stop loading immediately.
	 * @param value true to stop loading, false otherwise.
	 */
	public void setInterrupt(boolean value)
	{
		// Read between lines by getTotalLines and the subclass load loops; it is never reset here,
		// so a loader stays stopped until set back to false.
		interrupted = value;
	}
	
	/**
	 * <p>This method is a no-op.  It should never be called for the
	 * {@code ChildTableLoader},  as the 
	 * {@link AbstractLoader#load(String)} method should be overridden.</p>
	 * 
	 * @see com.dorvira.common.loader.Loader#save(java.lang.Object)
	 */
	public void save(Object data) throws Exception 
	{
	    //no-op
	}	

	/**
	 * Get the total number of lines to load.  Unless a subclass of {@code ChildTableLoader}
	 * saves the data directly word for word, this number of lines will not match the final
	 * number of elements saved to the database (one data line could result in a parent and child
	 * object being persisted).
	 * 
	 * @param directory directory containing the file to calculate lines from.
	 * @return int total number of lines.
	 */
	public int getTotalLines (String directory)
	{
		// Any read error or interruption returns the count reached so far; a null directory or
		// missing file gives 0.
		int totalLines = 0;

		if (directory == null) return totalLines;

		File recordFile = null;
		FileReader fstream = null;

		BufferedReader in = null;

		try
		{
			recordFile = new File(constructFilename(directory));
			fstream = new FileReader(recordFile);
			in = new BufferedReader (fstream);

			// Counts every line, including blank ones and lines a loader would reject.
			while (in.readLine() != null && !interrupted)
			{
				totalLines = totalLines + 1;
			}
		}
		catch (Throwable t)
		{
			//do nothing
		}
		finally
		{
			if (fstream != null)
			{
				try
				{
					// Closing the FileReader releases the file; the BufferedReader holds no other
					// resource.
					fstream.close();
				}
				catch (IOException ioe)
				{
					//do nothing
				}

			}
		}

		return totalLines;
	}

    	/**
	 * Load the content from the given filename, and return a List of its lines.
	 * @param filename file to read.
	 * @return Collection lines of the file.
	 * @throws Exception if the file cannot be read.
	 */
	public Collection loadFile(String filename) throws Exception
	{
		ArrayList result = new ArrayList();
		
		// Checked before anything is opened, so a null name never reaches the file system.
		if (filename == null) throw new InvalidParameterException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter"));
		
		File recordFile = null;
		InputStreamReader fstream = null;
		
		BufferedReader in = null;
		
		try
		{
			recordFile = new File(filename);
			// Decoded with ENCODING_SOURCE rather than the platform default.
			fstream = new InputStreamReader(new FileInputStream(recordFile), ENCODING_SOURCE);
			in = new BufferedReader (fstream);
		    
			String line = null;

			while ((line = in.readLine()) != null)
			{
				// readLine strips line terminators; order is kept and nothing is trimmed or
				// skipped.
				result.add(line);
			}
		}
		finally
		{
			// If opening fails fstream is still null, so the exception propagates with nothing to
			// close.
			if (fstream != null) fstream.close();
		}
		
		
		return result;
	}

	/**
	 * Find the first record that contains the given key.
	 *
	 * @param input	input file to search through.
	 * @param key search key to find.
	 * @return String search key record.
	 */
	public static String findRecord(String input, String key) throws Exception
	{
		String record = null;

		if (input == null || key == null) 
		    throw new InvalidParameterException(
		            ResourceBundleUtil.getResourceString(
		                    resourceBundle, "error.nullParameter"));

		File inputFile = new File(input);
		FileInputStream fin = new FileInputStream(inputFile);
		InputStreamReader reader = new InputStreamReader(fin, ENCODING_SOURCE);
		String line = null;
		
		try
		{
			BufferedReader in = new BufferedReader(reader);
			
			while ((line = in.readLine()) != null)
			{
				// Plain substring match anywhere in the line: key "12" also matches a line holding
				// "112" or "a12b".
				if (line.indexOf(key) > -1)
				{
					record = line;
					break;
				}
			}
		}
		finally
		{
			if (reader != null) reader.close();
		}

		return record;
	}


	/**
	 * Find the first record that contains the search key.
	 *
	 * @param recordIter  iterator of records to search.
	 * @param key search key to find.
	 * @return String record containing the key.
	 */
	public  String findRecord(Iterator recordIter, String key) throws Exception
	{
	    return findRecord(recordIter, key, false);
	}
	
	/**
	 * Find the first record that contains the search key.
	 *
	 * @param recordIter  iterator of records to search.
	 * @param key search key to find.
	 * @param isString if true, means that the key has enclosing double-quotes.
	 * @return String record containing the key.
	 */
	public  String findRecord(Iterator recordIter, String key, boolean isString) throws Exception
	{
		String record = null;

		if (recordIter == null || key == null) throw new InvalidParameterException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter"));
		
		String line = null;
		
		//if the parameter is a string, then surround it with quotes
		//so that we can compare it to what's in the file
		String searchKey = null;
		if (isString)
		{
		    // For key abc the search text becomes "abc" including its double quotes, so an
		    // unquoted occurrence is not matched.
		    searchKey = new StringBuffer("\"").append(key).append("\"").toString();
		}
		else
		{
		    searchKey = key;
		}
		
		while (recordIter.hasNext())
		{
			line = (String)recordIter.next();
			
			if (line.indexOf(searchKey) > -1)
			{
				record = line;
				break;
			}
		}

		return record;
	}

	/**
	 * Find the record that contains the given search field and key. For example,
	 * if the key is position 2, then the search field would be the
	 * field at index 2 (as if the line were split and an array of tokens was
	 * created).
	 *
	 * @param recordIter  iterator of records to search.
	 * @param key search key to find.
	 * @param searchField search field of the line.
	 * @return String record containing the key.
	 */
	public  String findRecord(Iterator recordIter, String key, int searchField) throws Exception
	{
		String record = null;

		// A negative field index is reported with the same null-parameter message.
		if (recordIter == null || key == null || searchField < 0) throw new InvalidParameterException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter"));
		
		String line = null;
		String [] fields = null;
		
		// Consumes the iterator up to the match, so repeated searches need a fresh iterator each
		// time.
		while (recordIter.hasNext())
		{
			line = (String)recordIter.next();
			fields = parseLine(line);
			
			// Exact, case-sensitive match on one parsed field; lines with too few fields are
			// skipped rather than failing.
			if (fields.length > searchField && fields[searchField].equals(key))
			{
				record = line;
				break;
			}
		}

		return record;
	}

}
