/*
 * Scrapes a paged fund listing into a default exchange, fund symbols, quotes and asset-manager
 * categories, and hands each object to the registered data listeners through fireDataAvailable.
 * extractQuote requests "&pageno=N" pages and walks the table cells of each one. For every fund
 * row it also fetches the fund's detail page to get a name and a manager. download2 wraps
 * extractQuote with a database listener and stores a job log whose status comes from the returned
 * DownloadResponse. main runs the same extraction with file adapters writing into a directory,
 * then appends one stats line.
 */
package com.dorvira.fund.it.download;

import com.dorvira.common.dao.JobLogDAO;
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
import com.dorvira.common.model.GvExchange;
import com.dorvira.common.model.GvJobLog;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.model.GvQuoteId;
import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.model.GvSymbolCategory;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.fund.eu.download.EUFundDownloadEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.ProtocolException;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class ITFundDownloadEngine extends EUFundDownloadEngine {
	
	/**
	 * Loaded once when the class loads. Every error text and the per-country "average." marker
	 * read in extractQuote come from this bundle, so a missing bundle makes class initialisation
	 * fail.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);
	
	/**
	 * Charset used to decode listing pages; detail pages are decoded with the same name written as
	 * a literal inside extractQuote.
	 */
	public static String ENCODING_SOURCE = "windows-1252";
	
	public static String COUNTRY_CODE_ITALY = "it";
	
	//==================================================================
	//inner data members 
	//==================================================================
	private String dateFormat = null;
	/**
	 * Passed by download2 to extractQuote, where null makes it throw InvalidParameterException; it
	 * also sets the exchange id and picks the "average." bundle key.
	 */
	private String countryCode = null;
	private String priceURL = null;
	//the minumum work completed to be known as successfull
    private static int MIN_WORK_COMPLETED = 2;
	//==================================================================
	
	/**
	 * Returns the countryCode.
	 * @return String
	 */
	public String getCountryCode2() {
		return this.countryCode;
	}


	/**
	 * Sets the countryCode.
	 * @param countryCode The countryCode to set
	 */
	public void setCountryCode2(String countryCode) {
		this.countryCode = countryCode;
	}


	/**
	 * Sets the priceURL.
	 * @param url The priceURL to set
	 */
	public void setPriceURL2(String url) {
		this.priceURL = url;
	}

	/**
	 * Returns the priceURL.
	 * @return String
	 */
	public String getPriceURL2() {
		return this.priceURL;
	}

	/**
	 * Sets the dateFormat.
	 * @param format The dateFormat to set
	 */
	public void setDateFormat2(String format) {
		this.dateFormat = format;
	}

	/**
	 * Returns the dateFormat.
	 * @return String
	 */
	public String getDateFormat2() {
		return this.dateFormat;
	}

	/**
	 * Registers a DatabaseDataAdapter so that everything fired during extraction reaches the
	 * database, then always follows every page. If extractQuote throws, the finally block still
	 * runs, but databaseResponse is null, so no job log is stored and the exception propagates.
	 */
	public void download2() throws Exception {
		DownloadResponse databaseResponse = null;
		JobLogDAO logDAO = new JobLogDAO();
		GvJobLog jobLog = new GvJobLog();
		try {
			DatabaseDataAdapter databaseAdapter = new DatabaseDataAdapter();
			addDataListener(databaseAdapter);
			jobLog.setLastupdate(new Date());
			jobLog.setJobDescription(getJobDescription());
			jobLog.setStatus(GvJobLog.STATUS_BEGIN);
			
			databaseResponse = extractQuote(getPriceURL(), this.countryCode, this.dateFormat, true);
			PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
					new StringBuffer("Time to extract quotes from ").append(getPriceURL()).append(": ").append(databaseResponse.getElapsedTime()).toString());
			// Reached only when extraction returns normally; an exception skips this close.
			close();
		} finally {
			jobLog.setLastupdate(new Date());
			if (databaseResponse != null) {
				// With recorded exceptions the status is CANCELED if interrupted, FAILURE if no
				// quote was fired, otherwise PARTIAL_SUCCESS. All stack traces are joined into the
				// completion details.
				if (databaseResponse.getExceptions() != null && databaseResponse.getExceptions().size() > 0) {
					if (this.isInterrupted()) {
						jobLog.setStatus(GvJobLog.STATUS_CANCELED);
					}
					else
					if (databaseResponse.getWorkCompleted() == 0) {
						jobLog.setStatus(GvJobLog.STATUS_FAILURE);
					}
					else {
						jobLog.setStatus(GvJobLog.STATUS_PARTIAL_SUCCESS);
					}
					Collection exceptions = databaseResponse.getExceptions();
					Iterator it = exceptions.iterator();
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					while (it.hasNext()) {
						Throwable next = (Throwable) it.next();
						next.printStackTrace(pw);
					}
					pw.flush();
					pw.close();
					jobLog.setCompletionDetails(sw.toString());
					PluginLogManager.getLogger(EUFundDownloadEngine.class).info(sw.toString());
				}
				else
				if (this.isInterrupted()) {
					jobLog.setStatus(GvJobLog.STATUS_CANCELED);
				}
				else
				if (databaseResponse.getWorkCompleted() <= MIN_WORK_COMPLETED && getSymbols() == null) {
					jobLog.setStatus(GvJobLog.STATUS_FAILURE);
					jobLog.setCompletionDetails(ResourceBundleUtil.getResourceString(resourceBundle,"error.lowWorkCompleted"));
				}
				else {
					jobLog.setStatus(GvJobLog.STATUS_SUCCESS);
				}
				jobLog.setElapsedTime(databaseResponse.getElapsedTime());
				// totalWork always equals workCompleted, because extractQuote sets one from the
				// other.
				jobLog.setTotalWork(databaseResponse.getTotalWork());
				jobLog.setWorkCompleted(databaseResponse.getWorkCompleted());
				//try persisting Job Log entry
				ORMUtil.beginTransaction();	
				//making persistent
				logDAO.makePersistent(jobLog);
				ORMUtil.commitTransaction();
			}
		}		
	}

	/**
	 * Description: Extracts quotes from a URL
	 * @param url
	 * @param countryCode
	 * @param dateFormat
	 * @param follow
	 * @return DownloadResponse
	 */
	public DownloadResponse extractQuote(String url, String countryCode, String dateFormat, boolean follow) {
		// dateFormat is not checked here; a null value makes the SimpleDateFormat constructor
		// throw NullPointerException.
		if (url == null || countryCode == null) {
			throw new InvalidParameterException(ResourceBundleUtil.getResourceString(resourceBundle,"error.nullParameter"));
		}
		//prepare data elements
		final GvExchange DEFAULT_EXCHANGE = new GvExchange(new StringBuffer(countryCode).append("fund").toString(), new StringBuffer(countryCode.toUpperCase()).append(" Fund").toString());
		String domain = "";
		if (url.indexOf("http://") > -1) { 
			domain = url.substring(0, url.indexOf("/", 10));
		}
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		DownloadResponse response = new DownloadResponse();
		java.util.List exceptions = new ArrayList();
		int totalWork;
		int workCompleted;
		Date startDate = null;
		Date endDate = null;
		byte[] bytes = null;
		String htmlPage = null;
		Node node = null;
		String[] params = null;
		Parser parser = null;
		String resource = null;
		// pageno is the next page to request. exceptionno counts IO failures across the whole run
		// and is never reset. block becomes true once the average marker cell has been seen.
		// ioexception marks that the current page is being retried.
		int pageno = 0;
		int previouspageno = 0;
		int exceptionno = 0;
		NodeFilter filter;
		NodeList fundSpecification = null;
		boolean block = false;
		boolean loop = true;
		boolean ioexception = false;
		
		startDate = new Date();
		totalWork = 0;
		workCompleted = 0;
		
		PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
				new StringBuffer("...default charset=").append(new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding()).append(" out of ").append(Charset.availableCharsets()).toString());
		// The exchange and both categories are fired before any page, so listeners hold them
		// before symbols, quotes and links refer to them.
		fireDataAvailable(DEFAULT_EXCHANGE);
		fireDataAvailable(GVSchedulerConstant.CATEGORY_IT_FUND);
		fireDataAvailable(GVSchedulerConstant.CATEGORY_IT_ASSET_MANAGER);
		while (loop) {
			try {
				if (this.isInterrupted()) {
					PluginLogManager.getLogger(EUFundDownloadEngine.class).info("..interrupted");
					break;
				}
				//process only the current page unless following the next ones
				if (loop && !follow)
					loop = false;
				//retrieve page content
				resource = new StringBuffer("&pageno=").append(pageno).toString();
				// The page number is appended as "&pageno=N", so the URL must already carry a
				// query string.
				bytes = (byte[]) HTTPClientUtil.retrieveResource(url + resource, HTTPClientUtil.RESPONSE_TYPE_BYTES);
				htmlPage = new String(bytes, ENCODING_SOURCE);
				ioexception = false;
				previouspageno = pageno;
				// A page containing the quoted next number (page 0 containing "'1'") moves pageno
				// forward, and the loop goes on. Otherwise, a page without "error" is treated as
				// the last one: the loop stops, yet this page is still parsed below. If that last
				// page is page 0, it is also recorded as missed.
				if (htmlPage.indexOf(new StringBuffer("'").append(pageno+1).append("'").toString()) > -1) {
					pageno++;
				}
				else
				if (htmlPage.indexOf("error") <= -1) {
					PluginLogManager.getLogger(ITFundDownloadEngine.class).warn(new StringBuffer("Stop at ").append(pageno).toString());
					if (pageno == 0) {
						params = new String[] {pageno+""};
						Exception e = new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missedPage", params));
						exceptions.add(e);
					}
					loop = false;
				}
				else
				if (previouspageno == pageno) {
					params = new String[] {""+pageno};
					Exception e = new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missedPage", params));
					PluginLogManager.getLogger(ITFundDownloadEngine.class).warn(e.getMessage(), e);
					exceptions.add(e);
					pageno++;
					continue;
				}
			} catch (ProtocolException pr) {
				PluginLogManager.getLogger(ITFundDownloadEngine.class).debug(pr.toString(), pr);
				params = new String[] {url + resource};
				Exception newex = new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.processingURL", params), pr);
				exceptions.add(newex);
				loop = false;
				continue;
			} catch (IOException io) {
				// Once exceptionno exceeds MAX_DOWNLOAD_FAILURE, the run stops. The continue below
				// then leaves the loop, because loop is false.
				if (exceptionno > MAX_DOWNLOAD_FAILURE) {
					params = new String[] {Integer.toString(exceptionno)};
					Exception e = new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.excessiveIOException", params), io);
					exceptions.add(e);
					loop = false;
				}
				else {
					exceptionno += 1;
					// The first failure on a page sets ioexception, waits one second and retries
					// the same pageno. A second consecutive failure records the page as missed and
					// moves on. For example, two failures on page 3 skip it and add 2 to
					// exceptionno.
					if (ioexception) {
						params = new String[] {pageno+""};
						Exception e = new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missedPage", params), io);
						PluginLogManager.getLogger(ITFundDownloadEngine.class).warn(e.toString(), e);
						exceptions.add(e);
						pageno++;
						ioexception = false;
						continue;
					}
					else {
						ioexception = true;
					}
					PluginLogManager.getLogger(ITFundDownloadEngine.class).info(new StringBuffer("Trying to get this page again: ").append(pageno).toString());
					try {
						Thread.sleep(1000);
					}
					catch (Throwable tt) {}
				}
				continue;
			} catch (Throwable t) {
				params = new String[] {url + resource};
				Exception newex = new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.processingURL", params), t);
				exceptions.add(newex);
				loop = false;
				continue;
			}
			// filter out all the columns from the result
			NodeList tableColumns = null;
			parser = null;
			if (htmlPage != null) {
				parser = new Parser(new Lexer(htmlPage));
				filter = new NodeClassFilter(TableColumn.class);
				try {
					tableColumns = parser.extractAllNodesThatMatch(filter);
				}
				catch (ParserException pe) {
					// A parse failure is recorded, but the loop still goes on to the next page;
					// tableColumns stays null, so only a "No data" warning follows.
					params = new String[] {url + resource};
					Exception e = new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.processingURL", params), pe);
					exceptions.add(e);
				}
			}
		
			if (tableColumns != null && tableColumns.size() > 0) {
				node = null;
				//first nodes are for the list header
				block = false;
				//list all the columns
				for ( int i = 1; i < tableColumns.size(); i += 1) {
					node = tableColumns.elementAt(i);
					if (node.getChildren() != null) {
						if (node.getChildren().size() == 1) {
							String tmpText = node.getChildren().toString();
							// Looked up again for every one-child cell; the key is "average." plus
							// the country code, for example "average.it".
							final String constant = ResourceBundleUtil.getResourceString(resourceBundle,"average."+countryCode);
							if (tmpText.indexOf(constant) > -1) {
								block = true;
								//advance by 4 columns
								i += 4;
							}
							else {
								PluginLogManager.getLogger(ITFundDownloadEngine.class).debug(
										new StringBuffer("Missed node ").append(node).append(", size=").append(node.getChildren().size()).toString());
							}
						}
						else
						if (block && node.getChildren().size() == 2) {
							Node child = node.getChildren().elementAt(1);
							TagNode link = null;
							GvSymbol fund = null;
							GvQuote quote = null;
							GvQuoteId quoteId = null;		
							if ( child instanceof TagNode ) {
								link = (TagNode) child;
								if (link.getAttribute("HREF") != null) {
									try { 
										fund = new GvSymbol();
										fund.setId(TempIdGenerator.generate());
										String href = link.getAttribute("HREF");
										// The symbol is the text after "cid=" up to the next
										// "&amp;" or the end of the href. For example,
										// "...cid=AB12&amp;x=1" gives "AB12". Without "cid=", the
										// temporary id is used as the symbol.
										int index = href.indexOf("cid=");
										if (index > -1) {
											int sc = href.indexOf("&amp;", index);
											if (sc < 0) {
												sc = href.length();
											}
											fund.setSymbol(href.substring(index + 4, sc));
										}
										else {
											fund.setSymbol(fund.getId().toString());
										}
										//create quote data structure
										quoteId = new GvQuoteId();
										try {
											// The row date is parsed with dateFormat, and its year
											// is then replaced by computeDate. A missing cell or
											// an unparsable value lands in the catch below and
											// skips the whole row.
											quoteId.setDate(computeDate(formatter.parse(tableColumns.elementAt(i + 18).getChildren().elementAt(0).getText())));
											if (this.isInterrupted()) {
												// Breaking here still runs the outer finally, so i
												// advances before the for loop exits.
												break;
											}
											//fetching fund details
											bytes = (byte[]) HTTPClientUtil.retrieveResource(domain + href.substring(href.indexOf("/")), HTTPClientUtil.RESPONSE_TYPE_BYTES);
											fundSpecification = null;
											if (bytes != null) {
												String details = new String(bytes, "windows-1252");
												PluginLogManager.getLogger(EUFundDownloadEngine.class).debug(new StringBuffer("..details = ").append(details).toString());
												// parse fund details for more information
												Parser fundDetails = new Parser(new Lexer(details));
												filter = new NodeClassFilter(TableColumn.class);
												fundSpecification = fundDetails.extractAllNodesThatMatch(filter);
											}
											// find the fund name in the details list
											String fundName = null;
											fundName = findFundName(fundSpecification);
											
											// Falls back to the link's visible text when the
											// detail page yields no name.
											if (fundName != null && fundName.length() > 0) {
												fund.setDescription(EUFundDownloadEngine.convert(fundName));
											}
											else {
												fund.setDescription(EUFundDownloadEngine.convert(link.toPlainTextString()));
											}
											fund.setGvExchange(DEFAULT_EXCHANGE);
											// The symbol is fired before its quote, so quote
											// listeners already know it.
											fireDataAvailable(fund);
										}
										catch (Throwable t) {
											params = new String[] {fund.getDescription()};
											Exception e = new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missedFund", params), t);
											exceptions.add(e);
											continue;
										}
										quoteId.setGvSymbol(fund);
										quote = new GvQuote();
										quote.setId(quoteId);
										try {
											// Parsed with Double.valueOf, so the price must use a
											// dot decimal without grouping. A value like "12,34"
											// throws and drops the quote, although the symbol has
											// already been fired.
											double cloze = Double.valueOf(tableColumns.elementAt(i + 2).getChildren().elementAt(0).getText()).doubleValue();
											quote.setCloze(Double.valueOf(cloze));
										}
										catch (Throwable t) {
											params = new String[] {fund.getDescription()};
											Exception e = new Exception(ResourceBundleUtil.getResourceString(resourceBundle,"error.missedFund", params), t);
											exceptions.add(e);
											continue;
										}
										quote.setLastupdate(new Date());
										//check interruption
										if (this.isInterrupted()) {
											break;
										}
										fireDataAvailable(quote);
										
										//increase work completed
										workCompleted += 1;
										//=========================================================================
										//BEGIN FUND MANAGER
										//=========================================================================
										GvCategory assetManager = null;
										try {
											// A failed or empty manager lookup is only logged; it
											// adds no exception and does not change workCompleted.
											assetManager = findAssetManager(fundSpecification, GVSchedulerConstant.CATEGORY_IT_ASSET_MANAGER, countryCode);
											//if an AM has been found for this quote
											if (assetManager != null) {
												// The manager category is fired again for every fund
												// that has one, each time with a new symbol-category
												// link under a temporary id.
												fireDataAvailable(assetManager);
												GvSymbolCategory symbolCategory = new GvSymbolCategory();
												symbolCategory.setId(TempIdGenerator.generate());
												symbolCategory.setGvCategory(assetManager);
												symbolCategory.setGvSymbol(fund);
												fireDataAvailable(symbolCategory);
											}
											else {
												PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
													new StringBuffer("..cannot find manager for ").append(fund.getSymbol()).toString());
											}
										}
										catch (Throwable t) {
											PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
												new StringBuffer("..cannot find manager for ").append(fund.getSymbol()).toString(), t);
										}
										//=========================================================================
										//END FUND MANAGER
										//=========================================================================
									} 
									finally {
										//advance by 19 columns and set null each data structure
										fund = null;
										quoteId = null;
										quote = null;
										// Runs on every exit from the row, including continue and
										// break. With the loop increment, the next cell read is 20
										// past the link cell.
										i += 19;
									}
									// Skips the "Missed node" log below, which is meant for cells
									// that are not fund links.
									continue;
								}
							}
							// Reached when the second child is not a tag, or is a tag without
							// HREF.
							PluginLogManager.getLogger(ITFundDownloadEngine.class).debug(new StringBuffer("Missed node ").append(child).append(", class=").append(child.getClass().getName()).toString());
						}
						else {
							PluginLogManager.getLogger(ITFundDownloadEngine.class).debug(new StringBuffer("Missed node ").append(node).append(", size=").append(node.getChildren().size()).toString());
						}
					}
				}
				// check if we found data
				if (!block) {
					// The marker never appeared, so no row on this page was read.
					PluginLogManager.getLogger(ITFundDownloadEngine.class).warn(new StringBuffer("No data for page ").append(pageno).toString());
				}
			} 
			else {
				PluginLogManager.getLogger(ITFundDownloadEngine.class).warn(new StringBuffer("No data for page ").append(pageno).toString());
			}
			parser = null;
		}
		// totalWork is not counted separately, so the response cannot show rows that were seen but
		// failed.
		totalWork = workCompleted;
		endDate = new Date();
		response.setElapsedTime(endDate.getTime() - startDate.getTime());
		response.setExceptions(exceptions);
		response.setTotalWork(totalWork);
		response.setWorkCompleted(workCompleted);
		return response;
	}

	/**
	 * Description: sets the current year on the given date
	 * @param oldDate
	 * @return Date
	 */
	private Date computeDate(Date oldDate) throws Exception {
		// Keeps the parsed day and month but sets the year from the clock. A December value read
		// in January gets last year; every other case gets the current year.
		if (oldDate == null) {
			return oldDate;
		}
		// year to be set in the new date
		GregorianCalendar oldCal = new GregorianCalendar();
		oldCal.setTime(oldDate);
		GregorianCalendar today = new GregorianCalendar();
		// December data read in January belongs to last year
		if (oldCal.get(Calendar.MONTH) == Calendar.DECEMBER && today.get(Calendar.MONTH) == Calendar.JANUARY) {
			oldCal.set(Calendar.YEAR, today.get(Calendar.YEAR) - 1);
		}
		else {
			oldCal.set(Calendar.YEAR, today.get(Calendar.YEAR));
		}
		return oldCal.getTime();
	}
	
	/**
	 * Description: 
	 * @param args
	 */
	public static void main(String[] args) {
		//print system usage
		if (args.length < 4) {
			// Arguments are URL, download directory, country code and date format; fewer than four
			// only prints this usage.
			System.out.println(new StringBuffer("Usage: java ").append(ITFundDownloadEngine.class.getName()).append(
				" <URL>  <DOWNLOAD DIRECTORY>  <COUNTRY CODE>  <DATE FORMAT>").toString());
			return;
		}
		// One stats file per country code, inside the download directory; each run appends to it.
		String statFileName = new StringBuffer("stat-").append(args[2]).append(".log").toString();
		DownloadResponse response = null;
		PluginLogManager.startServer();
		try {
			// One exporter and one adapter per entity type. The quote and symbol-category adapters
			// are also given the symbol (and category) file names so that they can refer to those
			// entries.
			ExchangeExporter exchangeExporter = new ExchangeExporter();
			FileDataAdapter exchangeAdapter = new FileDataAdapter(exchangeExporter.constructFilename(args[1]), exchangeExporter);
			SymbolExporter symbolExporter = new SymbolExporter();
			SymbolFileDataAdapter symbolAdapter = new SymbolFileDataAdapter(symbolExporter.constructFilename(args[1]), symbolExporter);
			QuoteExporter quoteExporter = new QuoteExporter();
			QuoteFileDataAdapter quoteAdapter = new QuoteFileDataAdapter(quoteExporter.constructFilename(args[1]), symbolExporter.constructFilename(args[1]), quoteExporter);
			CategoryExporter categoryExporter = new CategoryExporter();
			CategoryFileDataAdapter categoryAdapter = new CategoryFileDataAdapter(categoryExporter.constructFilename(args[1]), categoryExporter);
			SymbolCategoryExporter symbolCategoryExporter = new SymbolCategoryExporter();
			SymbolCategoryFileDataAdapter symbolCategoryAdapter = new SymbolCategoryFileDataAdapter(symbolCategoryExporter.constructFilename(args[1]), symbolExporter.constructFilename(args[1]), categoryExporter.constructFilename(args[1]), symbolCategoryExporter);
			
			ITFundDownloadEngine engine = new ITFundDownloadEngine();
			engine.addDataListener(exchangeAdapter);
			engine.addDataListener(quoteAdapter);
			engine.addDataListener(symbolAdapter);
			engine.addDataListener(categoryAdapter);
			engine.addDataListener(symbolCategoryAdapter);
			Date t1 = null;
			Date t2 = null;
			t1 = new Date();
			// Follows every page, as download2 does, but without a job log or a database listener.
			response = engine.extractQuote(args[0], args[2], args[3], true);
			t2 = new Date();
			PluginLogManager.getLogger(ITFundDownloadEngine.class).info(
					new StringBuffer("Time to extract quotes from ").append(args[0]).append(": ").append(t2.getTime() - t1.getTime()).toString());
			File statFile = new File(new StringBuffer(args[1]).append(File.separator).append(statFileName).toString());
			// Opened in append mode, so earlier runs' lines are kept.
			FileWriter writer = new FileWriter(statFile, true);
			writer.write(new StringBuffer().append(new Date()).append(" ").append(args[0]).append(response.toString()).toString());
			writer.flush();
			writer.close();
			engine.close();
			//print exceptions if any
			if (response != null && response.getExceptions() != null) {
				Collection exceptions = response.getExceptions();
				Iterator it = exceptions.iterator();
				while (it.hasNext()) {
					Throwable next = (Throwable) it.next();
					PluginLogManager.getLogger(ITFundDownloadEngine.class).info(next.getMessage(), next);
				}
			}
		} catch (Throwable t) {
			PluginLogManager.getLogger(ITFundDownloadEngine.class).error(t.getMessage(), t);
		}
	}

	/**
	 * Returns the description attached to this type of job
	 * 
	 * @return String
	 */
	public String getJobDescription2() {
		// Uses the inherited getCountryCode(), upper-cased, so a null country code throws
		// NullPointerException here.
		String[] params = new String[] {getCountryCode().toUpperCase()};
		return ResourceBundleUtil.getResourceString(resourceBundle,"fund.download.job.desc.eu", params);	
	}
	/**
	 * Description: get the maximum number of dowloads completed successfully
	 * in the past
	 * 
	 * @throws Exception
	 * @return int 
	 */
	public int getPastMaxWorkCompleted() throws Exception {
		return 0;
	}
}
