/*
 * Downloads European fund prices from web pages and publishes them to the data listeners
 * registered on the engine, as exchange, symbol, quote, category and symbol-category objects.
 * download() picks one of two paths. When symbols are set, extractQuote(country, detailsURL,
 * symbols) fetches one detail page per symbol through process(). Otherwise extractQuote(res,
 * country, codeFormat, doPageTurning) walks a paged listing and fetches a detail page for each
 * fund link it finds. Both paths find values by collecting every table cell and reading at fixed
 * offsets from label cells, and can then look up an ISIN and publish history through
 * getHistoricalPrices. download() turns the returned DownloadResponse into a persisted GvJobLog,
 * and the paged crawl rewrites a preference that decides whether the next crawl fetches history.
 */
package com.dorvira.fund.eu.download;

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
import com.dorvira.common.loader.AbstractLoader;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvExchange;
import com.dorvira.common.model.GvJobLog;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.model.GvQuoteId;
import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.model.GvSymbolCategory;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.pref.PreferenceUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;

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
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.ProtocolException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class EUFundDownloadEngine extends AbstractDownloadEngine 
{
	/**
	 * Preference key that is read at the start of each paged crawl and rewritten at its end. It is
	 * set to true when that crawl recorded errors without being interrupted, and to false
	 * otherwise, so history is fetched on the run after a crawl that had errors.
	 */
	public static String DOWNLOAD_HISTORICAL_PRICES_PROP_NAME =
		"download.historical.prices";
	
	/**
	 * Data field to hold country code for FR
	 */
	public static String COUNTRY_CODE_FRANCE = "fr";
	/**
	 * Data field to hold country code for DE
	 */
	public static String COUNTRY_CODE_GERMANY = "de";
	/**
	 * Data field to hold country code for FI
	 */
	public static String COUNTRY_CODE_FINLAND= "fi";
	/**
	 * Data field to hold country code for SE
	 */
	public static String COUNTRY_CODE_SWEDEN = "se";
	/**
	 * Data field to hold country code for NO
	 */
	public static String COUNTRY_CODE_NORWAY = "no";
	/**
	 * Data field to hold country code for NL
	 */
	public static String COUNTRY_CODE_NETHERLANDS = "nl";
	/**
	 * Data field to hold country code for BE
	 */
	public static String COUNTRY_CODE_BELGIUM = "be";
	
	/**
	 * Data field to hold country code for DK
	 */
	public static String COUNTRY_CODE_DENMARK = "dk";
	
	/**
	 * Data field to hold country code for ES
	 */
	public static String COUNTRY_CODE_SPAIN = "es";
	
	/**
	 * Encoding of source pages
	 */
	public static String ENCODING_SOURCE = "ISO-8859-1";
	
	/**
	 * date format for historical prices
	 */
	public static SimpleDateFormat historyDateFormat =
		new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * minimum work completed before failing a job
	 */
	private static int MIN_WORK_COMPLETED = 2;
	
	/**
	 * resource bundle
	 */
	private static ResourceBundle resourceBundle =
		ResourceBundle.getBundle(GVSchedulerConstant.ID);
	
	/**
	 * date format
	 */
	private String dateFormat = null;
	
	/**
	 * country code
	 */
	private String countryCode = null;
	
	/**
	 * URL from which prices are found
	 */
	private String priceURL = null;
	
	/**
	 * detail URL for one fund
	 */
	private String detailsURL = null;
	
	/**
	 * if true, detail pages are decoded with ENCODING_SOURCE.
	 * otherwise, the charset from the system default will be used
	 */
	private boolean useCharsetForDetails = true;
	
	/**
	 * if true, download historical prices, otherwise, does not download them.
	 */
	private boolean downloadHistoricalPrices = false;
    /**
     * Flipped on every findISIN(String) call, so successive calls alternate between url1 and url2.
     */
    private boolean switchURL = false;
	
	
	public boolean isDownloadHistoricalPrices()
    {
    	return downloadHistoricalPrices;
    }
	
	public void setDownloadHistoricalPrices(boolean download)
	{
		downloadHistoricalPrices = download;
	}
	
	public void setUseCharsetForDetails(boolean use)
	{
		useCharsetForDetails = use;
	}
	
    public String getCountryCode() 
    {
        return countryCode;
    }
   
    public void setCountryCode(String countryCode) 
    {
        this.countryCode = countryCode;
    }
   
    public void setPriceURL(String url) 
    {
        priceURL = url;
    }
   
    public String getPriceURL() 
    {
        return priceURL;
    }
   
    public void setDateFormat(String format)
    {
    	dateFormat = format;
    }
   
    public String getDateFormat()
    {
    	return dateFormat;
    }

    /**
     * Runs one job. It chooses the selective or paged path, then in the finally block classifies
     * the outcome and saves a GvJobLog. If extraction throws before a response exists, no log row
     * is written, close() is skipped and the exception propagates to the caller.
     */
    public void download() throws Exception
    {
    	DownloadResponse response = null;
    	JobLogDAO dao = new JobLogDAO();
    	Collection exceptions = null;
    	Iterator errIter = null;
    	Throwable curError = null;
    	PrintWriter writer = null;
    	StringWriter strWriter = null;
    	// This local shadows the field of the same name. It holds the preference as it stood
    	// before this run, because the paged crawl rewrites the preference when it finishes.
    	boolean downloadHistoricalPrices = false;
    	GvJobLog log = new GvJobLog();
    	boolean selectiveDownload = false;
    	
        try 
        {
			IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();
			downloadHistoricalPrices =
				store.getBoolean(DOWNLOAD_HISTORICAL_PRICES_PROP_NAME);
            DatabaseDataAdapter databaseAdapter = new DatabaseDataAdapter();
            
            // The database adapter is registered before extraction, so every object published by
            // either path reaches it.
            addDataListener(databaseAdapter);
        	
        	log.setLastupdate(new Date());
			log.setJobDescription(getJobDescription());
        	log.setStatus(GvJobLog.STATUS_BEGIN);
        	
            // A non-null symbol array selects the per-symbol path. That path tries history for
            // every symbol whose ISIN it finds, which is why the historical-prices message is
            // added for it below.
            if (getSymbols() != null)
            {
            	selectiveDownload = true;
            	response = extractQuote(this.getCountryCode(), this.getDetailsURL(), getSymbols());
            }
            else
            {
            	// Page turning is always on here, so the crawl follows every listing page that
            	// advertises a next page.
            	response = extractQuote(getPriceURL(), this.countryCode, this.dateFormat, true);
            }
            PluginLogManager.getLogger(EUFundDownloadEngine.class).info(			new StringBuffer("Time to extract quotes from ").append(this
				.getPriceURL()).append(": ").append(response.
				getElapsedTime()).toString());
          
            // Reached only when extraction returned normally.
            this.close();
        }
        finally
        {
        	// The finally block runs even when extraction threw, but only a non-null response
        	// leads to a saved log row.
        	log.setLastupdate(new Date());
        	
            if (response != null)
            {
            	// The response recorded no exceptions, so the status depends only on interruption
            	// and on how much work finished.
            	if ((response.getExceptions() == null) ||
            		(response.getExceptions().size() <= 0))
            	{
            		
            		if (selectiveDownload || downloadHistoricalPrices)
            		{
            			log.setCompletionDetails(ResourceBundleUtil.getResourceString(
            				resourceBundle, "message.getHistoricalPrices"));
            		}
            		if (this.isInterrupted())
            		{
            			log.setStatus(GvJobLog.STATUS_CANCELED);
            		}
            		else if ((response.getWorkCompleted() <= this.MIN_WORK_COMPLETED) &&
                    	(this.getSymbols() == null)) 
            		{
            			// With MIN_WORK_COMPLETED at 2, a paged crawl that published zero, one or
            			// two quotes without errors is still logged as a failure. The selective
            			// path, where getSymbols() is non-null, is exempt from this threshold.
            			log.setStatus(GvJobLog.STATUS_FAILURE);
            			// The low-work message is appended after any historical-prices message
            			// that was already set.
            			log.setCompletionDetails(new StringBuffer(String.valueOf(log.getCompletionDetails())).append(
                    		ResourceBundleUtil.getResourceString(resourceBundle, 
                    		"error.lowWorkCompleted")).toString());
            		}
            		else
            		{
                		log.setStatus(GvJobLog.STATUS_SUCCESS);
            		}
            	}
            	else
            	{
            		// With exceptions present, interruption takes precedence. Zero completed work
            		// is then a failure and anything more is partial success; for example, 40
            		// published quotes with 3 missed funds gives partial success.
            		if (this.isInterrupted())
            		{
            			log.setStatus(GvJobLog.STATUS_CANCELED);
            		}
            		else if (response.getWorkCompleted() == 0)
            		{
            			log.setStatus(GvJobLog.STATUS_FAILURE);
            		}
            		else
            		{
                		log.setStatus(GvJobLog.STATUS_PARTIAL_SUCCESS);
            		}
            		
                	// Every collected stack trace is printed into one string, which becomes the
                	// completion details and is also logged.
                	exceptions = response.getExceptions();
                	errIter = exceptions.iterator();
                	strWriter = new StringWriter();
                	writer = new PrintWriter(strWriter);
                	
                	while (errIter.hasNext())
                	{
                		curError = (Throwable)errIter.next();
                		
                		curError.printStackTrace(writer);
                	}
                	writer.flush();
                	writer.close();
                	
                	if (selectiveDownload || downloadHistoricalPrices)
                	{
                		log.setCompletionDetails(new StringBuffer(String.valueOf(ResourceBundleUtil.getResourceString(resourceBundle, 
                			"message.getHistoricalPrices"))).append(strWriter.toString()).toString());
                	}
                	else
                	{
                		log.setCompletionDetails(strWriter.toString());
                	}
                
                	PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
                		strWriter.toString());
            	}
            	
            	
            	// Timing and counts are copied from the response whatever the status; both extract
            	// methods set totalWork equal to workCompleted.
            	log.setElapsedTime(response.getElapsedTime());
            	log.setTotalWork(response.getTotalWork());
            	log.setWorkCompleted(response.getWorkCompleted());
            	
                // The log row is saved in its own transaction after extraction has finished.
                ORMUtil.beginTransaction();
                
                dao.makePersistent(log);
                
                ORMUtil.commitTransaction();
            }
        }
    	
    	
    }
    
    
    /**
     * Replaces the first escape of the form "[0x", hex digits, "]" with the character of that
     * code; for example "Fund [0x41]" becomes "Fund A" because hex 41 is 65. Null and strings of
     * six characters or fewer are returned unchanged. Hex text that does not parse throws
     * NumberFormatException to the caller.
     */
    public static String convert(String original)
    {
    	String modified = original;
    	int offset = -1;
    	int offset2 = -1;
    	String code = null;
    	
    	if ((original != null) && (original.length() > 6))
    	{
    		offset = original.indexOf("[0x");
    		
    		if (offset > -1)
    		{
    			offset2 = original.indexOf("]", offset);
    			
    			if ((offset2 > -1) && ((offset - offset2) <= 2))
    			{
    				// Takes the hex digits between "[0x" and the closing bracket. Only the first
    				// occurrence is replaced; later escapes stay as text.
    				code = original.substring(offset + 3, offset2);
    				modified = new StringBuffer(original.substring(0, offset)).append(
    					(char)Integer.parseInt(code, 16)).append(
    						original.substring(offset2 + 1)).toString();
    			}
    		}
    		
    		// Logged at debug level whenever the length check passes, whether or not anything
    		// changed.
    		PluginLogManager.getLogger(EUFundDownloadEngine.class).debug(
    			new StringBuffer(".. original = ").append(original).append(
    				" modified").append(modified).toString());
    	}
    	return modified;
    }
    
    
    /**
     * Fetches the history page for an ISIN and publishes one GvQuote per row, with the row's date
     * and closing price. It returns true once any data row is reached, even if that row failed to
     * parse. A null ISIN returns false without any request. Three requests run in a fixed order: a
     * login post, a menu post whose redirect decides whether history exists, and then a fetch of
     * the history page.
     */
    public boolean getHistoricalPrices(String ISIN, GvSymbol symbol) throws
    	Throwable
    {
    	boolean retrieved = false;
    	byte[] content = null;
    	String response = null;
    	//login before requesting historical prices
    	String loginURL = "http://www.europerformance.fr/europerformance3/opcvmMgmt/Login.po";
    	String isinToInternalURL = "http://www.europerformance.fr/europerformance3/opcvmMgmt/Menu.po";
    	String historyURL = "http://www.europerformance.fr/europerformance3/opcvmMgmt/Historique.po";
    	NameValuePair[] pairs = null;
    	PostMethod pm = null;
    	boolean hasHistoricalPrices = false;
    	Parser parser = null;
    	NodeFilter columnFilter = null;
    	NodeList columnList = null;
    	Node column = null;
    	Node nextColumn = null;
    	String plainText = null;
    	Header header = null;
    	String location = null;
    	GvQuote quote = null;
    	GvQuoteId id = null;
    	
    	if (ISIN == null)
    	{
    		return retrieved;
    	}
    	
    	pairs = new NameValuePair[1];
    	
    	pairs[0] = new NameValuePair("code_interne", ISIN);
    	
    	// The login response body is not used; the next assignment replaces it.
    	content = (byte[])HTTPClientUtil.retrieveResourceByPost(loginURL, pairs, 
    		HTTPClientUtil.RESPONSE_TYPE_BYTES);
    	
    	pairs = new NameValuePair[4];
    	
    	pairs[0] = new NameValuePair("code_interne", ISIN);
    	pairs[1] = new NameValuePair("event", "Synthese1");
    	pairs[2] = new NameValuePair("origine", loginURL);
    	// The menu post carries the ISIN together with fixed event, origin and population values.
    	pairs[3] = new NameValuePair("populationselected", "1700");
    	
    	content = (byte[])HTTPClientUtil.retrieveResourceByPost(isinToInternalURL, pairs, 
    		HTTPClientUtil.RESPONSE_TYPE_BYTES);
    	
    	// The menu body is decoded with the platform default charset and is not read further.
    	response = new String(content);
    	
    	// The redirect target is read from the post method that HTTPClientUtil hands back. When
    	// none is available the check is skipped and the history page is fetched anyway.
    	pm = HTTPClientUtil.getPostMethod();
    	
    	if (pm != null)
    	{
    		header = pm.getResponseHeader("location");
    		
    		hasHistoricalPrices = false;
    		
    		if (header != null)
    		{
    			location = header.getValue();
    			
    			// A missing location header, or one that points back to the menu URL, means no
    			// history, and the method returns false.
    			if ((location != null) &&
    				(!location.equals(isinToInternalURL)))
    			{
    				hasHistoricalPrices = true;
    			}
    		}
    		
    		if (!hasHistoricalPrices)
    		{
    			PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
    				new StringBuffer(".. no historical prices for ").append(ISIN).
    				toString());
    			
    			return retrieved;
    		}
    	}
    	
    	// The history page is fetched with a plain GET and decoded with the default charset.
    	content = (byte[])HTTPClientUtil.retrieveResource(historyURL,
    		HTTPClientUtil.RESPONSE_TYPE_BYTES);
    	
    	response = new String(content);
    	
    	parser = new Parser(new Lexer(response));
    	columnFilter = new NodeClassFilter(TableColumn.class);
    	columnList = parser.extractAllNodesThatMatch(columnFilter);
    	
    	if (columnList != null)
    	{
    		int cols = columnList.size();
    		boolean isHistPrice = false;
    		
    		for (int i = 0; i < cols; i++)
    		{
    			column = columnList.elementAt(i);
    			
    			plainText = column.toPlainTextString().trim();
    			
    			// Cells after the header cell starting "VAR EN %" are data. A cell starting "PAGE
    			// " ends the table, so pagination text is never read as a row.
    			if ((plainText != null) &&
    				(plainText.toUpperCase().startsWith("VAR EN %")))
    			{
    				isHistPrice = true;
    			}
    			else if ((plainText != null) &&
    				(plainText.toUpperCase().startsWith("PAGE ")))
    			{
    				isHistPrice = false;
    				break;
    			}
    			else if (isHistPrice)
    			{
    				// Set before parsing, so a row that fails below still counts as retrieved.
    				retrieved = true;
    				
    				try
    				{
    					//current column is the date, next one the price
    					nextColumn = columnList.elementAt(i + 1);
    					
    					// Each row is also printed to standard output as date/price with spaces
    					// removed from the price.
    					System.out.println(new StringBuffer(String.valueOf(plainText))
    						.append("/").append(nextColumn.toPlainTextString().replaceAll(
    							" ", "")).toString());
    					
    					// With a null symbol, rows are only printed and nothing is published.
    					if (symbol != null)
    					{
    						id = new GvQuoteId();
    						
    						// Dates are parsed with the shared dd/MM/yyyy format; a cell in
    						// another form throws and the row is skipped.
    						id.setDate(historyDateFormat.parse(plainText));
    						
    						id.setGvSymbol(symbol);
    						quote = new GvQuote();
    						
    						quote.setId(id);
    						// Spaces are stripped so that a grouped number such as "1 234" reaches
    						// AbstractLoader.parseDouble as one token.
    						quote.setCloze(AbstractLoader.parseDouble(
    							nextColumn.toPlainTextString().replaceAll(" ", "")));
    						quote.setLastupdate(new Date());
    						fireDataAvailable(quote);
    					}
    				}
    				catch (Throwable t)
    				{
    					// A failing row is logged and skipped without ending the scan. This
    					// includes a bad date, a bad price or a missing next cell.
    					PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
    						ISIN, t);
    				}
    				
    				// With the loop's own increment this advances five cells, so each history row
    				// is taken to span five cells that start with its date.
    				i = i+4;
    			}
    		}
    	}
    	if (!retrieved)
    	{
    		PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
    			new StringBuffer(".. no historical prices for ").append(ISIN).
    			toString());
    	}
    	return retrieved;
    }
    
    /**
     * Fetches the overview page for a fund id and returns the ISIN found in its table cells. A
     * null id returns null without a request. Each call flips switchURL, and HTTP or parse
     * failures are thrown to the caller.
     */
    public String findISIN(String cid) throws Throwable
    {
    	if (cid == null)
    	{
    		return null;
    	}
    	
    	final String url1 = "http://www.morningstar.de/funds/overview.asp?cid=";
    	final String url2 = "http://www.morningstar.de/funds/overview.asp?cid=";
    	String url = null;
    	byte[] content = null;
    	String response = null;
    	Parser parser = null;
    	NodeFilter columnFilter = null;
    	NodeList columnList = null;
    	
    	
    	if (switchURL)
    	{
    		url = url2;
    		switchURL = false;
    	}
    	else
    	{
    		url = url1;
    		switchURL = true;
    	}
    	
    	content = (byte[])HTTPClientUtil.retrieveResource(
			new StringBuffer(url).append(cid).toString(),
			HTTPClientUtil.RESPONSE_TYPE_BYTES);
			
		// The overview page is decoded with the platform default charset.
		response = new String(content);
		
		parser = new Parser(new Lexer(response));
		columnFilter = new NodeClassFilter(TableColumn.class);
		columnList = parser.extractAllNodesThatMatch(columnFilter);
		
		return findISIN(columnList);
    }
    
	/**
	 * Returns the trimmed text of the cell that follows the first cell whose upper-cased text is
	 * exactly "ISIN". A null list, no such label, or an empty value cell all give null.
	 */
	public static String findISIN(NodeList nodeList) throws Throwable
	{
		String ISIN = null;
		if (nodeList == null)
		{
			return ISIN;
		}
		
		Node node = null;
		String plainText = null;
		
		if (nodeList != null)
		{
			int rows = nodeList.size();
			
			for (int i = 0; i < rows; i++)
			{
				node = nodeList.elementAt(i);
				
				plainText = node.toPlainTextString().trim();
				
				if ((plainText != null) &&
					(plainText.toUpperCase().equals("ISIN")))
				{
					ISIN = nodeList.elementAt(i + 1).toPlainTextString().trim();
					break;
				}
				
			}
		}
		
		// A label followed by an empty cell yields null rather than an empty string, so callers
		// only test for null.
		if ((ISIN != null) && (ISIN.length() <= 0))
		{
			ISIN = null;
		}
		
		return ISIN;
	}
    
    /**
     * it's intended that this method handle only successful cases. For error
     * handling, it should be left to the caller to do so.
     */
    public GvSymbol process(String country, String symbolName, String
    	detailsURL, GvExchange exchange, GvCategory parent, SimpleDateFormat
    	dateFormat) throws
    	Throwable
    	{
    		
    		byte[] content = null;
    		String validSymbol = symbolName;
    		String response = null;
    		Parser parser = null;
    		NodeFilter columnFilter = null;
    		NodeList columnList = null;
    		Node column = null;
    		String plainText = null;
    		String nextText = null;
    		String desc = null;
    		Date date = null;
    		Double nav = null;
    		Double preNav = null;
    		GvCategory manager = null;
    		GvSymbol symbol = null;
    		int cursor = 0;
    		
    		// All three inputs must be non-null. Otherwise no request is made and null is
    		// returned.
    		if ((symbolName != null) && (detailsURL != null) &&
    			(country != null))
    		{
    			// The symbol is appended unchanged to the details URL, so the URL must end where a
    			// fund id is expected.
    			content = (byte[])HTTPClientUtil.retrieveResource(
    				new StringBuffer(detailsURL).append(validSymbol).toString(),
    					HTTPClientUtil.RESPONSE_TYPE_BYTES);
    			
    			response = new String(content);
    			
    			parser = new Parser(new Lexer(response));
    			columnFilter = new NodeClassFilter(TableColumn.class);
    			columnList = parser.extractAllNodesThatMatch(columnFilter);
    			
    			if (columnList != null)
    			{
    				int cols = columnList.size();
    				GvQuoteId id = null;
    				GvQuote quote = null;
    				
    				for (int i = 0; i < cols; i++)
    				{
    					column = columnList.elementAt(i);
    					
    					plainText = column.toPlainTextString().trim();
    					
    					if ((plainText != null))
    					{
    						// The fund name sits two cells after a single-child cell containing
    						// "QUICKTAKE&#153;". Both of those cells are then skipped.
    						if ((column.getChildren() != null) &&
    							(column.getChildren().size() <= 1) &&
    							(plainText.toUpperCase().indexOf("QUICKTAKE&#153;") > -1))
    						{
    							desc = columnList.elementAt(i + 2).
    								toPlainTextString().trim();

    							i = i+2;
    						}
    						else
    						{
    							// The NAV label comes from the resource key "nav." plus the
    							// country, for example "nav.fr". In the value cell, everything
    							// from the first space on is dropped before parsing.
    							if (plainText.startsWith(ResourceBundleUtil.
    								getResourceString(resourceBundle,
    								new StringBuffer(
    									"nav.").append(country).toString())))
    							{
    								try
    								{
    									nextText = columnList.elementAt(i + 1).toPlainTextString().trim();
    									cursor = nextText.indexOf(" ");
    									
    									if (cursor > -1)
    									{
    										nav = AbstractLoader.parseDouble(nextText.substring(0, cursor));
    									}
    									else
    									{
    										nav = AbstractLoader.parseDouble(nextText);
    									}
    								}
    								catch (Throwable t)
    								{
    									// A NAV that does not parse is only logged. nav stays null
    									// and the fund is then reported as incomplete below.
    									PluginLogManager.getLogger(EUFundDownloadEngine.class).error(
    										t.getMessage(), t);
    								}
    								i = i+1;
    							}
    							
    							// Once the name is known, a cell containing it is followed by the
    							// date cell. Text before "&nbsp;" is parsed, and because
    							// DateFormat.parse reads from the start, the appended space is
    							// ignored.
    							if ((desc != null) && (plainText.indexOf(desc) > -1))
    							{
    								nextText = columnList.elementAt(i + 1).toPlainTextString().trim();	
    								
    								cursor = nextText.indexOf("&nbsp;");
    								if (cursor > -1)
    								{
    									date = dateFormat.parse(new StringBuffer(
    										nextText.substring(0, cursor)).append(" ").
    										toString());
    								}
    								else
    								{
    									date = dateFormat.parse(nextText);
    								}
    								
    								i = i+1;
    							}
    							else if (plainText.equals(ResourceBundleUtil.
    								getResourceString(resourceBundle,
    									new StringBuffer(
    										"fund.company.").append(country).toString())))
    							{
    								// The company label, "fund.company." plus the country, ends
    								// the scan. The NAV and date therefore have to appear before
    								// it in the page to be read.
    								manager = new GvCategory(columnList.elementAt(i + 1).
    									toPlainTextString().trim(), parent);
    								
    								i = i+1;
    								break;
    							}
    						}
    					}
    				}
    				
    				// Only a complete set of manager, date and NAV publishes anything. The order
    				// is symbol, quote, manager category and then the link, so each object is
    				// published before any object that refers to it.
    				if ((manager != null) && (date != null) &&
    					(nav != null))
    				{
    				
    					symbol = new GvSymbol();
    					
    					symbol.setId(TempIdGenerator.generate());
    					symbol.setSymbol(validSymbol);
    					symbol.setDescription(desc);
    				
    					symbol.setGvExchange(exchange);
    	
    					fireDataAvailable(symbol);
    					
    					id = new GvQuoteId();
    					
    					id.setDate(date);
    					
    					id.setGvSymbol(symbol);
    					quote = new GvQuote();
    					
    					quote.setId(id);
    					quote.setCloze(nav);
    					quote.setHigh(preNav);
    					quote.setLastupdate(new Date());
    					fireDataAvailable(quote);
    					
    					fireDataAvailable(manager);
    					
    					GvSymbolCategory symCat = new GvSymbolCategory();
    					symCat.setId(TempIdGenerator.generate());
    					symCat.setGvCategory(manager);
    					symCat.setGvSymbol(symbol);
    					fireDataAvailable(symCat);
    					
    				}
    				else if (date == null)
    				{
    					// A missing date throws a missedFund error naming the fund as
    					// "desc(symbol)", which extractQuote records. A missing NAV or manager
    					// with a date present is only logged, and null is returned.
    					String [] args = new String [1];
    					
    					args[0] = new StringBuffer(desc == null ? "" :
    						desc).append("(").append(symbolName == null ? "" : symbolName).append(")").toString();
    					
    					throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle, 
    						"error.missedFund", args));
    				}
    				else
    				{
    					PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
    						new StringBuffer("..cannot get info for symbol ").append(
    							symbolName).append(manager).append(nav).append(date).toString());
    				}
    			}
    		}
    		return symbol;
    	}
    
    /**
     * Processes each given symbol against the details URL, then tries to find its ISIN and
     * history, and returns timing, counts and the collected errors. A null detailsURL or null
     * symbols throws InvalidParameterException instead of returning a response.
     */
    public DownloadResponse extractQuote(String country,
    String detailsURL, String[] symbols)
    {
    	DownloadResponse response = new DownloadResponse();
		
		if ((detailsURL == null) || (symbols == null))
		{
			throw new InvalidParameterException(ResourceBundleUtil.
				getResourceString(resourceBundle,
				"error.nullParameter"));
		}
		
		ArrayList errors = new ArrayList();
		int totalWork = 0;
		int workCompleted = 0;
		
		GvSymbol symbol = null;
		
		Date startTime = new Date();
		Date endTime = null;
		
		GvExchange exchange = null;
		GvCategory parent = null;
		SimpleDateFormat dateFormat = null;
		
		try
		{
			// The exchange id is the country plus "fund" and its name is the upper-cased country
			// plus " Fund"; for example "fr" gives "frfund" and "FR Fund". A null country throws
			// here, and the outer catch records that as the only error.
			exchange = new GvExchange(new StringBuffer(String.valueOf(country)).append("fund").
				toString(), new StringBuffer(country.toUpperCase()).
				append(" Fund").toString());
			GVSchedulerConstant constant = new GVSchedulerConstant();
			// Both categories are static fields of GVSchedulerConstant looked up by name, for
			// example CATEGORY_FR_ASSET_MANAGER for "fr". An unknown country throws
			// NoSuchFieldException, which is recorded before any symbol is processed.
			parent = (GvCategory)(GVSchedulerConstant.class.
        		getDeclaredField(new StringBuffer(
        			"CATEGORY_").append(country.toUpperCase(Locale.ENGLISH)).append(
        				"_ASSET_MANAGER").toString()).get(constant));
	    	
        	
        	GvCategory fundCategory = (GvCategory)(GVSchedulerConstant.class.
        		getDeclaredField(new StringBuffer(
        			"CATEGORY_").append(country.toUpperCase(Locale.ENGLISH)).append(
        				"_FUND").toString()).get(constant));
	    	
			// The exchange and categories are published first, so later symbols and links refer to
			// objects the listeners already hold.
			fireDataAvailable(exchange);
			
			fireDataAvailable(fundCategory);
	    	fireDataAvailable(parent);
	    	
	    	
	    	// Detail-page dates use the pattern stored under "date.format." plus the country.
	    	dateFormat = new SimpleDateFormat(ResourceBundleUtil.
				getResourceString(resourceBundle,
				new StringBuffer(
					"date.format.").append(country).toString()));
			
			String curTempSymbol = null;
			
			for (int i = 0; i < symbols.length; i++)
			{
				try
				{
					PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
						new StringBuffer("... going to process ").append(symbols[i]).toString());
					
					curTempSymbol = symbols[i];
					
					// Interruption is checked before each symbol. Stopping here leaves the
					// remaining symbols neither counted nor recorded as errors.
					if (isInterrupted())
					{
						curTempSymbol = null;
						break;
					}
					
					symbol = process(country, curTempSymbol, detailsURL, exchange, parent, dateFormat);
					
					try
					{
						// The symbol itself is used as the fund id for the overview lookup. ISIN
						// and history failures are only logged and do not change workCompleted.
						curTempSymbol = findISIN(curTempSymbol);
						
						if (curTempSymbol == null)
						{
							PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
								new StringBuffer("..cannot find ISIN for ").append(
									symbols[i]).toString());
						}
						else
						{
							// symbol is null when process found incomplete data. History rows are
							// then printed but not published.
							this.getHistoricalPrices(curTempSymbol, symbol);
						}
					}
					catch (Throwable t)
					{
						PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
							t.getMessage(), t);
					}
					
					// Counts every symbol whose process call did not throw, including those for
					// which it returned null.
					workCompleted ++;
					
					
				}
				catch (Throwable t)
				{
					PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
						t.getMessage(), t);
					
					// Errors raised after interruption are logged but not added, so a cancelled
					// job reports none of them.
					if (!this.isInterrupted())
					{
						PluginLogManager.getLogger(EUFundDownloadEngine.class).info(new StringBuffer("add error:").append(t.getMessage()).toString());
						
						errors.add(t);
					}
					
				}
				curTempSymbol = null;
			}
		}
		catch (Throwable t)
		{
			errors.add(t);
		}
		
		

		// totalWork is set equal to workCompleted.
		totalWork = workCompleted;
		endTime = new Date();
		response.setElapsedTime(endTime.getTime() - startTime.getTime());
		response.setExceptions(errors);
		
		response.setTotalWork(totalWork);
		response.setWorkCompleted(workCompleted);
		
		return response;
    }
    
    /**
     * Crawls a paged listing starting at res and returns timing, counts and errors. For each fund
     * row it publishes a symbol and a quote, and where found a manager link and history.
     * codeFormat is the SimpleDateFormat pattern for listing dates, and a false doPageTurning
     * limits the crawl to page 0. A null res or country throws InvalidParameterException.
     */
    public DownloadResponse extractQuote(String res, String country, 
    	String codeFormat, boolean doPageTurning)
	{
		if ((res == null) || (country == null))
		{
			throw new InvalidParameterException(ResourceBundleUtil.
				getResourceString(resourceBundle,
				"error.nullParameter"));
		}
		IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();
		// The preference is stored in the field. That value decides, for each fund below, whether
		// history is fetched.
		setDownloadHistoricalPrices(
			store.getBoolean(DOWNLOAD_HISTORICAL_PRICES_PROP_NAME));
		PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
			new StringBuffer(DOWNLOAD_HISTORICAL_PRICES_PROP_NAME).
			append("=").append(isDownloadHistoricalPrices()).toString());
		
    	final GvExchange DEFAULT_EXCHANGE = new GvExchange(new StringBuffer(country)
			.append("fund").toString(), new StringBuffer(country.toUpperCase()).append(" Fund")
			.toString());
    	
		String curTempSymbol = null;
		
		String domain = "";
		
		if (res.indexOf("http://") > -1)
		{
			domain = res.substring(0, res.indexOf("/", 10));
		}
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(codeFormat);
		
		//to be parsed now
		String page = null;
		int curPageNo = 0;
		int preCurPageNo = 0;
		int offset = -1;
		int offset2 = -1;
		byte[] content = null;
		int ioExceptionCount = 0;

		ArrayList errors = new ArrayList();
		boolean hasNextPage = true;
		boolean error = false;
		
		Date startTime = new Date();
		Date endTime = null;
		
		GvCategory parent = null;
		
		DownloadResponse response = new DownloadResponse();
		int totalWork = 0;
		int workCompleted = 0;
		
		String pageno = null;
		
		GvSymbol symbol = null;
		String symbolString = null;
		
		boolean isNorway = false;

		//publish the default exchange
		fireDataAvailable(DEFAULT_EXCHANGE);
		
		// Logs the platform default charset, which is used for detail pages when
		// useCharsetForDetails is false.
		PluginLogManager.getLogger(EUFundDownloadEngine.class).info(			new StringBuffer(
			"...default charset=").append(
				(new OutputStreamWriter(new ByteArrayOutputStream())).getEncoding()).
				append(" out of ").append(
					Charset.availableCharsets()).toString());
		
		try
		{
			// For Norway, the asset manager is read at the second company label on each detail
			// page.
			if ((country != null) && (country.equals(COUNTRY_CODE_NORWAY)))
			{
				isNorway = true;
			}
			
			GVSchedulerConstant constant = new GVSchedulerConstant();
			// The categories are looked up by field name as in the other extractQuote. A failure
			// here ends the crawl at once, and the response carries only that error.
			parent = (GvCategory)(GVSchedulerConstant.class.
        		getDeclaredField(new StringBuffer(
        			"CATEGORY_").append(country.toUpperCase(Locale.ENGLISH)).append(
        				"_ASSET_MANAGER").toString()).get(constant));
        	
        	GvCategory fundCategory = (GvCategory)(GVSchedulerConstant.class.
        		getDeclaredField(new StringBuffer(
        			"CATEGORY_").append(country.toUpperCase(Locale.ENGLISH)).append(
        				"_FUND").toString()).get(constant));
        	
        	fireDataAvailable(fundCategory);
    		fireDataAvailable(parent);
		}
		catch (Throwable t)
		{
			errors.add(t);
			endTime = new Date();
			
			response.setElapsedTime(endTime.getTime() - startTime.getTime());
			response.setExceptions(errors);
			response.setTotalWork(totalWork);
			response.setWorkCompleted(workCompleted);
			return response;
		}
		
		while (hasNextPage)
		{
			try
			{
				if (isInterrupted())
				{
					PluginLogManager.getLogger(EUFundDownloadEngine.class).info("..interrupted");
					break;
				}
				
				// Without page turning the flag is cleared before the first fetch, so exactly one
				// page is requested.
				if (hasNextPage && !doPageTurning)
				{
					hasNextPage = false;
				}
				
				// Each request appends "&pageno=" and the current number, so res is expected to
				// already carry a query string.
				pageno = new StringBuffer("&pageno=").append(curPageNo).toString();
				
				content = (byte[])HTTPClientUtil.retrieveResource(new StringBuffer(res).append(pageno).toString(),
					HTTPClientUtil.RESPONSE_TYPE_BYTES);
				
				// Listing pages are always decoded as ISO-8859-1.
				page = new String(content, ENCODING_SOURCE);
				// A successful fetch clears the retry flag left by an earlier IOException.
				error = false;
				// A quoted next page number, such as "'3'" while curPageNo is 2, means a further
				// page exists. curPageNo is then advanced before this page is parsed.
				offset = page.indexOf(new StringBuffer("'")
					.append(curPageNo+1).append("'").toString());
				
				// there may be a next page
				preCurPageNo = curPageNo;
				if (offset > -1)
				{
					curPageNo ++;
				}
				else if (page.indexOf("error") > -1)
				{
					// A page that contains "error" is recorded as a missed page and skipped
					// without parsing, and the crawl moves on to the next number.
					if (preCurPageNo == curPageNo)
					{
						String[] args = new String[1];
						args[0] = new StringBuffer().append(curPageNo).
							toString();
						Exception error2 = new Exception(ResourceBundleUtil.
							getResourceString(resourceBundle,
							"error.missedPage", args));
						PluginLogManager.getLogger(EUFundDownloadEngine.class).warn(
							error2.getMessage(), error2);
						curPageNo ++;
						errors.add(error2);
						continue;
					}
				}
				else
				{
					// With no next-page marker and no error, this page is still parsed and then
					// the loop ends. Stopping already at page 0 is also recorded as a missed page.
					hasNextPage = false;
					
					PluginLogManager.getLogger(EUFundDownloadEngine.class).warn(
						new StringBuffer("Stop at ").append(curPageNo).toString());
					
					if (curPageNo == 0)
					{
						String[] args = new String[1];
						args[0] = new StringBuffer().append(curPageNo).
							toString();
						Exception error2 = new Exception(ResourceBundleUtil.
							getResourceString(resourceBundle,
							"error.missedPage", args));
						
						errors.add(error2);

					}
				}
			}
			catch (ProtocolException protErr)
			{
				// A protocol error stops the whole crawl. This catch comes before the IOException
				// one because this client library's ProtocolException is a kind of IOException.
				PluginLogManager.getLogger(EUFundDownloadEngine.class).debug(
					protErr.toString(), protErr);
				errors.add(new Exception(ResourceBundleUtil.getResourceString(
					resourceBundle, "error.processingURL", new String[]
						{new StringBuffer(res).append(pageno).toString()}),
							protErr));
				break;
						
			}
			catch (IOException ioErr)
			{
				//finite IO exceptions are allowed.
				if (ioExceptionCount > MAX_DOWNLOAD_FAILURE)
				{
					// Over the whole crawl, MAX_DOWNLOAD_FAILURE plus one IO failures are
					// tolerated. The next failure stops the crawl with an excessiveIOException
					// error.
					errors.add(new Exception(ResourceBundleUtil.getResourceString(
						resourceBundle, "error.excessiveIOException", new String[]
						{Integer.toString(ioExceptionCount)}), ioErr));
					break;
					
				}
				else
				{
					ioExceptionCount++;
				}
				
				// A second consecutive failure on the same page records that page as missed and
				// moves to the next number.
				if (error)
				{
					String[] args = new String[1];
					args[0] = new StringBuffer().append(curPageNo).
						toString();
					Exception error2 = new Exception(ResourceBundleUtil.
						getResourceString(resourceBundle,
						"error.missedPage", args), ioErr);
					PluginLogManager.getLogger(EUFundDownloadEngine.class).warn(
						error2.toString(), error2);
					errors.add(error2);
					curPageNo ++;
					error = false;
				}
				else//currently, just try it once.
				{
					// A first failure waits one second and then retries the same page number.
					error = true;
					PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
						new StringBuffer("Trying to get this page again: ").
						append(curPageNo).toString());
					
					try
					{
						Thread.sleep(1000);
					}
					catch (Throwable t)
					{
						;
					}
				}
				continue;
			}
			catch (Throwable t)
			{
				// Any other failure while fetching stops the crawl, and the attempted URL is
				// recorded.
				errors.add(new Exception(ResourceBundleUtil.getResourceString(
					resourceBundle, "error.processingURL", new String[]
						{new StringBuffer(res).append(pageno).toString()}),
							t));
				break;
			}
					
			//now parse and pick out new data
			Parser parser = null;
			NodeFilter columnFilter = null;
			NodeList columnList = null;
			NodeList subColumnList = null;
			Node column = null;
			String plainText = null;
			boolean isDataCol = false;
			Node child = null;
			TagNode rate = null;
			GvQuote quote = null;
			String details = null;
			
			
			if (page != null)
			{
				parser = new Parser(new Lexer(page));
				columnFilter = new NodeClassFilter(TableColumn.class);
				try
				{
					// A parse error is recorded and the page yields no rows.
					columnList = parser.extractAllNodesThatMatch(columnFilter);
				}
				catch (ParserException exception)
				{
					errors.add(new Exception(ResourceBundleUtil.getResourceString(
						resourceBundle, "error.processingURL", new String[]
							{new StringBuffer(res).append(pageno).toString()}),
								exception));
				}
			}
			
			if ((columnList != null) && (columnList.size() > 0))
			{
				int cols = columnList.size();
				
				// Scanning starts at index 1, so the first cell is never read as a data cell.
				for (int i = 1; i < cols; i++)
				{
					column = (Node)columnList.elementAt(i);
					
					// Only cells with exactly one child are examined. Others are logged at debug
					// level and skipped.
					if ((column.getChildren() != null) &&
						(column.getChildren().size() == 1))
					{
						plainText = column.getChildren().toString();
					}
					else
					{
						PluginLogManager.getLogger(EUFundDownloadEngine.class).debug(
							new StringBuffer("Missed node ").
							append(column).append(", size=").append(column.getChildren() == null ? 0 :
								column.getChildren().size()).toString());
						continue;
					}
					
					// The cell containing the "average." plus country label marks the header. The
					// next four cells are skipped, and from then on every single-child cell is a
					// candidate row start.
					if (plainText.indexOf(ResourceBundleUtil.getResourceString(
						resourceBundle,
						new StringBuffer(
							"average.").
							append(country).toString())) > -1)
					{
						//indicates that quotes will follow
						isDataCol = true;
						
						//skip the non-data columns
						i = i+4;
						
						continue;
					}
					else if (!isDataCol)
					{
						continue;
					}
					
					//only one child is possible here
					child = (Node)column.getChildren().elementAt(0);
					rate = null;
					
					// A row starts at a cell whose only child is a tag with an HREF. Other cells
					// in the data section are logged and skipped.
					if ((child instanceof TagNode) &&
						((rate = (TagNode)child).getAttribute("HREF") != null))
					{
						quote = null;
						symbol = null;
						symbolString = null;
						
						try
						{
							symbol = new GvSymbol();
							
							symbol.setId(TempIdGenerator.generate());
							plainText = rate.getAttribute("HREF");
		
							// The fund id is the value after "cid=" in the link, up to "&amp;" or
							// the end; for example "x.asp?cid=ABC&amp;lang=de" gives "ABC". A link
							// without it uses the temporary id as its symbol.
							offset = plainText.indexOf("cid=");
							if (offset > -1)
							{
								offset2 = plainText.indexOf("&amp;", offset);
								if (offset2 < 0)
								{
									offset2 = plainText.length();
								}
								
								symbolString = plainText.substring(
	    							offset + 4, offset2);
								symbol.setSymbol(symbolString);
							}
							else
							{
								symbol.setSymbol(symbol.getId().toString());
							}
							
							
							
							GvQuoteId id = new GvQuoteId();
							
							try
							{
								// Interruption here breaks out of the cell loop, and the finally
								// block still advances i.
								if (isInterrupted())
								{
									break;
								}
								
								// The detail URL is the domain plus the link taken from its first
								// "/".
								content = (byte[])HTTPClientUtil.retrieveResource
									(new StringBuffer(domain).append(
    									plainText.substring(plainText.indexOf("/"))).
    									toString(), HTTPClientUtil.RESPONSE_TYPE_BYTES);
								
								if (content != null)
								{
									// Detail pages are decoded as ISO-8859-1 unless
									// useCharsetForDetails is off, in which case the platform
									// default is used.
									if (this.useCharsetForDetails)
									{
										details = new String(content, ENCODING_SOURCE);
									}
									else
									{
										details = new String(content);
									}
									
									
									PluginLogManager.getLogger(EUFundDownloadEngine.class).debug(
									 	new StringBuffer("..details = ").append(details).
									 	 toString());
									
									parser = new Parser(new Lexer(details));
									
									columnFilter = new NodeClassFilter(TableColumn.class);
									subColumnList = parser.extractAllNodesThatMatch(columnFilter);
									
								}
								
								//has to use morningstar-specific function here
								symbolString = findFundName(subColumnList);
								
								// The name from the detail page is preferred; otherwise the link
								// text is used. Both pass through convert.
								if ((symbolString != null) && (symbolString.length() > 0))
								{
									symbol.setDescription(convert(symbolString));
								}
								else
								{
									symbol.setDescription(convert(
										rate.toPlainTextString()));
								}
    							
								symbol.setGvExchange(DEFAULT_EXCHANGE);
								
								// The symbol is published before its date is read, so a row whose
								// date fails has already sent its symbol to the listeners.
								fireDataAvailable(symbol);
								
    							// The date is the first child of the cell 18 places after the link
    							// cell. It is parsed with codeFormat and then given a year by
    							// computeDate.
    							id.setDate(computeDate(dateFormat.parse(columnList.elementAt(i + 18).getChildren().elementAt(0).
    								getText())));
    						}
							catch (Throwable dateExp)
							{
								// A failed fetch or date records a missedFund error named
								// "desc(symbol)" and skips the row. The finally block still
								// advances i.
								String [] args = new String [1];
    						
    							args[0] = new StringBuffer(symbol.getDescription() == null ? "" :
    								symbol.getDescription()).append("(").append(symbol.getSymbol() == null ? "" :   
    									symbol.getSymbol()).append(")").toString();
    							       
								Exception error2 = new Exception(ResourceBundleUtil.getResourceString(
									resourceBundle, "error.missedFund", args), dateExp);
								errors.add(error2);
								
								//add an error to indicate the current symbol will not be loaded
								continue;
							}
							
    						id.setGvSymbol(symbol);
    						quote = new GvQuote();
    						
    						quote.setId(id);
    						try
							{
    							// The close is read from the cell two after the link with
    							// Double.valueOf, so the text must use a dot decimal and no
    							// grouping. A failure drops this quote.
    							quote.setCloze(Double.valueOf(
									columnList.elementAt(i + 2).getChildren().elementAt(0).
										getText()));
							}
							catch (Throwable zeroPriceExp)
							{
    							String [] args = new String [1];
        						
    							args[0] = new StringBuffer(symbol.getDescription() == null ? "" :
    								symbol.getDescription()).append("(").append(symbol.getSymbol() == null ? "" :   
    									symbol.getSymbol()).append(")").toString();
    							       
								Exception error2 = new Exception(ResourceBundleUtil.getResourceString(
									resourceBundle, "error.missedFund", args), zeroPriceExp);
								errors.add(error2);
								
								//add an error to indicate the current symbol will not be loaded
								continue;
							}
    						
    						quote.setLastupdate(new Date());
    						
    						// An interruption after the quote is built skips publishing it and
    						// ends the cell loop.
    						if (this.isInterrupted())
    						{
    							break;
    						}
    						else
    						{
    							fireDataAvailable(quote);
    						}
    						// Counts published quotes only. Manager and history outcomes never
    						// change it.
    						workCompleted ++;
    						
			
    						//find asset manager
    						try
    	    				{
    							
    							GvCategory manager = null;
    							
    							// A manager is looked for only when a parent category exists; a
    							// missing detail page makes findAssetManager return null.
    							if (parent != null)
    							{
    								if (isNorway)
    								{
    									manager = findAssetManager(subColumnList, parent, country, 2);
    								}
    								else
    								{
    									manager = findAssetManager(subColumnList, parent, country);
    								}
    							}
    	    						
    							// The manager is published before the link that refers to it.
    							if (manager != null)
    	    					{
    								fireDataAvailable(manager);
    	    						
    	    						GvSymbolCategory symCat = new GvSymbolCategory();
    	    						symCat.setId(TempIdGenerator.generate());
    	    						symCat.setGvCategory(manager);
    	    						symCat.setGvSymbol(symbol);
    	    						fireDataAvailable(symCat);
    	    					}
    	    					else
    	    					{
    	    						PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
    	    							new StringBuffer("..cannot find manager for ").append(
    	    								symbol.getSymbol()).toString());
    	    					}
    	    				}
    						catch (Throwable t)
    	    				{
    							PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
    								new StringBuffer("..cannot find manager for ").append(
    									symbol.getSymbol()).toString(), t);
    	    				}
    						
    						try
    	    				{
    	    					// History is fetched only when the preference was true at the
    	    					// start of the crawl. The ISIN comes from the detail page, or else
    	    					// from the overview page for the fund id; if no detail page was
    	    					// parsed, no lookup happens.
    	    					if (isDownloadHistoricalPrices())
    	    					{
    	    						curTempSymbol = null;
    	    						
    	    						if (subColumnList != null)
    	    						{
    	    							curTempSymbol = findISIN(subColumnList);
    	    							
    	    							if (curTempSymbol == null)
    	    							{
    	    								curTempSymbol = findISIN(symbol.getSymbol());
    	    							}
    	    						}
    	    						
    	    						if (curTempSymbol == null)
    	    						{
    	    							PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
    	    								new StringBuffer("..cannot find ISIN for ").append(
    	    									symbol.getSymbol()).toString());
    	    						}
    	    						else
    	    						{
    	    							this.getHistoricalPrices(curTempSymbol, symbol);
    	    						}
    	    					}
    	    				}
    						catch (Throwable t)
    	    				{
    							PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
    								t.getMessage(), t);
    	    				}
							
						}
						finally
						{
							// With the loop's increment this moves 20 cells, so each fund row is
							// taken to span 20 cells starting at its link. It also runs for rows
							// skipped by continue.
							i = i + 19;
				 			quote = null;
				 			symbol = null;
						}
					}
					else
					{
						PluginLogManager.getLogger(EUFundDownloadEngine.class).debug(
							new StringBuffer("Missed node ").
							append(child).append(", class=").append(child.getClass().getName())
							.toString());
					}
				}
			}
			else
			{
				// After a next page was found curPageNo is already one ahead, so the page reported
				// is curPageNo - 1.
				PluginLogManager.getLogger(EUFundDownloadEngine.class).warn(
					new StringBuffer("No data for page ").
					append(curPageNo - 1).toString());
			}
			parser = null;
		}
		// Errors in an uninterrupted crawl set the preference to true, and any other outcome
		// clears it. The next crawl reads this value.
		if ((errors != null) && (errors.size() > 0) && !this.isInterrupted())
		{
			store.setValue(DOWNLOAD_HISTORICAL_PRICES_PROP_NAME, true);
			
		}
		else
		{
			store.setValue(DOWNLOAD_HISTORICAL_PRICES_PROP_NAME, false);
			
		}
		// Only a PreferenceStore can be saved here. A save failure is added to the returned
		// errors.
		if (store instanceof PreferenceStore)
		{
			try
			{
				((PreferenceStore)store).save();
			}
			catch (Throwable t)
			{
				errors.add(t);
			}
		}

		totalWork = workCompleted;
		endTime = new Date();
		response.setElapsedTime(endTime.getTime() - startTime.getTime());
		response.setExceptions(errors);
		response.setTotalWork(totalWork);
		response.setWorkCompleted(workCompleted);
		
		return response;
	}

	/**
	 * Uses the first company label on the page.
	 */
	public static GvCategory findAssetManager(NodeList nodeList, GvCategory
		parent, String country) throws
		Throwable
	{
		return findAssetManager(nodeList, parent, country, 1);
	}
	
    /**
     * Returns a category named after the cell that follows the position-th cell equal to the
     * "fund.company." plus country label, passed through convert. It returns null for a null list,
     * a null country, or fewer labels than position. The count is checked right after the
     * increment, so with position 2 and labels at cells 10 and 30, the name comes from cell 31. A
     * position of zero or less matches at the first cell and returns cell 1.
     */
    public static GvCategory findAssetManager(NodeList nodeList, GvCategory
    	parent, String country, int position) throws
    	Throwable
    {
    	GvCategory manager = null;
    	
    	if ((nodeList == null) || (country == null))
    	{
    		return manager;
    	}
    	
    	
    	Node node = null;
    	String plainText = null;
    	
		if (nodeList != null)
		{
			int rows = nodeList.size();
			int count = 0;
			
			for (int i = 0; i < rows; i++)
			{
				node = (Node)nodeList.elementAt(i);
				
				plainText = node.toPlainTextString().trim();
				
				if ((plainText != null))
				{
					

    				if (plainText.equals(ResourceBundleUtil.
    					getResourceString(resourceBundle,
    						new StringBuffer(
    							"fund.company.").append(country).toString())))
    				{
    					count++;
    				}
    				
					if (count >= position)
					{
						manager = new GvCategory(convert((nodeList.
							elementAt(i + 1).toPlainTextString().trim())), parent);
						
						break;
					}
				}
			}
		}
		return manager;
    }
	
	/**
	 * Returns the trimmed text two cells after the first single-child cell containing
	 * "QUICKTAKE&#153", or null when there is none or the list is null. The pattern has no
	 * semicolon, so it also matches the form process() looks for.
	 */
	public static String findFundName(NodeList nodeList) throws
		Throwable
	{
		String name = null;
		if (nodeList == null)
		{
			return name;
		}
		
		Node node = null;
		String plainText = null;
		
		if (nodeList != null)
		{
			int rows = nodeList.size();
			
			for (int i = 0; i < rows; i++)
			{
				node = (Node)nodeList.elementAt(i);
				
				if ((node != null) && (node.getChildren() != null) &&
					(node.getChildren().size() == 1))
				{
					plainText  = node.toPlainTextString().trim();
					
					if ((plainText != null) &&
						(plainText.toUpperCase().indexOf("QUICKTAKE&#153") > -1))
					{
						name = nodeList.elementAt(i + 2).toPlainTextString().trim();
					}
					
				}
				
				if (name != null)
				{
					break;
				}
				
				
			}
		}
		return name;
	}

	/**
	 * Keeps the day and month of the parsed date but replaces its year with the current year. The
	 * exception is a December date read while the current month is January, which gets last year.
	 * Null passes through unchanged.
	 */
	private Date computeDate(Date oldDate) throws Exception {
		if (oldDate == null )
			return oldDate;
		GregorianCalendar oldCalendar = new GregorianCalendar();
		oldCalendar.setTime(oldDate);
		
		GregorianCalendar newCalendar = new GregorianCalendar();
	
		if (oldCalendar.get(GregorianCalendar.MONTH)==GregorianCalendar.DECEMBER &&
				newCalendar.get(GregorianCalendar.MONTH)==GregorianCalendar.JANUARY )
		{
			oldCalendar.set(GregorianCalendar.YEAR,newCalendar.get(GregorianCalendar.YEAR)-1);
		} else {
			oldCalendar.set(GregorianCalendar.YEAR,newCalendar.get(GregorianCalendar.YEAR));
		}
		
		return oldCalendar.getTime();
	}

    /**
     * Runs one paged crawl from the command line, writing what it publishes through file adapters
     * into the download directory. The arguments are the listing URL, the download directory, the
     * country code and the date pattern. With fewer than four arguments it prints usage and
     * returns.
     */
    public static void main(String[] args) 
    {
    	if (args.length < 4)
    	{
    		System.out.println("Usage: java "+EUFundDownloadEngine.class.getName()+
    			" <URL>  <DOWNLOAD DIRECTORY>  <COUNTRY CODE>  <DATE FORMAT>");
    		return;
    	}
    	
    	EUFundDownloadEngine engine = null;
    	ExchangeExporter exporter = null;
    	FileDataAdapter fileAdapter = null;
    	SymbolExporter symbolExporter = null;
    	SymbolFileDataAdapter symbolAdapter = null;
    	QuoteExporter quoteExporter = null;
    	QuoteFileDataAdapter quoteAdapter = null;
    	CategoryExporter catExporter = null;
    	CategoryFileDataAdapter catAdapter = null;
    	SymbolCategoryExporter symbolCatExporter = null;
    	SymbolCategoryFileDataAdapter symbolCatAdapter = null;
    	
    	// The stats file is "stat-" plus the country code plus ".log", for example "stat-fr.log".
    	// One line is appended to it per run.
    	final String statFileName = new StringBuffer("stat-").append(args[2]).append(".log").toString();
    	
    	Date startTime = null;
    	Date endTime =  null;
    	
    	DownloadResponse response = null;
    	
    	PluginLogManager.startServer();

    	
    	try 
    	{
	        engine = new EUFundDownloadEngine();
	        exporter = new ExchangeExporter();
	        fileAdapter = new FileDataAdapter(exporter.constructFilename(args[1]),
	        	exporter);
	        
	        symbolExporter = new SymbolExporter();
	        symbolAdapter = new SymbolFileDataAdapter(symbolExporter.constructFilename(args[1]),
	        	symbolExporter);
	        
	        quoteExporter = new QuoteExporter();
	        // The quote adapter is also given the symbol file name. The symbol-category adapter
	        // gets both the symbol and the category file names.
	        quoteAdapter = new QuoteFileDataAdapter(quoteExporter.constructFilename(args[1]),
	        	symbolExporter.constructFilename(args[1]), quoteExporter);
	        
	        catExporter = new CategoryExporter();
	        catAdapter = new CategoryFileDataAdapter(catExporter.constructFilename(args[1]),
	        	catExporter);
	        
	        symbolCatExporter = new SymbolCategoryExporter();
	        symbolCatAdapter = new SymbolCategoryFileDataAdapter(symbolCatExporter.constructFilename(args[1]),
	        	symbolExporter.constructFilename(args[1]), catExporter.constructFilename(args[1]),
	        		symbolCatExporter);
	        
	        
	        // Each published object goes to every listener registered here.
	        engine.addDataListener(fileAdapter);
	        engine.addDataListener(quoteAdapter);
	        engine.addDataListener(symbolAdapter);
	        engine.addDataListener(catAdapter);
	        engine.addDataListener(symbolCatAdapter);
	        
	        startTime = new Date();
	        
	        response = engine.extractQuote(args[0], args[2], args[3], true);
	        
	        
	        endTime = new Date();
			PluginLogManager.getLogger(EUFundDownloadEngine.class).info(
				new StringBuffer("Time to extract quotes from ").append(args[0]).append(": ").append(
					endTime.getTime() - startTime.getTime()).toString());

			File file = new File(new StringBuffer(args[1]).
				append(File.separator).append(statFileName).toString());
			FileWriter writer = new FileWriter(file, true);
			// The line holds the current date, the URL and the response text, with no separator
			// between the last two.
			writer.write(new StringBuffer().append(new Date()).append(" ").
				append(args[0]).append(response.toString()).toString());
	        writer.flush();
	        writer.close();
	        
	        // The engine is closed after the stats are written. Every collected error is then
	        // logged with its stack trace.
	        engine.close();

			if ((response != null) && (response.getExceptions() != null))
			{
				Collection errors = response.getExceptions();
				Iterator iterator = errors.iterator();
            
				while (iterator.hasNext())
				{
					Throwable t = (Throwable)iterator.next();
                		
					PluginLogManager.getLogger(EUFundDownloadEngine.class).info(t.getMessage(), t);
				}
			}
	    } 
	    catch (Throwable t) 
	    {
	    	// Any failure, including writing the stats file, is logged as an error instead of
	    	// ending with an exception.
	    	PluginLogManager.getLogger(EUFundDownloadEngine.class).error(t.getMessage(),
	    		t);

	    }
    }
  
	/**
	 * Builds the job description from the "fund.download.job.desc.eu" resource, using the
	 * upper-cased country code and the group name. The country code must be set, or a
	 * NullPointerException is thrown.
	 */
	public String getJobDescription()
	{
		return ResourceBundleUtil.getResourceString(
			resourceBundle, "fund.download.job.desc.eu", new String[]
				{getCountryCode().toUpperCase(), getGroupName()});
    }
	
	/**
	 * Always returns 0.
	 */
	public int getPastMaxWorkCompleted() throws Exception 
    {
        return 0;
    }

	/**
	 * Base URL to which the selective path appends each symbol.
	 */
	public String getDetailsURL()
    {
    	return detailsURL;
    }
	
	public void setDetailsURL(String url)
	{
		detailsURL = url;
	}
}
