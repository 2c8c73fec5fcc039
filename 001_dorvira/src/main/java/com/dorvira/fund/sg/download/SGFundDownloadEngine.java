/*
 * Scrapes fund data from HTML pages and hands each result to the registered data listeners through
 * fireDataAvailable. A full run goes in a fixed order: extractAssetManager fetches the price
 * page's option list and each manager's page, and builds a map from fund code to manager category.
 * extractFund then filters that same option list down to fund entries. extractQuote walks those
 * entries, where extractPrice emits a symbol and process fetches and parses its price-history
 * table into quotes. download runs this sequence as a job and persists a job log, while main runs
 * it with file-writing listeners; priceURL, priceURLPrefix and managerURL must be set before any
 * extraction.
 */
package com.dorvira.fund.sg.download;

import com.dorvira.common.dao.JobLogDAO;
import com.dorvira.common.download.AbstractDownloadEngine;
import com.dorvira.common.download.CategoryFileDataAdapter;
import com.dorvira.common.download.DatabaseDataAdapter;
import com.dorvira.common.download.DownloadResponse;
import com.dorvira.common.download.FileDataAdapter;
import com.dorvira.common.download.QuoteFileDataAdapter;
import com.dorvira.common.download.SymbolCategoryFileDataAdapter;
import com.dorvira.common.download.SymbolFileDataAdapter;
import com.dorvira.common.download.TempIdGenerator;
import com.dorvira.common.exporter.CategoryExporter;
import com.dorvira.common.exporter.ExchangeExporter;
import com.dorvira.common.exporter.QuoteExporter;
import com.dorvira.common.exporter.SymbolCategoryExporter;
import com.dorvira.common.exporter.SymbolExporter;
import com.dorvira.common.httpclient.HTTPClientUtil;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvJobLog;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.model.GvQuoteId;
import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.model.GvSymbolCategory;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.OptionTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.util.NodeList;

/**
 * Each public extract method returns a DownloadResponse holding elapsed time, collected exceptions
 * and work counts. Failures are gathered into those lists rather than thrown, except where a
 * method declares Throwable.
 */
public class SGFundDownloadEngine extends AbstractDownloadEngine {

	/**
	 * Message templates for every error and job-description string below come from this bundle,
	 * formatted with ResourceBundleUtil.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);	
	/**
	 * A full, non-symbol run whose total work is this value or less, with no exceptions, is logged
	 * as a failure; see the finally block in download.
	 */
	private static int MIN_WORK_COMPLETED = 2;
	private static JobLogDAO logDAO = null;
	private String priceURL;
	private String managerURL;
	private String priceURLPrefix;
	/**
	 * Cache for getPastMaxWorkCompleted; -1 means the job log has not been queried yet.
	 */
	private int max = -1;
	
