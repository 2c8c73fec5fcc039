/*
 * Backs up exchange, category, symbol, quote and symbol-category data through five shared
 * sub-exporters, and writes single quotes as delimited text lines driven by a Properties export
 * specification. The instance export runs the five backups in a fixed order and checks an
 * interrupt flag between stages; setInterrupt pushes that flag down to every sub-exporter. The
 * static export resolves the separator and date format, then subExport walks numbered column keys,
 * recursing into composite columns and appending everything into one static buffer. The two
 * convert methods translate between that key layout and an ExportFormat, whose selected fields are
 * localized labels from the resource bundle.
 */
package com.dorvira.common.exporter;

import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.orm.GVORMConstant;
import com.dorvira.common.resource.ResourceBundleUtil;

import java.io.File;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * <p><b>Package: </b>package com.dorvira.common.exporter;</p>
 * <p><b>Class: </b>DefaultExporter</p>
 * <p><b>Description: </b>contains default methods/properties used for export stock exchange data</p>
 *
 */

public class DefaultExporter {
	
	//constants used for export configuration profiles (properties file)
	public static String ID_PROP_NAME = "id";
	public static String DEFAULT_PROP_NAME = "default";
	public static String NAME_PROP_NAME = "name";
	public static String FILENAME_PROP_NAME = "filename";
	public static String EXPORT_FILENAME_PROP_NAME = "export.filename";
	public static String SEPARATOR_PROP_NAME = "separator";
	public static String DATE_FORMAT_PROP_NAME = "date.format";
	public static String COMPOSITE_PROP_NAME = "composite";

	/**
	 * Fallbacks used by the static export when neither the argument nor the specification supplies
	 * a separator or date pattern.
	 */
	public static String DEFAULT_SEPARATOR = ",";
	public static String DEFAULT_DATE_FORMAT = "dd/MM/yyyy";
	
	/**
	 * Key stems for the specification. Top-level columns are read as column.1, column.2 and so on,
	 * and the members of composite column N as column.N.1, column.N.2. Enclosing keys follow the
	 * same numbering and wrap the value written for that column.
	 */
	public static String COLUMN_PREFIX = "column";
	public static String LEFT_ENCLOSING_PREFIX = "enclosing.left";
	public static String RIGHT_ENCLOSING_PREFIX = "enclosing.right";
	
	//constants used for listing field for exporting stock exchange data
	public static String FIELD_RES_NAME_DATE = "export.field.date";
	/**
	 * Resource keys for the localized field labels shown to users; both convert methods map each
	 * label to or from a quote property path below.
	 */
	public static String FIELD_RES_NAME_NAV = "export.field.nav";
	public static String FIELD_RES_NAME_SYMBOL = "export.field.symbol";
	public static String FIELD_RES_NAME_DESC_SYMBOL = "export.field.description.symbol";
	public static String FIELD_RES_NAME_OPEN = "export.field.open";
	public static String FIELD_RES_NAME_HIGH = "export.field.high";
	public static String FIELD_RES_NAME_LOW = "export.field.low";
	public static String FIELD_RES_NAME_VOLUME = "export.field.volume";
	/**
	 * Property paths resolved on GvQuote by PropertyUtils, so dotted values such as
	 * id.gvSymbol.symbol walk nested getters; the nav label maps to the cloze property.
	 */
	public static String FIELD_PROP_NAME_DATE = "id.date";
	public static String FIELD_PROP_NAME_OPEN = "open";
	public static String FIELD_PROP_NAME_HIGH = "high";
	public static String FIELD_PROP_NAME_LOW = "low";
	public static String FIELD_PROP_NAME_VOLUME = "volume";
	public static String FIELD_PROP_NAME_NAV = "cloze";
	public static String FIELD_PROP_NAME_SYMBOL = "id.gvSymbol.symbol";	
	
    /**
     * Bundle for error texts, field labels and date patterns, loaded once when the class
     * initializes.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVORMConstant.ID); 
	/**
	 * Lazily filled caches returned as they are by getAllExportFields and getAllDateFormats, so
	 * every caller receives the same array.
	 */
	private static String[] availableFields = null;
	private static String[] dateFormats = null;
	
