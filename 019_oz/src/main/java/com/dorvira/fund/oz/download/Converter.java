/*
 * Converts a text file of fund prices into exporter files in a chosen directory: one exchange
 * record, symbol records and quote records. The shared loader splits each input line into date,
 * fund name and closing price. The fund name is mapped to a symbol through the symbol.dat table,
 * first by exact match and then by a prefix and suffix match. A symbol record is appended only
 * when the symbol file lacks it, and a quote already present in the quote file is logged and
 * skipped. The symbol table is cached in a static field, so after one successful load it is not
 * read again.
 */
package com.dorvira.fund.oz.download;

import com.dorvira.common.download.TempIdGenerator;
import com.dorvira.common.exporter.ExchangeExporter;
import com.dorvira.common.exporter.QuoteExporter;
import com.dorvira.common.exporter.SymbolExporter;
import com.dorvira.common.loader.AbstractLoader;
import com.dorvira.common.loader.ChildTableLoader;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.model.GvQuoteId;
import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.fund.oz.GVOZFundConstant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;

public class Converter {
	
	/**
	 * Supplies the localized message for the null-parameter error that both public entry points
	 * throw.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVOZFundConstant.ID);
	
	/**
	 * Parses the first field of each input line as day, abbreviated month name and two-digit year,
	 * in the default locale.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yy");

	private static String symbolFile = "symbol.dat";
	
	/**
	 * Cached contents of symbolFile; it stays null until a load returns non-null, so a failed load
	 * is retried on the next lookup.
	 */
	private static Collection symbolCollection = null;
	
	/**
	 * Shared by every Converter instance for loading, parsing and searching records.
	 */
	private static ChildTableLoader loader = new ChildTableLoader("");
	
	/**
	 * empty construct
	 */
	public Converter() {
	}
	
	/**
	 * Looks up the symbol of a fund by its name, falling back to a fuzzy match.
	 * 
	 * @param fundName
	 * @return the symbol, or null if none was found
	 */
	public String findSymbol(String fundName) throws Throwable {
		String symbol = null;
		
		// Lazy load; if it yields null the cache stays empty and the method returns null.
		if (symbolCollection==null) {
			Collection c = loader.loadFile(symbolFile);
			if (c!=null) {
				symbolCollection = c;
			}
		}
		
		if (symbolCollection!=null) {
			// The exact search runs first, with stringKey false so the fund name is searched
			// without added quotes.
			String line = loader.findRecord(symbolCollection.iterator(), fundName, false);
			
			if (line==null) {
				// Reached only when the exact search finds nothing; any line it accepts is logged
				// at info level with the assumed mapping.
				line = fuzzyFindRecord(symbolCollection.iterator(), fundName, false);
				if (line!=null) {
					PluginLogManager.getLogger(Converter.class).info("** assume " + "'" + fundName + "' = " + "'" + line + "'");
				}
			}
			
			if (line!=null) {
				// The symbol is the second field of the matched line; a line with fewer than two
				// fields gives null.
				String[] parts = loader.parseLine(line);
				if ((parts!=null) && (parts.length>=2)) {
					symbol = parts[1];
				}
			}
		}
		
		return symbol;
	}

	/**
	 * Splits the key at its dash into a prefix and a suffix and returns the
	 * first line containing both.
	 * 
	 * @param lines
	 * @param key
	 * @param stringKey
	 * @return the matching line, or null
	 * @throws Exception
	 */
	public String fuzzyFindRecord(Iterator lines, String key, boolean stringKey) throws Exception {
		String result = null;
		
		// A null iterator or key goes to the else branch and throws InvalidParameterException.
		if ((lines!=null) && (key!=null)) {
			String temp = null;
			if (stringKey) {
				temp = new StringBuffer("\"").append(key).append("\"").toString();
			} else {
				temp = key;
			}
			
			String suffix = "";
			String prefix = null;
			if (temp!=null) {
				// " - " is used as the separator only when it starts after the first character;
				// otherwise the first plain dash is used. For example, "Alpha - Growth's" gives
				// prefix "Alpha" and suffix "Growths", and "Alpha-Beta" gives "Alpha" and "Beta".
				int separatorLength = 3;
				int pos = temp.indexOf(" - ");
				if (pos<1) {
					pos = temp.indexOf("-");
					separatorLength = 1;
				}
				// With no dash the prefix stays null, so no line can match and the result is null.
				if (pos>-1) {
					prefix = temp.substring(0, pos);
					
					temp = temp.substring(pos + separatorLength);
					// Single quotes are removed from the suffix only, not from the prefix or the
					// searched lines.
					suffix = temp.replaceAll("'", "");
				}
			} 

			PluginLogManager.getLogger(Converter.class).info("fuzzyFindRecord " + "'" + key + "'" + " prefix=" + prefix + " suffix=" + suffix);
			
			while (lines.hasNext()) {
				temp = (String) lines.next();
				// The first line containing both parts wins; each part is looked for on its own,
				// so their order in the line does not matter.
				if ((prefix!=null) && (suffix!=null) && 
						(temp.indexOf(prefix) > -1) && (temp.indexOf(suffix)) > -1) {
					result = temp;
					break;
				}
			}
		} else {
			throw new InvalidParameterException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter"));
		}
		
		
		return result;
	}
	
