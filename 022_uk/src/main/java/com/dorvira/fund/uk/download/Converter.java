package com.dorvira.fund.uk.download;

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
import com.dorvira.fund.uk.GVUKFundConstant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

public class Converter
{
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVUKFundConstant.ID);
	private static SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
	
	public void convert(String oldFile, String outputDir) throws Exception {
		if(oldFile == null || outputDir == null) {
			throw new InvalidParameterException(ResourceBundleUtil.getResourceString(
					resourceBundle, "error.nullParameter"));
		}
		
		AbstractLoader.checkReadableFile(oldFile);
		
		File dir = new File(outputDir);
		if(! dir.isDirectory()) {
			throw new Exception(outputDir + " is not a directory");
		}
		
		File file = new File(oldFile);
		FileReader reader = new FileReader(file);
		BufferedReader input = new BufferedReader(reader);
		
		SymbolExporter symbolExporter = new SymbolExporter();
		String symbolFilename = symbolExporter.constructFilename(outputDir);
		FileWriter symbolWriter = new FileWriter(new File(symbolFilename), true);	
		QuoteExporter quoteExporter = new QuoteExporter();
		
		String quoteFilename = quoteExporter.constructFilename(outputDir);
		FileWriter quoteWriter = new FileWriter(new File(quoteExporter.constructFilename(outputDir)));
		
		ExchangeExporter exchangeExporter = new ExchangeExporter();
		FileWriter exchangeWriter = new FileWriter(new File(exchangeExporter.constructFilename(outputDir)));
		
		try {
			exchangeWriter.write(exchangeExporter.print(GVUKFundConstant.DEFAULT_EXCHANGE));
			exchangeWriter.flush();
			
			String line = null;
			while ((line = input.readLine()) != null) 
	        {	        	
				String[] parts = AbstractLoader.parseLine(line);
				
				String symbol = parts[4];	
				GvSymbol s = null;
				String symbolLine = ChildTableLoader.findRecord(symbolFilename, 
												new StringBuffer("\"").append(symbol).append("\"").toString());
				
				if(symbolLine == null) { // new symbol
					s = new GvSymbol();
					s.setId(TempIdGenerator.generate());
					s.setDescription(parts[3]);
					s.setSymbol(parts[4]);
					s.setGvExchange(GVUKFundConstant.DEFAULT_EXCHANGE);
					
					symbolWriter.write(symbolExporter.print(s));
					symbolWriter.flush();
				} else { // known symbol
					// reuse the id of the existing record
					s = new GvSymbol();
					s.setId(new Integer(AbstractLoader.parseLine(symbolLine)[0]));
				}
				
				GvQuoteId id = new GvQuoteId();
				id.setDate(formatter.parse(parts[0]));
				id.setGvSymbol(s);
				
				GvQuote quote = new GvQuote();
				quote.setId(id);
				quote.setLastupdate(new Date());
				if(Double.parseDouble(parts[5]) != 0) {
					quote.setCloze(Double.valueOf(parts[5]));
					quote.setHigh(Double.valueOf(parts[6]));
				} else {
					quote.setCloze(Double.valueOf(parts[7]));
				}
				
				String newLine = quoteExporter.print(quote);
				// look for the same quote, ignoring the leading field and the line end
				int pos = newLine.indexOf(AbstractLoader.FIELD_SEPARATOR);
				if(ChildTableLoader.findRecord(quoteFilename,
						newLine.substring(pos, newLine.length() - 1)) == null) {
					quoteWriter.write(newLine);
					quoteWriter.flush();
				} else {
					PluginLogManager.getLogger(Converter.class).info(
							new StringBuffer("!!Duplicated record: ").append(line).toString());
				}
				
				try {
					Thread.sleep(5);
				} catch (Throwable t) {
					// ignored
				}
			}
		} finally {
			exchangeWriter.close();
			symbolWriter.close();
			quoteWriter.close();
			input.close();
		}
	}
		
	public static void main(String[] args) {
		if(args.length < 2) {
			System.out.println("Usage: java " + Converter.class.getName() + " <FILE IN OLD FORMAT> <OUTPUT DIRECTORY>");
			return;
		}
		
		try {			
			Converter converter = new Converter();
			converter.convert(args[0], args[1]);
		} catch (Throwable t) {
			PluginLogManager.getLogger(Converter.class).error(t.getMessage(), t);
		}
	}
}