	/**
	 * Expects a two-digit day, an English three-letter month and a four-digit year. It is used
	 * both to spot date entries in the option lists and to read quote dates. It is a single static
	 * instance shared by all engines.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
	
	static {
		// Created once per class load; a failure here is only logged, which leaves logDAO null.
		try {
			logDAO = new JobLogDAO();
		} catch (Throwable t) {
			PluginLogManager.getLogger(SGFundDownloadEngine.class).error(t.getMessage(), t);
		}
	}
	
	public SGFundDownloadEngine(String priceURL) {
		this.setPriceURL(priceURL);		
	}
	
	public SGFundDownloadEngine() {		
	}
	
	/**
	 * Returns a map from fund code (the text after "sedolnumber=" in a manager page link) to that
	 * manager's GvCategory in the response data. The option list is read from priceURL, while
	 * baseURL followed by each option's VALUE gives the manager page. The map is later passed to
	 * extractQuote and process.
	 */
	public DownloadResponse extractAssetManager(String baseURL) {
		DownloadResponse response = new DownloadResponse();
		ArrayList exList = new ArrayList();
		HashMap fundManager = new HashMap();
		Date startDate = new Date();		
		int totalWork = 0;
		int workCompleted = 0;
		// Any baseURL under 20 characters returns an empty response with no data, work or
		// exceptions. Callers then see a null map.
		if (baseURL == null || baseURL.length() < 20) {
			return response;
		}		
		Parser parser = null;
		NodeList list = null;
		try {
			if (isInterrupted()) {
				PluginLogManager.getLogger(SGFundDownloadEngine.class).info("..interrupted");
				return response;
			}				
			byte[] responseBody = (byte[]) HTTPClientUtil.retrieveResource(this.priceURL, HTTPClientUtil.RESPONSE_TYPE_BYTES);
			String page = new String(responseBody);
			parser = new Parser(new Lexer(page));		
			NodeFilter filter = new NodeClassFilter(OptionTag.class);
			list = parser.extractAllNodesThatMatch(filter);
		} catch(Throwable t) {
			PluginLogManager.getLogger(SGFundDownloadEngine.class).info(t.getMessage(), t);
			// A failure caused by interruption is logged but not reported as an exception of the
			// run.
			if (!isInterrupted()) {
				exList.add(t);
			}
		}
		// When the first fetch fails, list stays null and the response carries only the exception,
		// with zero work.
		if (list != null) {
			fireDataAvailable(GVSchedulerConstant.CATEGORY_SG_FUND);
			fireDataAvailable(GVSchedulerConstant.CATEGORY_SG_ASSET_MANAGER);			
			// Counts the two category announcements above, so any run that got this far reports at
			// least 2 work.
			workCompleted += 2;
			Node node = null;
			String content = null;
			boolean isDate = false;
			TagNode tag = null;
			String managerCode = null;
			String managerName = null;
			// The interrupt flag is checked before each option, so a cancelled run keeps the
			// managers already collected.
			for (int i = 0; i < list.size() && !isInterrupted(); i++) {				
				node = list.elementAt(i);				
				content = node.toString().trim();
				isDate = true;
				// An option whose first child text parses as a date is treated as a date entry.
				// Any failure, including a missing child, counts as not a date.
				try {
					dateFormat.parse(node.getChildren().elementAt(0).getText().trim());					
				} catch (Exception e) {
					isDate = false;
				}
				// Skips prompt, faq, index, date and any entry containing "/". Only the rest are
				// taken as managers.
				if (content.indexOf("Choose a") > -1 || content.indexOf("faq") > -1 || 
					content.indexOf("Indices") > -1 || content.indexOf("/") > -1 || isDate) {					
					continue;					
				} else {
					tag = (TagNode) node;					
					managerCode = tag.getAttribute("VALUE").trim();
					managerName = node.toPlainTextString();
					GvCategory manager = new GvCategory(managerName, GVSchedulerConstant.CATEGORY_SG_ASSET_MANAGER);
					fireDataAvailable(manager);
					workCompleted++;
					try {
						// A failure on one manager page is recorded and the loop goes on to the
						// next manager, so the map can be partial.
						byte[] responseBody = (byte[]) HTTPClientUtil.retrieveResource(baseURL+managerCode, HTTPClientUtil.RESPONSE_TYPE_BYTES);
						String page = new String(responseBody);
						Parser parser2 = new Parser(new Lexer(page));
						NodeFilter filter2 = new NodeClassFilter(LinkTag.class);
						NodeList list2 = parser2.extractAllNodesThatMatch(filter2);
						LinkTag link = null;
						String href = null;
						int pos = -1;
						for (int j = 0; j < list2.size(); j++) {
							link = (LinkTag) list2.elementAt(j);
							href = link.extractLink();
							// The code is everything after the 12-character marker. If two
							// managers link the same code, the later one wins in the map.
							pos = href.indexOf("sedolnumber=");
							if (pos > -1) {
								fundManager.put(href.substring(pos+12), manager);	
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
						exList.add(t);
					}				
				}
			}					
		}
		// Total work is never estimated ahead; it is set equal to what was done, for example 2
		// plus 5 managers gives 7 for both.
		totalWork = workCompleted;
		Date endDate = new Date();		
		response.setTotalWork(totalWork);
		response.setWorkCompleted(workCompleted);
		response.setElapsedTime(endDate.getTime() - startDate.getTime());
		response.setExceptions(exList);
		response.setData(fundManager);
		return response;
	}
	
	/**
	 * Returns the price page's option nodes as the response data, with every non-fund entry
	 * removed in place. A failed fetch leaves data null and one exception in the list.
	 */
	public DownloadResponse extractFund() {		
		DownloadResponse response = new DownloadResponse();
		ArrayList exList = new ArrayList();
		Date startDate = new Date();
		Parser parser = null;
		NodeList list = null;		
		try {
			if (isInterrupted()) {				
				return response;
			}				
			byte[] responseBody = (byte[]) HTTPClientUtil.retrieveResource(this.priceURL, HTTPClientUtil.RESPONSE_TYPE_BYTES);
			String page = new String(responseBody);
			parser = new Parser(new Lexer(page));		
			NodeFilter filter = new NodeClassFilter(OptionTag.class);
			list = parser.extractAllNodesThatMatch(filter);
		} catch(Throwable t) {
			exList.add(t);
		}
		if (list != null) {			
			Node node = null;
			String content = null;
			boolean isDate = false;			
			for (int i = 0; i < list.size(); i++) {	
				node = list.elementAt(i);				
				content = node.toString().trim();
				isDate = true;
				try {
					dateFormat.parse(node.getChildren().elementAt(0).getText().trim());					
				} catch (Exception e) {
					isDate = false;
				}
				// Besides prompts, dates and index entries, this drops options mentioning company
				// or management words and any option tag whose raw text is under 25 characters.
				if (content != null && (content.indexOf("Choose a") > -1 || content.indexOf("Ltd") > -1 || 
					content.indexOf("Limited") > -1 || content.indexOf("Management") > -1 ||
					content.indexOf("Mgt") > -1 || content.indexOf("Indices") > -1 || 
					content.indexOf("Life") > -1 || content.indexOf("faq") > -1 || isDate || 
					node.getText().trim().length() < 25)) {					
					// After removal the next element shifts down to index i, so i is stepped back
					// to examine it on the next pass.
					list.remove(i);
					i--;
 				}
			}			
		} 
		Date endDate = new Date();		
		response.setElapsedTime(endDate.getTime() - startDate.getTime());
		response.setExceptions(exList);
		response.setData(list);
		return response;		
	}	
		
	/**
	 * Emits a GvSymbol for one fund option and, when the manager map knows its code, a
	 * GvSymbolCategory linking the two. It then returns the number of quotes process emits. A tag
	 * without an '=' at or after index 20 throws the missingSymbol error instead.
	 */
	public int extractPrice(Node node, HashMap fundManager) throws Throwable {
		int workCompleted = 0;
		if (node == null) {
			return workCompleted;
		}
		String symbol = null;
		String fundName = null;
		GvSymbol s = null;
		// Looks for the first '=' starting at index 20 of the tag text, past the start of the tag,
		// which is taken as the start of the fund code.
		int sedolnumber = node.getText().indexOf("=", 20);
		if (sedolnumber > -1) {
			// The code runs from just after that '=' to the text's last character, which is
			// dropped.
			symbol = node.getText().substring(sedolnumber+1, node.getText().length()-1);				
			NodeList children = node.getChildren();
			if (children != null && children.size() >= 1) {
				fundName = children.elementAt(0).getText().trim();
				s = new GvSymbol();
				s.setId(TempIdGenerator.generate());
				s.setSymbol(symbol);
				s.setDescription(fundName);				
				s.setGvExchange(GVSchedulerConstant.DEFAULT_SG_EXCHANGE);
				fireDataAvailable(s);
				// An option with no children emits nothing and returns 0, because s stays null and
				// process returns 0 for it.
				if (fundManager != null) {
					GvCategory manager = (GvCategory) fundManager.get(symbol);
					if (manager != null) {
						GvSymbolCategory symCat = new GvSymbolCategory();
						symCat.setId(TempIdGenerator.generate());
						symCat.setGvCategory(manager);
						symCat.setGvSymbol(s);
						fireDataAvailable(symCat);
					}
				}
			}
		} else {
			String [] args = {node.toString()};
			Exception newEx = new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.missingSymbol", args));
			throw newEx;
		}
		// The symbol is already emitted when an interrupt is seen here; only the price fetch is
		// skipped.
		if (isInterrupted()) {
			PluginLogManager.getLogger(SGFundDownloadEngine.class).info("..interrupted");
			return workCompleted;
		}		
		if (sedolnumber > -1) {
			workCompleted = process(s, fundManager);			
		}		
		return workCompleted;
	}		
	
	/**
	 * Fetches the symbol's price-history page under priceURLPrefix, reads its table cells and
	 * emits one GvQuote per row. It returns the count of quotes. The first row that fails ends the
	 * whole symbol with a processingURL error wrapping the cause.
	 */
	public int process(GvSymbol s, HashMap fundManager) throws Throwable {	
		int workCompleted = 0;
		if (s == null || s.getSymbol() == null || s.getSymbol().length() <= 0) {			
			return workCompleted;
		}	
		// Without a non-empty manager map no page is fetched and 0 is returned, so a failed
		// manager step means no quotes at all.
		if (fundManager == null || fundManager.size() <= 0) {
			return workCompleted;
		}		
		String priceURL = this.priceURLPrefix+"/dailyPricesHistory.tpl?id="+s.getSymbol();		
		byte[] responseBody = (byte[]) HTTPClientUtil.retrieveResource(priceURL, HTTPClientUtil.RESPONSE_TYPE_BYTES);
		String page = new String(responseBody);
		Parser parser2 = new Parser(new Lexer(page));
		NodeFilter filter2 = new NodeClassFilter(TableColumn.class);
		NodeList list2 = parser2.extractAllNodesThatMatch(filter2);
		// the first five cells are skipped; after that each row spans four cells
		int offset = 4;
		double bid = 0.0;
		double offer = 0.0;
		Date date = null;
		// With offset 4, cells 0 to 4 are skipped and the first row starts at j = 5. After a row,
		// j becomes j+3 and the loop adds 1, so rows start at 5, 9, 13 and so on.
		for (int j = 0; j < list2.size(); j++) {
			if (j <= offset) {
				continue;
			}			
			try {					
				bid = 0.0;
				// A cell containing "N.A" leaves the price at 0.0 instead of parsing.
				if (list2.elementAt(j+1).getChildren().elementAt(0).getText().indexOf("N.A") > -1) {
					;
				} else {
					bid = Double.parseDouble(list2.elementAt(j+1).getChildren().elementAt(0).getText());
				}
				offer = 0.0;
				if (list2.elementAt(j+2).getChildren().elementAt(0).getText().indexOf("N.A") > -1) {
					;
				} else {
					offer = Double.parseDouble(list2.elementAt(j+2).getChildren().elementAt(0).getText());
				}
				date = dateFormat.parse(list2.elementAt(j+3).getChildren().elementAt(0).getText().trim());					
				GvQuoteId id = new GvQuoteId();
				id.setDate(date);
				id.setGvSymbol(s);
				GvQuote quote = new GvQuote();
				quote.setId(id);
				// The cell after the row start goes into the quote's close field and the next one
				// into its high field. The cell at j itself is read only for the error message.
				quote.setCloze(new Double(bid));
				quote.setHigh(new Double(offer));
				quote.setLastupdate(new Date());
				fireDataAvailable(quote);
				workCompleted++;
				// Setting offset to the last cell of this row lets the skip test above pass for
				// every later cell.
				offset = j+3;
				j = j+3;
			} catch (Throwable e) {
				// The message shows the symbol and the four cells of the failing row. If those
				// cells cannot be read, a different exception escapes from this handler instead.
				String line = s.getSymbol()+" : "+list2.elementAt(j).getChildren().elementAt(0).getText().trim()+","+
					list2.elementAt(j+1).getChildren().elementAt(0).getText().trim()+","+
					list2.elementAt(j+2).getChildren().elementAt(0).getText().trim()+","+
					list2.elementAt(j+3).getChildren().elementAt(0).getText().trim();						
				String [] args = {line};
				Exception newEx = new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.processingURL", args), e);
				throw newEx;
			}
		}
		return workCompleted;
	}
		
	/**
	 * Runs extractPrice over every filtered fund node and sums the quotes emitted. A failing fund
	 * adds its exception and the loop continues. A null fund list returns an empty response.
	 */
	public DownloadResponse extractQuote(NodeList funds, HashMap fundManager) {
		DownloadResponse response = new DownloadResponse();
		ArrayList exList = new ArrayList();
		Date startDate = new Date();
		int totalWork = 0;
		int workCompleted = 0;		
		if (funds == null) {
			return response;
		}
		System.out.println(funds.size());
		// The default exchange is announced once before any symbol, since each symbol refers to
		// it.
		fireDataAvailable(GVSchedulerConstant.DEFAULT_SG_EXCHANGE);
		for (int i = 0; i < funds.size(); i++) {
			try {
				if (isInterrupted()) {					
					break;
				}				
				workCompleted += extractPrice(funds.elementAt(i), fundManager);
			} catch(Throwable t) {							
				exList.add(t);				
			}
		}		
		totalWork = workCompleted;				
		Date endDate = new Date();		
		response.setElapsedTime(endDate.getTime() - startDate.getTime());
		response.setExceptions(exList);
		response.setTotalWork(totalWork);
		response.setWorkCompleted(workCompleted);
		return response;
	}
	
	/**
	 * Quote-only run for given fund codes; work counts codes processed without error, not quotes.
	 * Example: 3 codes where one has no name in the fund list gives 2 work and one missedName
	 * exception.
	 */
	public DownloadResponse extractQuote(String symbols[]) { 		
		DownloadResponse response = new DownloadResponse();
		if (symbols == null) {				
			throw new InvalidParameterException(ResourceBundleUtil.getResourceString(SGFundDownloadEngine.resourceBundle, "error.nullParameter"));
		}
		int totalWork = 0;
		int workCompleted = 0;
		ArrayList list = new ArrayList();
		Date startDate = new Date();
		HashMap fundManager = null;
		HashMap symbolName = new HashMap();
		String symbol = null;
		NodeList nodeList = null;
		String fundName = null;
		DownloadResponse temp = null;
		DownloadResponse temp2 = null;
		
		// A failed manager step stops the run here and its exceptions are the only result, since
		// process needs the map.
		temp = extractAssetManager(this.getManagerURL());
		if (temp.getExceptions() != null && temp.getExceptions().size() > 0) {
			list.addAll(temp.getExceptions());
		} else {
			fundManager = (HashMap) temp.getData();
			
			temp2 = extractFund();
			// When the fund step fails, only its exceptions are kept and no symbols are processed.
			if (temp2.getData() == null || (temp2.getExceptions() != null && temp2.getExceptions().size() > 0)) {
				list.addAll(temp2.getExceptions());
			} else {
				nodeList = (NodeList) temp2.getData();
				fireDataAvailable(GVSchedulerConstant.DEFAULT_SG_EXCHANGE);
				// Builds code-to-name pairs with the same '=' search as extractPrice, so names
				// come from the option list.
				for (int i = 0; i < nodeList.size(); i++) {
					Node node = nodeList.elementAt(i);
					int sedolnumber = node.getText().indexOf("=", 20);
					if (sedolnumber > -1) {
						symbol = node.getText().substring(sedolnumber+1, node.getText().length()-1);
						fundName = node.getChildren().elementAt(0).getText().trim();						
						symbolName.put(symbol, fundName);
					}
					
				}
				for (int i = 0; i < symbols.length; i++) {
					try {
						PluginLogManager.getLogger(SGFundDownloadEngine.class).info("... going to process "+symbols[i]);	
						if (isInterrupted()) {
							break;
						}					
						GvSymbol s = new GvSymbol();
						s.setId(TempIdGenerator.generate());
						s.setSymbol(symbols[i]);
						Object name = symbolName.get(symbols[i]);
						if (name != null) {
							s.setDescription(name.toString());
						}				
						s.setGvExchange(GVSchedulerConstant.DEFAULT_SG_EXCHANGE);
						// A code missing from the fund list is rejected before anything is emitted
						// for it.
						if (s.getDescription() == null || s.getDescription().length() <= 0) {
							String [] args = {symbols[i]};
							throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.missedName", args));
						}												
						fireDataAvailable(s);
						if (fundManager != null) {
							GvCategory manager = (GvCategory) fundManager.get(symbols[i]);
							if (manager != null) {
								GvSymbolCategory symCat = new GvSymbolCategory();
								symCat.setId(TempIdGenerator.generate());
								symCat.setGvCategory(manager);
								symCat.setGvSymbol(s);
								fireDataAvailable(symCat);
							}
						}
						// The quote count returned by process is ignored; success adds 1 to work.
						process(s, fundManager);
						workCompleted++;
					} catch(Throwable t) {						
						t.printStackTrace();
						list.add(t);
					}
				}																								
			}
		}		
		totalWork = workCompleted;
		Date endDate = new Date();		
		response.setElapsedTime(endDate.getTime() - startDate.getTime());
		response.setExceptions(list);		
		response.setTotalWork(totalWork);
		response.setWorkCompleted(workCompleted);
		return response;		
		
	}
	
	/**
	 * Command-line run with the price URL, output directory and manager URL. Fewer than three
	 * arguments prints usage. File adapters write exchange, symbol, quote, category and
	 * symbol-category files under the directory.
	 */
	public static void main(String[] args) {
		String url = null;
		if (args.length >= 3) {
			url = args[0];
		}
		if (url != null) {
			try {															
				String statFileName = "stat-sg.log";
				PluginLogManager.startServer();
				ExchangeExporter exchangeExporter = new ExchangeExporter();	
				FileDataAdapter exchangeAdapter = new FileDataAdapter(exchangeExporter.constructFilename(args[1]), exchangeExporter);	
				SymbolExporter symbolExporter = new SymbolExporter();
				SymbolFileDataAdapter symbolAdapter = new SymbolFileDataAdapter(symbolExporter.constructFilename(args[1]), symbolExporter);
				QuoteExporter quoteExporter = new QuoteExporter();	
				// Quote and symbol-category adapters also receive the symbol and category file
				// names, which lets them refer to those files.
				QuoteFileDataAdapter quoteAdapter = new QuoteFileDataAdapter(quoteExporter.constructFilename(args[1]), symbolExporter.constructFilename(args[1]), quoteExporter);	
				CategoryExporter catExporter = new CategoryExporter();
				CategoryFileDataAdapter catAdapter = new CategoryFileDataAdapter(catExporter.constructFilename(args[1]), catExporter);
				SymbolCategoryExporter symbolCatExporter = new SymbolCategoryExporter();
				SymbolCategoryFileDataAdapter symbolCatAdapter = new SymbolCategoryFileDataAdapter(symbolCatExporter.constructFilename(args[1]), symbolExporter.constructFilename(args[1]), catExporter.constructFilename(args[1]), symbolCatExporter);
				SGFundDownloadEngine engine = new SGFundDownloadEngine(url);
				engine.setManagerURL(args[2]);				
				engine.addDataListener(exchangeAdapter);									
				engine.addDataListener(quoteAdapter);
				engine.addDataListener(symbolAdapter);				
				engine.addDataListener(catAdapter);
				engine.addDataListener(symbolCatAdapter);								
				Date startTime = null;
				Date endTime = null;				
				startTime = new Date();
				// The same order as download: the manager map and fund list feed extractQuote.
				DownloadResponse response3 = engine.extractAssetManager(args[2]);				
				DownloadResponse response1 = engine.extractFund();
				DownloadResponse response2 = engine.extractQuote((NodeList) response1.getData(), (HashMap) response3.getData());
				endTime = new Date();
				PluginLogManager.getLogger(SGFundDownloadEngine.class).info("Time to extract quotes from "+args[0]+": "+(endTime.getTime() - startTime.getTime()));
				// A line with the time, price URL and quote response is appended to stat-sg.log in
				// the output directory on each run.
				File file = new File(args[1]+File.separator+statFileName);
				FileWriter writer = new FileWriter(file, true);				
				writer.write(new Date()+" "+args[0]+response2.toString());								
				writer.flush();
				writer.close();
				engine.close();
				// Manager and fund exceptions are merged into the quote response so all are logged
				// together below.
				if (response3.getExceptions() != null && response3.getExceptions().size() > 0) {
					response2.getExceptions().addAll(response3.getExceptions());
				}
				if (response1.getExceptions() != null && response1.getExceptions().size() > 0) {
					response2.getExceptions().addAll(response1.getExceptions());
				}
				if (response2 != null && response2.getExceptions() != null) {
					Collection c = response2.getExceptions();
					for (Iterator i = c.iterator(); i.hasNext();) {
						Throwable t = (Throwable) i.next();
						PluginLogManager.getLogger(SGFundDownloadEngine.class).info(t.getMessage(), t);
					}
				}				
			} catch (Throwable t) {
				PluginLogManager.getLogger(SGFundDownloadEngine.class).error(t.getMessage(), t);
			}
 		} else {
			System.out.println("Usage: java "+SGFundDownloadEngine.class.getName()+" <PRICE URL> <DOWNLOAD DIRECTORY> <ASSET MANAGER URL>");
		}
	}
				
	/**
	 * Runs one job with a database adapter as an extra listener, then always writes a GvJobLog in
	 * the finally block. Its status depends on exceptions, interruption and work completed. When
	 * symbols are set, only those codes are refreshed through extractQuote(String[]).
	 */
	public void download() throws Exception {
		DownloadResponse response = new DownloadResponse();			
		response.setExceptions(new ArrayList());				
		Date startTime = null;
		Date endTime = null;
		JobLogDAO dao = new JobLogDAO();
		GvJobLog log = new GvJobLog();		
		try {
			DownloadResponse response1 = null;
			DownloadResponse response2 = null;
			DownloadResponse response3 = null;
			DatabaseDataAdapter adapter = new DatabaseDataAdapter();
			addDataListener(adapter);							
			log.setLastupdate(new Date());
			log.setJobDescription(this.getJobDescription());
			log.setStatus(GvJobLog.STATUS_BEGIN);										
			startTime = new Date();
			// A symbol run gets its elapsed time and work from extractQuote; the adapter's
			// exceptions are merged only in the full run below.
			if (getSymbols() != null) {
				response = extractQuote(getSymbols()); 
			} else {
				if (!isInterrupted()) {
					PluginLogManager.getLogger(SGFundDownloadEngine.class).info("...extract asset managers..");
					response3 = extractAssetManager(this.getManagerURL());
				}
				if (!isInterrupted()) {
					PluginLogManager.getLogger(SGFundDownloadEngine.class).info("...extract funds...");
					response1 = extractFund();
				} 
				if (!isInterrupted()) {
					PluginLogManager.getLogger(SGFundDownloadEngine.class).info("...extract quotes...");
					// Uses the results of both earlier steps, so an interrupt between steps leaves
					// one of them null. The resulting exception is caught below and recorded.
					response2 = extractQuote((NodeList) response1.getData(), (HashMap) response3.getData());
				}
				endTime = new Date();   
				if (response3 != null && response3.getExceptions() != null && response3.getExceptions().size() > 0) {
					response.getExceptions().addAll(response3.getExceptions());
				}
				if (response2 != null && response2.getExceptions() != null && response2.getExceptions().size() > 0) {
					response.getExceptions().addAll(response2.getExceptions());
				}
				if (response1 != null && response1.getExceptions() != null && response1.getExceptions().size() > 0) {
					response.getExceptions().addAll(response1.getExceptions());
				} 
				if (adapter.getExceptions() != null && adapter.getExceptions().size() > 0) {
					response.getExceptions().addAll(adapter.getExceptions());
				}   
				response.setElapsedTime(endTime.getTime() - startTime.getTime());
				// Totals add quote work to manager work, so an otherwise empty full run still
				// reports 2.
				response.setTotalWork(response2.getTotalWork()+response3.getTotalWork());
				response.setWorkCompleted(response2.getWorkCompleted()+response3.getWorkCompleted());
				PluginLogManager.getLogger(SGFundDownloadEngine.class).info("Time to extract quotes from "+this.getPriceURL()+": "+response2.getElapsedTime());
			}
			// Runs only when no exception escapes the block above.
			close();
		} catch (Throwable t) {
			if (response != null) {
				response.getExceptions().add(t);
			}
		}
		finally {
			// Any exceptions mean cancelled if interrupted, failure if no work was done, and
			// partial success otherwise.
			log.setLastupdate(new Date());
			if (response != null) {				
				if (response.getExceptions() != null && response.getExceptions().size() > 0) {
					if (isInterrupted()) {
						log.setStatus(GvJobLog.STATUS_CANCELED);
					} else if (response.getWorkCompleted() == 0) {
						log.setStatus(GvJobLog.STATUS_FAILURE);
					} else {
						log.setStatus(GvJobLog.STATUS_PARTIAL_SUCCESS);
					}
					Collection c = response.getExceptions();
					StringWriter s = null;
					PrintWriter writer = null;
					String temp = null;
					s = new StringWriter();													
					writer = new PrintWriter(s);
					// All stack traces are joined into one text. Text longer than the limit is cut
					// to its first limit-minus-one characters.
					for (Iterator i = c.iterator(); i.hasNext();) {
						Throwable t = (Throwable) i.next();					
						t.printStackTrace(writer);	
					}
					writer.flush();
					writer.close(); 
					temp = s.toString();
					if (temp != null) {
						if (temp.length() > GvJobLog.MAX_COMPLETION_DESC_LENGTH) {
							log.setCompletionDetails(temp.substring(0,GvJobLog.MAX_COMPLETION_DESC_LENGTH-1));	
						} else {
							log.setCompletionDetails(temp);	
						}
					}
				} else {	
					if (isInterrupted()) {
						log.setStatus(GvJobLog.STATUS_CANCELED);
					} else {
						// With no exceptions, a full run reporting at most 2 work is a failure
						// even though nothing threw. For example, managers were found but no
						// quotes were emitted; symbol runs are exempt.
						if (response.getWorkCompleted() <= MIN_WORK_COMPLETED && getSymbols() == null) {
							log.setStatus(GvJobLog.STATUS_FAILURE);
							log.setCompletionDetails(ResourceBundleUtil.getResourceString(this.resourceBundle, "error.lowWorkCompleted"));
						} else {
							log.setStatus(GvJobLog.STATUS_SUCCESS);
						}
					}
				}
				log.setElapsedTime(response.getElapsedTime());
				log.setTotalWork(response.getTotalWork());		
				log.setWorkCompleted(response.getWorkCompleted());
				// The log is saved in its own transaction whatever the outcome of the job.
				ORMUtil.beginTransaction();
				dao.makePersistent(log);
				ORMUtil.commitTransaction();
			}   
		}
	}
	
	/**
	 * Fills the group name into a template. The same text labels this job's logs and keys the
	 * lookup in getPastMaxWorkCompleted.
	 */
	public String getJobDescription() {
		String [] args = {this.getGroupName()};
		return ResourceBundleUtil.getResourceString(SGFundDownloadEngine.resourceBundle, "fund.download.job.desc.sg", args);
	}	
	
	/**
	 * Queries the job log once for the highest work completed under this job description and
	 * reuses the value on later calls.
	 */
	public int getPastMaxWorkCompleted() throws Exception {
		if (max == -1) {
			max = SGFundDownloadEngine.logDAO.findMaxWorkCompleted(this.getJobDescription());
		}
		return max;
	}
	public String getManagerURL() {
		return managerURL;
	}
	public void setManagerURL(String managerURL) {
		this.managerURL = managerURL;
	}
	public String getPriceURL() {
		return priceURL;
	}
	/**
	 * Also derives priceURLPrefix, the text before the last '/', which process prefixes to the
	 * history page; for example "a/b/c" gives "a/b".
	 */
	public void setPriceURL(String priceURL) {
		this.priceURL = priceURL;
		// A value longer than one character needs a '/', since otherwise substring(0, -1) throws;
		// shorter or null values leave the prefix unchanged.
		if (priceURL != null && priceURL.length() > 1) {
			this.priceURLPrefix = priceURL.substring(0, priceURL.lastIndexOf("/"));
		}
	}
}