	/**
	 * Converts a file in the old format into symbol, quote and exchange files.
	 * 
	 * @param oldFile
	 * @param outputDir
	 * @throws Throwable
	 */
	public void convert(String oldFile, String outputDir) throws Throwable {

		if ((oldFile!=null) && 
			 (outputDir!=null) ) {
			
			// The input file is checked before any output file is opened.
			loader.checkReadableFile(oldFile);
	
			File dir = new File(outputDir);
			if (dir.isDirectory()==false) {
				throw new Exception(outputDir + " is not a directory");
			}
			
			File old = new File(oldFile);
			FileReader oldFileReader = new FileReader(old);
			BufferedReader bufferedReader = new BufferedReader(oldFileReader);
			
			/// symbol 
			SymbolExporter	symbolExporter = new SymbolExporter();
			String symbolFilename = symbolExporter.constructFilename(outputDir);
			// The symbol file is opened for appending, so records from earlier runs stay and can
			// be found below; the quote and exchange files are overwritten.
			FileWriter symbolWriter = new FileWriter(new File(symbolFilename), true);
			
			/// quote
			QuoteExporter quoteExporter = new QuoteExporter();
			String quoteFilename = quoteExporter.constructFilename(outputDir);
			FileWriter quoteWriter = new FileWriter(new File(quoteExporter.constructFilename(outputDir)));

			/// exchange
			ExchangeExporter exchangeExporter = new ExchangeExporter();
			FileWriter exchangeWriter = new FileWriter(new File(exchangeExporter.constructFilename(outputDir)));
			
			try {
				// create exchange
				exchangeWriter.write(exchangeExporter.print(GVOZFundConstant.DEFAULT_EXCHANGE_OZ));
				exchangeWriter.flush();
			
				String oneLine = null;
				while ( (oneLine = bufferedReader.readLine()) != null) {
					// Each line needs at least three fields: date, fund name and closing price. A
					// shorter line throws here and ends the whole conversion.
					String[] parts = loader.parseLine(oneLine);
					
					String symbol = findSymbol(parts[1]);
					if ( (symbol!=null) && 
						 (symbol.length()>=1) ){
						GvSymbol gvSymbol = null;
						
						// Searches the symbol output file for the quoted symbol; each new record
						// is flushed after writing, so symbols added earlier in this run can be
						// found too.
						String line = loader.findRecord(symbolFilename, new StringBuffer("\"").append(symbol).append("\"").toString());
						if (line == null) {
							gvSymbol = new GvSymbol();
							
							// A new symbol gets a temporary id, the fund name as description, and
							// the default exchange.
							gvSymbol.setId(TempIdGenerator.generate());
							gvSymbol.setDescription(parts[1]);
							gvSymbol.setSymbol(symbol);
							gvSymbol.setGvExchange(GVOZFundConstant.DEFAULT_EXCHANGE_OZ);
							// print out line
							symbolWriter.write(symbolExporter.print(gvSymbol));
							symbolWriter.flush();
						} else {
							gvSymbol = new GvSymbol();
							
							String[] values = loader.parseLine(line);
							// For a symbol already in the file, only the id from the record's
							// first field is set.
							gvSymbol.setId(new Integer(values[0]));
						}
						
						GvQuoteId id = new GvQuoteId();
						try {
							// A date that fails to parse logs the line and skips it, but a symbol
							// appended above for that line stays in the file.
							id.setDate(formatter.parse(parts[0]));
						} catch (Throwable e) {
							String errorMsg = "Invalid line:" + oneLine;
							PluginLogManager.getLogger(Converter.class).error(errorMsg);
							continue;
						}
						
						id.setGvSymbol(gvSymbol);
						GvQuote quote = new GvQuote(); 
						quote.setId(id);
						quote.setLastupdate(new Date());
						// A non-numeric price throws here and ends the conversion, unlike a bad
						// date.
						quote.setCloze(Double.valueOf(parts[2]));
						
						// print out line
						String temp2 = quoteExporter.print(quote);
						// The duplicate key is the printed quote from its first field separator up
						// to but not including its last character, so the leading field is left
						// out of the match.
						int pos = temp2.indexOf(loader.FIELD_SEPARATOR);
						line = loader.findRecord(quoteFilename, temp2.substring(pos, temp2.length()-1));
						if (line==null) {
							quoteWriter.write(temp2);
							quoteWriter.flush();
						} else {
							PluginLogManager.getLogger(Converter.class).info("!!Duplicated record: " + oneLine);
						}
						
						// sleep if possible
						try {
							// Pauses five milliseconds after each accepted line, and any exception
							// from the sleep is ignored.
							Thread.sleep(5);
						} catch (Throwable e) {
							// ignore
						}
					} else {
						PluginLogManager.getLogger(Converter.class).error("Cannot find symbol for fund '" + parts[1]+ "'");
					}
				}
						
			} finally {
				// The writers are closed even when a line makes the conversion throw.
				exchangeWriter.close();
				symbolWriter.close();
				quoteWriter.close();
			}
			
		} else {
			// Reached when either argument is null.
			throw new InvalidParameterException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter"));
		}
		
	}
	
	public static void main(String[] args) {
		// Expects the input file and the output directory; any failure is logged and not rethrown.
		if (args.length < 2) {
			System.out.println("Usage: java " + Converter.class.getName() + " <FILE IN OLD FORMAT> <OUTPUT DIRECTORY>");
		} else {
			try {
				Converter converter = new Converter();
				converter.convert(args[0], args[1]);
			} catch (Throwable e) {
				PluginLogManager.getLogger(Converter.class).error(e.getMessage(), e);
			}
		}
	}	

}