	//exporter utilities
	private static ExchangeExporter exExporter = new ExchangeExporter();
	private static CategoryExporter catExporter = new CategoryExporter();
	private static SymbolExporter symbolExporter = new SymbolExporter();
	private static QuoteExporter quoteExporter = new QuoteExporter();
	private static SymbolCategoryExporter symbolCatExporter = new SymbolCategoryExporter();
	
	//exporting status
	private static boolean exported = false;
	private boolean interrupted = false;
	
	//cache 'simpleDateFormat' objects
	private static HashMap formats = new HashMap();
	/**
	 * Shared output buffer. The static export clears it, and every subExport level, nested
	 * composite calls included, appends to it, so one line is built across the recursion.
	 */
	private static StringBuffer exportBuffer = new StringBuffer();
	
	/**
	 * check whether this exporter is run successfully or not
	 * @return
	 */
	public boolean isExported(){
		return exported;
	}
	
	/**
	 * checking if export files already exist
	 * @return
	 */
	public boolean isFilesExist(String backupDir) {
		// Returns true as soon as any one of the five backup files exists in backupDir; a null
		// directory yields false without touching the file system.
		boolean existed = false;

		if (backupDir == null)
			return existed;
		
		File file = null;
		
		file = new File(exExporter.constructFilename(backupDir));
		if (file.exists())
			return true;

		file = new File(catExporter.constructFilename(backupDir));
		if (file.exists())
			return true;

		file = new File(symbolExporter.constructFilename(backupDir));
		if (file.exists())
			return true;

		file = new File(quoteExporter.constructFilename(backupDir));
		if (file.exists())
			return true;

		file = new File(symbolCatExporter.constructFilename(backupDir));
		if (file.exists())
			return true;

		return existed;
	}

	/**
	 * Export data into backup directory
	 * @param backupDir a full directory path
	 * @throws Throwable
	 */
	public void export(String backupDir) throws Throwable {
		
		try {
			// Reset before any work, so callers polling isExported see a run in progress.
			exported = false;
			
			// An interrupt set before the call skips every stage. The same check after each stage
			// stops the remaining ones, in the order exchanges, categories, symbols, quotes,
			// symbol categories.
			if (interrupted)
				return;
			
			PluginLogManager.getLogger(DefaultExporter.class).info("** exporting exchanges ** ");
			exExporter.backup(backupDir);
			if (interrupted)
				return;
			
			PluginLogManager.getLogger(DefaultExporter.class).info("** exporting categories ** ");
			catExporter.backup(backupDir);
			if (interrupted)
				return;
			
			PluginLogManager.getLogger(DefaultExporter.class).info("** exporting symbols ** ");
			symbolExporter.backup(backupDir);
			if (interrupted)
				return;

			PluginLogManager.getLogger(DefaultExporter.class).info("** exporting quotes ** ");
			quoteExporter.backup(backupDir);
			if (interrupted)
				return;

			PluginLogManager.getLogger(DefaultExporter.class).info("** exporting symbol categories ** ");
			symbolCatExporter.backup(backupDir);
			
		} finally {
			// Runs on normal completion, early return and exceptions alike, so isExported turns
			// true in each case and the interrupt flag is cleared for the next run.
			exported = true;
			setInterrupt(false);
		}
	}
	
	/**
	 * set the interrupt flag
	 * @param interupted
	 */
	public void setInterrupt(boolean interupted){
		// Stored locally for the checks between stages in export, and forwarded to each
		// sub-exporter as well.
		this.interrupted = interupted;
		exExporter.setInterrupt(interupted);
		catExporter.setInterrupt(interupted);
		symbolExporter.setInterrupt(interupted);
		quoteExporter.setInterrupt(interupted);
		symbolCatExporter.setInterrupt(interupted);
	}
	
