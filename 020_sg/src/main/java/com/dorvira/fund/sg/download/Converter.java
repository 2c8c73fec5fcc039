package com.dorvira.fund.sg.download;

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
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.fund.sg.GVSGFundConstant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * Converts between formats of download files
 * 
 * 
 */
public class Converter {
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSGFundConstant.ID);
	private static SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Convert downloads to new format
	 */
	public void convert(String oldFile, String outputDir) throws Exception {
		if ((oldFile == null) || (outputDir == null)) {
			throw new InvalidParameterException(ResourceBundleUtil.getResourceString(resourceBundle,
					"error.nullParameter"));
		}

		AbstractLoader.checkReadableFile(oldFile);

		File dir = new File(outputDir);

		if (!dir.isDirectory()) {
			throw new Exception(new StringBuffer(outputDir).append(" is not a directory").toString());
		}

		File file = new File(oldFile);
		FileReader reader = new FileReader(file);
		BufferedReader input = new BufferedReader(reader);

		// init exporters
		// just append symbols as we go along
		SymbolExporter symbolExporter = new SymbolExporter();
		String symbolFilename = symbolExporter.constructFilename(outputDir);
		FileWriter symbolWriter = new FileWriter(new File(symbolFilename), true);

		// for quotes search duplicates as we go
		QuoteExporter quoteExporter = new QuoteExporter();
		String quoteFilename = quoteExporter.constructFilename(outputDir);

		FileWriter quoteWriter = new FileWriter(new File(quoteExporter.constructFilename(outputDir)));

		ExchangeExporter exchangeExporter = new ExchangeExporter();
		FileWriter exchangeWriter = new FileWriter(new File(exchangeExporter.constructFilename(outputDir)));

		try {
			exchangeWriter.write(exchangeExporter.print(GVSchedulerConstant.DEFAULT_SG_EXCHANGE));
			exchangeWriter.flush();

			GvSymbol s;

			// per row: <DATE>, <SYMBOL CODE>, <NAME OF FUND>, <LAST PRICE UPDATED>
			// 07/02/2006,622141,Barings Global Frontiers Fd Cl A,0.85
			String line = null;

			while ((line = input.readLine()) != null) {
				String[] parts = AbstractLoader.parseLine(line);

				// if symbol already exists do not need to create it
				// search for it quickly and based on symbol as we do not know the other fields
				String symbol = parts[1];
				s = null;

				// records in the exported format ignoring the id part
				// 1,C50.SI,STI ETF,NYNEX,2009-04-20 10:40:34.737,2006-11-09 02:33:15.0
				// must be in this format
				String symbolLine = ChildTableLoader.findRecord(symbolFilename, new StringBuffer("\"").append(symbol)
						.append("\"").toString());

				if (symbolLine == null) {
					// symbol not in database yet, prepare symbol to be exported
					s = new GvSymbol();

					// prepare temp id for exporting
					s.setId(TempIdGenerator.generate());
					s.setDescription(parts[2]);
					s.setSymbol(symbol);
					s.setGvExchange(GVSchedulerConstant.DEFAULT_SG_EXCHANGE);

					symbolWriter.write(symbolExporter.print(s));
					symbolWriter.flush();
				} else {
					// previous symbol found
					s = new GvSymbol();
					s.setId(new Integer(AbstractLoader.parseLine(symbolLine)[0]));
				}

				GvQuoteId id = new GvQuoteId();
				id.setDate(formatter.parse(parts[0]));
				id.setGvSymbol(s);

				GvQuote quote = new GvQuote();
				quote.setId(id);
				quote.setLastupdate(new Date());

				// last cloze in quote, but nothing else is available
				if (Double.parseDouble(parts[3]) != 0) {
					quote.setCloze(Double.valueOf(parts[3]));
				}

				String newLine = quoteExporter.print(quote);

				// skip over first field which contains the id
				// 1,400396,2008-07-26,2008-07-26,39.990002,0.0,0.0,0.0,0.0,0,<null>,<null>
				// so start search after id
				// if not found, record does not exist and is inserted
				int pos = newLine.indexOf(AbstractLoader.FIELD_SEPARATOR);

				if (ChildTableLoader.findRecord(quoteFilename, newLine.substring(pos, newLine.length() - 1)) == null) {
					quoteWriter.write(newLine);
					quoteWriter.flush();
				} else {
					PluginLogManager.getLogger(Converter.class).info(
							new StringBuffer("!!Duplicated record: ").append(line).toString());
				}

				// short pause between records
				try {
					Thread.sleep(5);
				} catch (Throwable e) {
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
		if (args.length < 2) {
			System.out.println(new StringBuffer("Usage: java ").append(
					Converter.class.getName()).append(
					" <FILE IN OLD FORMAT> <OUTPUT DIRECTORY>").toString());
		} else {
			try {
				Converter converter = new Converter();
				converter.convert(args[0], args[1]);
			} catch (Throwable t) {
				PluginLogManager.getLogger(Converter.class).error(
						t.getMessage(), t);
			}
		}
	}
}
