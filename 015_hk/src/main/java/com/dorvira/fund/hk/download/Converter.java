package com.dorvira.fund.hk.download;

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
import com.dorvira.fund.hk.GVHKFundConstant;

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

/**
 * Convert system file in old format into new format
 * 
 * Old format:  TRANS_DATE; SRC_NAME; CLOZE_PRICE
 * New format - go to see exporter classes  
 */
public class Converter {

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVHKFundConstant.ID);

	private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

	private static String symbolFile = "symbol.dat";
	private static Collection symbolCollection = null;
	
	private static ChildTableLoader loader = new ChildTableLoader("");

	public Converter()
	{
			
	}
	
	/**
		 * 
		 * Find the symbol of a fund by its name.
		 * The first call only loads the symbol file and returns null.
		 * @throws Throwable
		 */
		public String findSymbol(String searchFundName) throws Throwable{
			String symbol = null;
			String line = null;
			if(symbolCollection == null){
				
				Collection c = loader.loadFile(symbolFile);
				if(c!=null){
					symbolCollection = c;
				}
			}else{
				line = loader.findRecord(symbolCollection.iterator(), searchFundName, true);
				if(line == null){
					line = fuzzyFindRecord(symbolCollection.iterator(), searchFundName, false);
					
					if(line != null)
					{
						PluginLogManager.getLogger(Converter.class).info("** assume '" + searchFundName + "' = '" + line + "'");
						
					}
				}
				if(line != null){				
					String[] splitted = loader.parseLine(line);
					if(splitted!=null && splitted.length>=2){
						symbol = splitted[1];
					}
				}
			}
			return symbol;
		}
		
	/** Find a record matching the part of 'key' before the first separator
		 * and the part after it (single quotes removed).
		 * If 'onlyFirst' = 'true' the key is wrapped in double quotes
		 */
		public String fuzzyFindRecord(Iterator i, String key, boolean onlyFirst) throws Exception {
			String record = null;
			if (i == null || key == null) {
				throw new InvalidParameterException(
					ResourceBundleUtil.getResourceString(this.resourceBundle, "error.nullParameter"));
			}
			String line = null;
			String validKey = null;
			if(onlyFirst){
				// add double quotes to find only the first field (make sure do not find another accidently)
				validKey = new StringBuffer("\"").append(key).append("\"").toString();
			}else{
				validKey = key;
			}
			
			String prefix = null;
			String suffix = "";
			
			String sep = "";
			// separator is " - " if present (not at the start), otherwise "-"
			String tempField = null;
			if(validKey != null){
				int sep_position = validKey.indexOf(" - ");
				if(sep_position < 1){
					sep_position = validKey.indexOf("-");
					sep = "-";
				} else {
					sep = " - ";
				}
				
				if(sep_position > -1){
					prefix = new StringBuffer(
							validKey.substring(0,  sep_position).toUpperCase()).append(sep).toString();
					tempField = validKey.substring(sep_position + sep.length());
					
					suffix = tempField.replaceAll("'","").toUpperCase().toUpperCase();
				}
			}
			
			
			PluginLogManager.getLogger(Converter.class).info(
					"fuzzyFindRecord '" + key + "' prefix=" + prefix + " suffix=" + suffix + "separator = " + sep);
			
			
			while (i.hasNext()) {
				line = (String) i.next();
				if(prefix != null && suffix != null){
					line = line.toUpperCase();
					if(suffix.length() >= 3)
					{
						// (use last part) -- raw matching -- use when last part > 2 characters
						if(line.indexOf(prefix) > -1 && line.indexOf(suffix) > -1)
						{
							record = line;
							break;
						}
					}else{
						// "???-??",    <=>   -XX",
						if(line.indexOf(prefix) > -1 && line.indexOf("" + suffix + "\",") > -1)
						{
							record = line;
							break;
						}
					}
				}
			}
			return record;
		}
	
	/**
	 * Convert from old format to new format
	 * @param oldFile : path of data file to convert
	 * @param outputDir : output directory for symbol.dat and quote.dat
	 */
	public void convert(String oldFile, String outputDir) throws Throwable {
		if (oldFile == null || outputDir == null) {
			throw new InvalidParameterException(
				ResourceBundleUtil.getResourceString(this.resourceBundle, "error.nullParameter"));
		}

		AbstractLoader.checkReadableFile(oldFile);
		File dir = new File(outputDir);
		if(!dir.isDirectory()){
			throw new Exception(outputDir+" is not a directory");
		}
		File file = new File(oldFile);
		FileReader reader = new FileReader(file);
		BufferedReader input = new BufferedReader(reader);
		
		SymbolExporter symbolExporter = new SymbolExporter();
		String symbolFilename = symbolExporter.constructFilename(outputDir);
		FileWriter symbolWriter = new FileWriter(new File(symbolFilename), true);  // append new records into existing file
	
		QuoteExporter quoteExporter = new QuoteExporter();
		String quoteFilename = quoteExporter.constructFilename(outputDir);
		FileWriter quoteWriter = new FileWriter(new File(quoteExporter.constructFilename(outputDir)));
		
		ExchangeExporter exchangeExporter = new ExchangeExporter();
		FileWriter exchangeWriter = new FileWriter(new File(exchangeExporter.constructFilename(outputDir)));
		try {
			/**
			 * Create a new Exchange
			 */
			exchangeWriter.write(exchangeExporter.print(GVHKFundConstant.DEFAULT_EXCHANGE_HK));
			exchangeWriter.flush();
						
			String line = null;
			String symbol = null;
			// first call only loads the symbol file
			findSymbol("xx");
			
			while ((line = input.readLine()) != null) {
				
				String[] fields = AbstractLoader.parseLine(line);
				GvSymbol gvSymbol = null;
				
				symbol = findSymbol(fields[1]);
				if(symbol != null && symbol.length() >= 1){
				
					// check if already exists
					String record = ChildTableLoader.findRecord(symbolFilename, new StringBuffer("\"").append(symbol).append("\"").toString());
					
					//not exists
					if(record == null) {
						gvSymbol = new GvSymbol();
						gvSymbol.setId(TempIdGenerator.generate());
						gvSymbol.setDescription(fields[1]);
						gvSymbol.setSymbol(symbol);
						gvSymbol.setGvExchange(GVHKFundConstant.DEFAULT_EXCHANGE_HK);
						
						symbolWriter.write(symbolExporter.print(gvSymbol));
						symbolWriter.flush();
			
					// exists
					}else{
						
						gvSymbol = new GvSymbol();
						gvSymbol.setId(new Integer(AbstractLoader.parseLine(record)[0]));// fake - just to get the id only
					}
					
					GvQuoteId quoteId = new GvQuoteId();
					try{
						quoteId.setDate(formatter.parse(fields[0]));
					}catch(Throwable t){
						PluginLogManager.getLogger(Converter.class).error("Invalid line:" + line);
						continue;
					}
					quoteId.setGvSymbol(gvSymbol);
					
					GvQuote quote = new GvQuote();
					quote.setId(quoteId);
					quote.setLastupdate(new Date());
					
					try{
						quote.setCloze(new Double(fields[2]));
					}catch(Throwable t){
						PluginLogManager.getLogger(Converter.class).error("Invalid line:" + line);
						continue;
					}
	
					

					String singleQuote = quoteExporter.print(quote);
					int idx = singleQuote.indexOf(AbstractLoader.FIELD_SEPARATOR);
					
					// check if already exists
					String dupQuote = ChildTableLoader.findRecord(quoteFilename, singleQuote.substring(idx, singleQuote.length() - 1));
					if(dupQuote == null){
						quoteWriter.write(singleQuote);
						quoteWriter.flush();
					}else{
						PluginLogManager.getLogger(Converter.class).info("!!Duplicated record: "+line);
					}
					
					try{
						Thread.sleep(5);
					}catch(Throwable t){
					}
				}else{
					PluginLogManager.getLogger(Converter.class).error("Cannot find symbol for fund '" + fields[1] + "/" + symbol + "' from line " + line);
				}
			}
		} finally {
			exchangeWriter.close();
			symbolWriter.close();
			quoteWriter.close();
		}
	}
	
	/**
	 * 
	 * Main method
	 */
	public static void main(String[] args) {
		if(args.length < 2)
		{
			System.out.println("Usage: java " + Converter.class.getName() + " <FILE IN OLD FORMAT> <OUTPUT DIRECTORY>");
			return;
		}
		try{
			Converter converter = new Converter();
			converter.convert(args[0], args[1]);
		} catch (Throwable e) {
			PluginLogManager.getLogger(Converter.class).error(e.getMessage(),e);
		}			
	}
}