	/**
	 * export stock exchange quote data using regular export specification 
	 * @param quote: stock exchange quote data
	 * @param specification: regular export specification
	 * @param out: Writer stream to write to
	 * @param separator: field separator character
	 * @param dateFormat: date format to be written out
	 * @throws Exception
	 */
	public static void export(GvQuote quote, Properties specification, Writer out, String separator, String dateFormat) throws Exception {
		// Cleared even when quote is null, so no text from the previous line carries over.
		if (exportBuffer != null)
			exportBuffer.delete(0, exportBuffer.length());
		
		// A null quote writes nothing, not even a newline.
		if (quote == null)
			return;

		if (specification == null || out == null)
			throw new IllegalArgumentException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter")); 

		//get separator character
		if (separator == null) 
			separator = specification.getProperty(SEPARATOR_PROP_NAME);
		// Separator precedence: the argument, then the specification's separator property, then a
		// comma.
		if (separator == null || separator == null)
			separator = DEFAULT_SEPARATOR;
		
		//get date format
		SimpleDateFormat formatter = null;
		// The date pattern follows the same precedence, ending at dd/MM/yyyy. Either way, the
		// formatter comes from the formats cache and is built once per distinct pattern.
		if (dateFormat == null)
			dateFormat = specification.getProperty(DATE_FORMAT_PROP_NAME);
		if (dateFormat == null) {
			formatter = (SimpleDateFormat)formats.get(DEFAULT_DATE_FORMAT);
			if (formatter == null) {
				formatter = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
				formats.put(DEFAULT_DATE_FORMAT, formatter);
			}
		}
		else {
			formatter = (SimpleDateFormat)formats.get(dateFormat);
			if (formatter == null) {
				formatter = new SimpleDateFormat(dateFormat);
				formats.put(dateFormat, formatter);
			}
		}
		
		//export stock data
		out.write(subExport(quote, specification, out, null, separator, formatter));
		// Ends each quote's line after the text that subExport built in the shared buffer.
		out.write("\n");
	}
	
	/**
	 * sub-routine for 'export'
	 * @param quote: stock exchange quote data
	 * @param specification: regular export specification
	 * @param out: Writer stream to write to
	 * @param prefix: prefix character for fields
	 * @param separator: field separator character
	 * @param formatter: date formatter to write out date value
	 * @return
	 * @throws Exception
	 */
	public static String subExport(GvQuote quote, Properties specification, Writer out, String prefix, String separator, SimpleDateFormat formatter) throws Exception {
		// Counters start at 1 and rise until the first missing key, so column numbers must be
		// contiguous; a gap ends the row at that point.
		int counter = 1;
		String column = null;
		
		//get first column
		if (prefix != null && prefix.length() > 0){
			// With a prefix such as 2, the keys read are column.2.1, column.2.2 and so on.
			column = specification.getProperty(COLUMN_PREFIX + "." + prefix + "." + counter);
		}
		else
			column = specification.getProperty(COLUMN_PREFIX + "." + counter);
		
		while(column != null) { 
			
			// A composite column holds no property path itself; its members are read under a
			// prefix built from the current position. For example, a null prefix with counter 2
			// gives p = 2, and prefix 2 with counter 1 gives 2.1.
			if (column.equals(COMPOSITE_PROP_NAME)) {
	
				String p = null;
				if (prefix != null && prefix.length() > 0) {
					p = prefix + "." + counter;
				}
				else {
					p = counter + ""; 
				}
				// The returned string is ignored because the nested call appends to the same
				// exportBuffer that this level returns.
				subExport(quote, specification,	out, p, separator, formatter);
			}
			else {
				// An unknown path makes PropertyUtils throw, and the exception propagates out of
				// export.
				Object value = PropertyUtils.getProperty(quote, column);
				// A null value writes neither the value nor its enclosing strings, but the
				// separator after it is still added, leaving an empty field.
				if (value != null) {
					String leftEnclosing = null;
					String rightEnclosing = null;
					
					if (prefix != null && prefix.length() > 0) {
						leftEnclosing = specification.getProperty(LEFT_ENCLOSING_PREFIX + "." + prefix + "." + counter); 
						rightEnclosing = specification.getProperty(RIGHT_ENCLOSING_PREFIX + "." + prefix + "." + counter); 
					}
					else {
						leftEnclosing = specification.getProperty(LEFT_ENCLOSING_PREFIX + "." + counter); 
						rightEnclosing = specification.getProperty(RIGHT_ENCLOSING_PREFIX + "." + counter);
					}
					
					if (leftEnclosing != null)
						exportBuffer.append(leftEnclosing);
		
					// Dates use the resolved formatter; every other value is written with
					// toString.
					if (value instanceof Date)	//formatting date value
						exportBuffer.append(formatter.format(value));
					else
						exportBuffer.append(value.toString());
					
					if (rightEnclosing != null)
						exportBuffer.append(rightEnclosing);
				}
			}
			
			counter++;
			
			//get next column
			if (prefix != null && prefix.length() > 0) {
				column = specification.getProperty(COLUMN_PREFIX + "." + prefix + "." + counter);
			}	
			else {
				column = specification.getProperty(COLUMN_PREFIX + "." + counter);
			}
			
			//add separator between top-level columns only
			if (column != null && prefix == null) {
				// Only the top level, where prefix is null, separates columns; composite members
				// are joined directly. Example: column.1=id.date, column.2=composite,
				// column.2.1=id.gvSymbol.description and column.2.2=id.gvSymbol.symbol, with
				// enclosing.left.2.2=( and enclosing.right.2.2=), yields
				// <date>,<description>(<symbol>). No trailing separator appears, because one is
				// added only when a next column exists.
				exportBuffer.append(separator);
			}	
			
			// Both this return and the one after the loop hand back the whole shared buffer, not
			// just this level's part.
			if(column == null)
				return exportBuffer.toString();
		}
		return exportBuffer.toString();
	}
	
	/**
	 * get all exported fields
	 * @return
	 */
	public static String[] getAllExportFields() {
		// Built once from the bundle, with the eight labels in a fixed order: date, nav, symbol,
		// symbol description, open, high, low, volume.
		if (availableFields == null){
			availableFields = new String[8];
			availableFields[0] = ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_DATE); 
			availableFields[1] = ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_NAV); 
			availableFields[2] = ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_SYMBOL); 
			availableFields[3] = ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_DESC_SYMBOL); 
			availableFields[4] = ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_OPEN); 
			availableFields[5] = ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_HIGH); 
			availableFields[6] = ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_LOW); 
			availableFields[7] = ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_VOLUME);
		}
		return availableFields;
	}
	
	/**
	 * convert export specification (Properties objects) to export format
	 * @param prop: export definition
	 * @return
	 * @throws Exception
	 */
	public static ExportFormat convert(Properties prop) throws Exception {
		
		// The id must parse as a long; a missing or non-numeric id throws NumberFormatException.
		// Boolean.parseBoolean reads a missing default as false, and the string setters receive
		// null for absent keys.
		ExportFormat format = new ExportFormat();
		
		//specification cannot null
		if (prop == null || prop.size() <= 0)
			throw new IllegalArgumentException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter")); 
			
		//conversion
		format.setId(Long.parseLong(prop.getProperty(ID_PROP_NAME)));
		format.setDefault(Boolean.parseBoolean(prop.getProperty(DEFAULT_PROP_NAME)));
		format.setName(prop.getProperty(NAME_PROP_NAME));
		format.setFilename(prop.getProperty(FILENAME_PROP_NAME));
		format.setExportFilename(prop.getProperty(EXPORT_FILENAME_PROP_NAME));
		format.setSeparator(prop.getProperty(SEPARATOR_PROP_NAME));
		format.setDateformat(prop.getProperty(DATE_FORMAT_PROP_NAME));
			
		ArrayList buffer = new ArrayList();
		// Only top-level column.N keys are read, starting at 1 and stopping at the first missing
		// or empty one; nested column.N.M keys are not read. A value matching none of the known
		// paths adds no label, so the selected list can be shorter than the column count.
		int i = 1;
		while (true) {
			String field = prop.getProperty(COLUMN_PREFIX + "." + i);
			if ((field == null) || (field.length() <= 0))
				break;
			
			// A composite column is shown as the symbol-description label, matching how the
			// reverse convert writes that label.
			if (field.equals(FIELD_PROP_NAME_DATE))
				buffer.add(ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_DATE));
			else 
			if (field.equals(FIELD_PROP_NAME_NAV))
				buffer.add(ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_NAV));
			else 
			if (field.equals(FIELD_PROP_NAME_OPEN))
				buffer.add(ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_OPEN));
			else 
			if (field.equals(FIELD_PROP_NAME_HIGH))
				buffer.add(ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_HIGH));
			else 
			if (field.equals(FIELD_PROP_NAME_LOW))
				buffer.add(ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_LOW));
			else 
			if (field.equals(FIELD_PROP_NAME_VOLUME))
				buffer.add(ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_VOLUME));
			else 
			if (field.equals(FIELD_PROP_NAME_SYMBOL))
				buffer.add(ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_SYMBOL));
			else 
			if (field.equals(COMPOSITE_PROP_NAME))
				buffer.add(ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_DESC_SYMBOL));
	
			i++;
			
		}
		
		// Copies the labels into an array in column order.
		String[] fields = new String[buffer.size()];
		for (int j=0; j<buffer.size(); j++) {
			fields[j] = buffer.get(j).toString();
		}
		format.setSelectedFields(fields);
		
		return format;
	}
	
	/**
	 * get all supported date formats
	 * @return
	 */
	public static String[] getAllDateFormats() {
		
		// Reads keys date.format.0 through date.format.7 once and caches them.
		if (dateFormats == null) {
			dateFormats = new String[8];
			for(int i=0; i<8; i++) {
				dateFormats[i] = ResourceBundleUtil.getResourceString(resourceBundle, "date.format." + i);
			}
		}
		return dateFormats;
	}
	
	/**
	 * convert export format to export specification
	 * @param format
	 * @return
	 * @throws Exception
	 */
	public static Properties convert(ExportFormat format) throws Exception {
		
		// Only a null format is rejected here; a null selected-fields array fails later, at
		// fields.length.
		if (format == null)
			throw new IllegalArgumentException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter")); 
		
		long id = format.getId();
		boolean defaut = format.isDefault();
		String name = format.getName();
		String filename = format.getFilename();
		String exportFilename = format.getExportFilename();
		String[] fields = format.getSelectedFields();
		String separator = format.getSeparator();
		String dateformat = format.getDateformat();
		
		//analyze & convert
		Properties props = new Properties();
		props.setProperty(ID_PROP_NAME, Long.toString(id));
		props.setProperty(DEFAULT_PROP_NAME, Boolean.toString(defaut));
		// Name and filename are set without a null check, and Properties, being a Hashtable,
		// throws NullPointerException on a null value; the optional keys below are guarded
		// instead.
		props.setProperty(NAME_PROP_NAME, name);
		props.setProperty(FILENAME_PROP_NAME, filename);
		if (exportFilename != null)
			props.setProperty(EXPORT_FILENAME_PROP_NAME, exportFilename);
		if (separator != null)
			props.setProperty(SEPARATOR_PROP_NAME, separator);
		if (dateformat != null)
			props.setProperty(DATE_FORMAT_PROP_NAME, dateformat);
		// The label at index i becomes column.(i+1) holding its property path, and a label
		// matching none of the eight checks leaves that number unset.
		for(int i=0; i<fields.length; i++) {
			if (fields[i].equals(ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_DATE)))
					props.setProperty(COLUMN_PREFIX + "." + (i + 1), FIELD_PROP_NAME_DATE);
			else
			if (fields[i].equals(ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_NAV)))
				props.setProperty(COLUMN_PREFIX + "." + (i + 1), FIELD_PROP_NAME_NAV);
			else
			if (fields[i].equals(ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_OPEN)))
				props.setProperty(COLUMN_PREFIX + "." + (i + 1), FIELD_PROP_NAME_OPEN);
			else
			if (fields[i].equals(ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_HIGH)))
				props.setProperty(COLUMN_PREFIX + "." + (i + 1), FIELD_PROP_NAME_HIGH);
			else
			if (fields[i].equals(ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_LOW)))
				props.setProperty(COLUMN_PREFIX + "." + (i + 1), FIELD_PROP_NAME_LOW);
			else
			if (fields[i].equals(ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_VOLUME)))
				props.setProperty(COLUMN_PREFIX + "." + (i + 1), FIELD_PROP_NAME_VOLUME);
			else
			if (fields[i].equals(ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_SYMBOL)))
				props.setProperty(COLUMN_PREFIX + "." + (i + 1), FIELD_PROP_NAME_SYMBOL);
			else
			if (fields[i].equals(ResourceBundleUtil.getResourceString(resourceBundle, FIELD_RES_NAME_DESC_SYMBOL))){
				//special handling for description
				props.setProperty(COLUMN_PREFIX + "." + (i + 1), COMPOSITE_PROP_NAME);
				
				// The description label is written as a composite of two members. The parentheses
				// around the second member make subExport render it as description(symbol).
				props.setProperty(COLUMN_PREFIX + "." + (i + 1) + ".1", "id.gvSymbol.description");
				props.setProperty(COLUMN_PREFIX + "." + (i + 1) + ".2", "id.gvSymbol.symbol");

				props.setProperty(LEFT_ENCLOSING_PREFIX + "." + (i + 1) + ".2", "(");
				props.setProperty(RIGHT_ENCLOSING_PREFIX + "." + (i + 1) + ".2", ")");
			}
		}
		
		return props;
	}

}
