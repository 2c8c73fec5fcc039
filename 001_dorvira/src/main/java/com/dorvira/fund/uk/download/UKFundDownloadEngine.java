/*
 * Downloads UK fund prices from a broadsheet web site and hands them to registered data listeners
 * through fireDataAvailable as exchange, category, symbol, quote and symbol-category objects.
 * extractAssetManager reads manager lines into the shared managers and managerIds maps.
 * extractQuote then reads fund lines page by page, fetches a detail page per fund for its quote
 * date, and links each fund to its manager and fund type; manager links appear only when managers
 * were extracted earlier on the same instance. download runs both steps for each configured
 * fund-type URL, sums the responses and records the outcome in a persisted job log, while
 * extractQuote(String[]) refreshes only the given ISINs. main drives the same two steps but writes
 * to files instead of the database.
 */
package com.dorvira.fund.uk.download;

import com.dorvira.common.dao.JobLogDAO;
import com.dorvira.common.dao.SymbolDAO;
import com.dorvira.common.download.AbstractDownloadEngine;
import com.dorvira.common.download.CategoryFileDataAdapter;
import com.dorvira.common.download.DatabaseDataAdapter;
import com.dorvira.common.download.DownloadResponse;
import com.dorvira.common.download.DownloadThread;
import com.dorvira.common.download.FileDataAdapter;
import com.dorvira.common.download.QuoteFileDataAdapter;
import com.dorvira.common.download.SymbolCategoryFileDataAdapter;
import com.dorvira.common.download.SymbolFileDataAdapter;
import com.dorvira.common.download.TempIdGenerator;
import com.dorvira.common.exporter.CategoryExporter;
import com.dorvira.common.exporter.DatabaseExporter;
import com.dorvira.common.exporter.ExchangeExporter;
import com.dorvira.common.exporter.QuoteExporter;
import com.dorvira.common.exporter.SymbolCategoryExporter;
import com.dorvira.common.exporter.SymbolExporter;
import com.dorvira.common.httpclient.HTTPClientUtil;
import com.dorvira.common.loader.AbstractLoader;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * 
 * Download engine to get fund prices from Financial Express's broadsheet web site.
 * The service retrieves daily prices in different categories, namely,
 * unit trust, investment trust, life, and offshore funds.
 * 
 * Sample URL: http://webfund5.financialexpress.net/broadsheet/broadsheet.wsp?format=tabloid
 * 
 */ 

public class UKFundDownloadEngine extends AbstractDownloadEngine {

    /**
     * Every error message and label used below is looked up by key in this scheduler bundle.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);

	/**
	 * ISO-8859-1 maps each byte to exactly one character, so decoding a downloaded page never
	 * fails or drops bytes, whatever the server sent.
	 */
	public static String ENCODING_SOURCE = "ISO-8859-1";   // we need the property to renormalise using original encoding

    // the minimum number of work that must be completed (for all categories) for the whole job to be considered a success
    private static int MIN_WORK_COMPLETED = 2;

    /**
     * extractQuote matches these suffixes with endsWith to choose the fund type, so a URL that
     * carries the unittype parameter anywhere but at its very end gets no fund type.
     */
    private static String URL_SUFFIX_UNIT_TRUST = "unittype=U";

    private static String URL_SUFFIX_LIFE = "unittype=L";

    private static String URL_SUFFIX_OFFSHORE = "unittype=F";

    private static String URL_SUFFIX_INV_TRUST = "unittype=I";

    /**
     * Shared by all instances. If construction fails in the static block it stays null, and each
     * ISIN lookup in extractQuote(String[]) then throws and is collected as an exception for that
     * ISIN.
     */
    private static SymbolDAO dao = null;

    // fund prices for domestic UK unit trust
    private String unitURL = null;

    // fund prices for domestic life funds
    private String lifeURL = null;

    /**
     * Offshore broadsheet URL; while null, download skips the offshore section and
     * getJobDescription leaves it out.
     */
    private String offshoreURL = null;

    // fund prices for investment trust
    private String trustURL = null;

    // <Integer fund manager id, GvCategory asset manager>
    private HashMap managers = new HashMap();

    // <String fund manager code, Integer fund manager id>
    private HashMap managerIds = new HashMap();

    /**
     * Maps a short symbol code to a temporary id, so that a symbol read again in extractQuote
     * keeps the id it was given.
     */
    private HashMap symbolIds = new HashMap();

    /**
     * Rebuilt from the bundle on each call to getJobDescription, so earlier values are discarded.
     */
    private String desc = null;  // job description

    /**
     * Shared parser for two-digit day, two-digit month and four-digit year separated by slashes,
     * used only by parseDate.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    static {
        try {
            // Any failure, errors included, is logged and swallowed so the class still loads, with
            // dao left null.
            dao = new SymbolDAO();
        } catch (Throwable t) {
        	PluginLogManager.getLogger(UKFundDownloadEngine.class).error(t.getMessage(), t);
        }
    }
    
    /**
     * Sets up the URL from which fund prices of domestic UK unit trust are retrieved.
     * @param v the URL for retrieving unit trust prices.
     */ 
    public void setUnitTrustPriceURL(String v) {
        // Each of these four URLs stays null until set, and a null URL makes download skip that
        // section entirely.
        this.unitURL = v;
    }
    
    /**
     * Sets up the URL from which fund prices of domestic UK investment trust are retrieved.
     * @param v the URL for retrieving investment trust prices.
     */ 
    public void setInvestmentTrustPriceURL(String v) {
        this.trustURL = v;
    }

    /**
     * Sets up the URL from which fund prices of domestic UK life funds are retrieved.
     * @param v the URL for retrieving life fund prices.
     */ 
    public void setLifeFundPriceURL(String v) {
        this.lifeURL = v;
    }

    /**
     * Sets up the URL from which fund prices of offshore UK are retrieved.
     * @param v the URL for retrieving offshore fund prices.
     */ 
    public void setOffshoreFundPriceURL(String v) {
        this.offshoreURL = v;
    }

    /**
     * Extracts fund management company by visiting the URL of a category.
     * The sample format is as follows:
     * [{mD:['manager code',"manager company name"]},]
     * @param res the URL to begin the retrieval of the list.
     * @return the response pertaining to the operation.
     */  
    public DownloadResponse extractAssetManager(String res) {
        if (res == null) {
            throw new InvalidParameterException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter"));
        }
        List exceptions = new ArrayList();
        String url = res;
        
        DownloadResponse response = new DownloadResponse();
        String line = null;
        BufferedReader buffer = null;
        String rawData = null;

        String name = null;
        String code = null;
        String[] fields = null;

        Integer id = null;
        
        Date start = new Date();  // need start and end time to calculate the elapsed time
        
        int total = 0;
        int count = 0;

        try {
            // The page is fetched as raw bytes so that it can be decoded with the source encoding
            // rather than a platform default.
            byte[] content = (byte[])HTTPClientUtil.retrieveResource(url, HTTPClientUtil.RESPONSE_TYPE_BYTES);

            // decode the byte array using the source encoding
            String p = new String(content, ENCODING_SOURCE);

            buffer = new BufferedReader(new StringReader(p));

            // Both parent categories are announced before any manager category, so listeners
            // already hold the parent when a child that refers to it arrives.
            fireDataAvailable(GVSchedulerConstant.CATEGORY_UK_FUND);
            fireDataAvailable(GVSchedulerConstant.CATEGORY_UK_ASSET_MANAGER);

            // Reading stops early on interruption; managers already fired stay with the listeners
            // and are included in count.
            while ((line = buffer.readLine()) != null && !isInterrupted()) {
                /* Sample lines
                 *
                 * [{mD:['E','Europe (excluding UK) Equity Unit Trusts']},
                 * [{mD:['H','High Yield Unit Trust']},
                 *
                 * we skip the first five characters and the last three characters
                 */
                if (line.length() > 0 && line.indexOf("{mD:[") > -1) {
                	// Drops the five-character prefix and the last three characters, e.g.
                	// "[{mD:['E','Europe']}," becomes "['E','Europe'". A line shorter than eight
                	// characters makes substring throw, and the outer catch then ends the whole
                	// read.
                	rawData = line.substring(5, line.length() - 3);
                	if (rawData != null) {
	        			// AbstractLoader.parseLine splits the text into fields; a line that yields
	        			// fewer than two fields fires no category but is still counted below.
	        			fields = AbstractLoader.parseLine(rawData);
                        if (fields != null && fields.length >= 2) {
	                        name = fields[1]; // description of the fund management company        	
	                        code = fields[0]; // code for the company
	                        
	                        // A code seen before, in this call or an earlier one on the same
	                        // instance, keeps its id, and its entry in managers is replaced by the
	                        // new category carrying the latest name.
	                        id = (Integer)managerIds.get(code); // check if an id has been created for this company
	                        if (id == null) {
	                        	id = TempIdGenerator.generate();
	                        }
	                        
	                        GvCategory cat = new GvCategory();
	                        cat.setDescription(name);
	                        cat.setId(id);
	                        // The parent is the UK asset-manager category; extractQuote(String[])
	                        // later recognises a fund's manager by matching this parent's
	                        // description.
	                        cat.setParent(GVSchedulerConstant.CATEGORY_UK_ASSET_MANAGER);
	                        cat.setVersion(Integer.valueOf(0));

	                        managers.put(id, cat);
	                        managerIds.put(code, id);
	                        
	                        fireDataAvailable(cat);
	
	                        cat = null;
		                }
                        // Counted for every marker line that reached parseLine, including those
                        // that produced no category.
                        count++; // the number of records we have actually processed
                	}
                }
            }

        } catch (Throwable t) {
            String[] params = {url}; 
            // Any failure, the download itself included, ends the loop. Records processed up to
            // that point stay counted, and the URL is named in the recorded exception.
            Exception ex = new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.processingURL", params), t);
            exceptions.add(ex);
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (Throwable t) {
                }
            }
        }
        
        // No separate total is known for manager lists, so total simply equals the number
        // processed.
        total = count;
                        
        Date end = new Date();  

        response.setElapsedTime(end.getTime() - start.getTime());
        response.setExceptions(exceptions);
        response.setTotalWork(total);
        response.setWorkCompleted(count);

        return response;
    }

    /**
     * Extracts fund sectors classified by Financial Express (not used).
     * @param res the URL to begin the retrieval of the list.
     * @return the response pertaining to the operation.
     */  
    private DownloadResponse extractSector(String res) {
        if (res == null) {
            throw new InvalidParameterException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter"));
        }
        
        Date start = new Date();
        DownloadResponse response = new DownloadResponse();
        List exceptions = new ArrayList();
        
        int total = 0;
        int count = 0;
            
        exceptions.add(new UnsupportedOperationException());

        Date end = new Date();  

        response.setElapsedTime(end.getTime() - start.getTime());
        response.setExceptions(exceptions);
        response.setTotalWork(total);
        response.setWorkCompleted(count);

        return response;
    }

    /**
     * Extracts fund quotes from all categories.
     * @param list the ISIN of the fund whose quote to be extracted.
     * @return the response pertaining to the operation.
     */  
    public DownloadResponse extractQuote(String[] list) throws Throwable {
    	if (list == null) {
            throw new InvalidParameterException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter"));
        }

    	DownloadResponse response = new DownloadResponse();
    	DownloadResponse itemResponse = null;
        List exceptions = new ArrayList();
        Set types = new HashSet();
        
        int total = 0;
        int count = 0;
            
        Date start = new Date();   // need to capture start and end time to calculate the elapsed time

        // Base broadsheet address; the manager identifier and a fund-type suffix are appended to
        // it for each fund.
        String url = "http://webfund5.financialexpress.net/broadsheet/broadsheet.wsp?format=tabloid&managercode="; // base url

        String code = null;
        GvSymbol symbol = null;
        GvCategory company = null;
        
        Iterator iterator = null;

        for (int i = 0; i < list.length; i++) {
            try {
            	// The ISIN is looked up on the default UK exchange; an unknown ISIN returns null
            	// and is skipped without any exception.
            	symbol = dao.findSymbol(GVSchedulerConstant.DEFAULT_UK_EXCHANGE.getCode(), list[i]);
            	if (symbol != null) {
                	Set set = symbol.getGvSymbolCategories();
                	
                	// A fund with no categories at all is skipped, because neither a manager nor a
                	// fund type can be found for it.
                	if (set != null && set.size() > 0) {
                		iterator = set.iterator();
                		boolean found = false;
                		
                		// First pass: finds the first category whose parent has the asset-manager
                		// description. After the break, company still holds that match, and the
                		// URLs below are built from it.
                		while (iterator.hasNext()) {
                			company = ((GvSymbolCategory)iterator.next()).getGvCategory();
                			if (company != null && company.getParent() != null) {
                    			if (company.getParent().getDescription() != null 
                    					&& company.getParent().getDescription().equals(GVSchedulerConstant.CATEGORY_UK_ASSET_MANAGER.getDescription())) {
                    				found = true;
                					break;                    					
                    			}	
                			}
            			}

                		if (!found) {
                			// no asset manager is associated with this fund
                			continue;
                		}
                		
                		Iterator it = set.iterator();
                		GvCategory cat = null;
                		
                		// Second pass: each investment-trust or unit-trust category on the fund
                		// adds one broadsheet URL; life and offshore categories add none.
                		while (it.hasNext()) {
                			// try to get the fund type associated with this fund
                			cat = ((GvSymbolCategory)it.next()).getGvCategory();
                			if (cat != null && cat.getDescription() != null) {
                				if (cat.getDescription().equals(GVSchedulerConstant.CATEGORY_UK_INVESTMENT_TRUST.getDescription())) {
                        			// The manager category's description, URL-encoded as UTF-8, is
                        			// sent as the managercode parameter. Because types is a set,
                        			// funds sharing a manager and a type yield one URL, e.g. ten
                        			// unit-trust ISINs under one manager cause a single download.
                        			code = URLEncoder.encode(company.getDescription(), "UTF-8");
                        			types.add(new StringBuffer(url).append(code).append("&").append(URL_SUFFIX_INV_TRUST).toString());	
	                    		} else if (cat.getDescription().equals(GVSchedulerConstant.CATEGORY_UK_UNIT_TRUST.getDescription())) {
                        			code = URLEncoder.encode(company.getDescription(), "UTF-8");
                        			types.add(new StringBuffer(url).append(code).append("&").append(URL_SUFFIX_UNIT_TRUST).toString());	
		                        }
                			} 
                		}

                		// Logs the manager whose broadsheets were queued for this ISIN.
                		PluginLogManager.getLogger(UKFundDownloadEngine.class).info(new StringBuffer("** going to retrieve quotes for ").append(company.getDescription()).toString());
                	}
            	}
            } catch (Throwable t) {
                // A failure for one ISIN is collected and the loop moves on to the next ISIN.
                exceptions.add(t);                	
            }
        }
        
        iterator = types.iterator();
        String item = null;
        boolean problem = true;

        while (iterator.hasNext()) {
            try {
                item = iterator.next().toString();
                // follow is false, so only the first page of each queued broadsheet is read.
                itemResponse = extractQuote(item, false); // go to each broadsheet and retrieve quotes only

                // problem is reset for every URL, so an error on one broadsheet does not count
                // against the next.
                problem = true; 

                if (itemResponse != null && itemResponse.getExceptions() != null && itemResponse.getExceptions().size() > 0) {
                    exceptions.addAll(itemResponse.getExceptions());
                } else {
                    problem = false;
                }

                if (!problem) {
                    // Counts broadsheets that came back without exceptions, not quotes, e.g. three
                    // URLs of which one reports an error give 2.
                    count++; // the number of records we have actually processed
                }
            } catch (Throwable t) {
                exceptions.add(t);                	
            }
        }
        
        total = count;  // for quotes, the total is the same as the work completed
            
        Date end = new Date();  

        response.setElapsedTime(end.getTime() - start.getTime());
        response.setExceptions(exceptions);
        response.setTotalWork(total);
        response.setWorkCompleted(count);

        return response;
    }
    
    /**
     * Goes to a broadsheet web page and extracts fund quotes for a specific fund management company and fund type 
     * @param res the URL to begin the retrieval of the list.
     * @param follow follow through to the next page and so on until no more pages to process
     * @return the response pertaining to the operation.
     */  
    public DownloadResponse extractQuote(String res, boolean follow) {
        if (res == null) {
            throw new InvalidParameterException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter"));
        }
        
        Date start = new Date();
        
        String url = res;
    	
    	// The first page starts downloading in a background thread at once, so the fetch overlaps
    	// with firing the category objects below; thread.join in the loop waits for it to finish.
    	DownloadThread thread = new DownloadThread(url);
    	thread.start();

        String quoteDate = null;
        String managerCode = null;
        String symbol = null;
        String name = null;

        Double NAV = null;
        Double price = null;

        DownloadResponse response = new DownloadResponse();
        
        List exceptions = new ArrayList();
        
        int total = 0;
        int workCompleted = 0;
        int count = 0;
        
        // The quote date carries over from one line to the next: a fund whose detail page lacks an
        // update time reuses the previous fund's date. Until a date is found it is empty, and
        // parseDate turns an empty string into null.
        String date = "";
        
        // the number of records processed on the previous page
        int previousCount = 0;

    	// Counts IOExceptions across all pages; it is compared with the inherited
    	// MAX_DOWNLOAD_FAILURE.
    	int ioExceptionCount = 0;
    	
    	// Holds the last data line of the current page; the next-page request takes its id from
    	// it.
    	String lastLine = "";
    	
    	String lastId = "";
    	
        // a line in the downloaded HTML file       
        String line = null;
        
        // extracted content from the original line
        String rawData = null;

        // the 'date' parameter is added to the raw data to be used by database exports
        String data = null;

        BufferedReader buffer = null;
        
        boolean exit = false;

        String[] fields = null;

        // StringTokenizer treats each character of this string as a separate delimiter, so fields
        // are split at every double quote and every comma, and empty tokens are dropped.
        String tokens = "\",\"";

        // The per-fund detail page uses the same address with broadsheet.wsp replaced by
        // dataFrame.wsp; only the first occurrence is replaced.
        String detailsURL = url.replaceFirst("broadsheet.wsp", "dataFrame.wsp");
        String dateURL = null;
        
        String p = null;

    	// The exchange is fired first so listeners have it before any symbol that refers to it.
    	fireDataAvailable(GVSchedulerConstant.DEFAULT_UK_EXCHANGE);
    	
        GvCategory type = null;
        
        // The fund type comes from the URL's ending. A URL with no recognised suffix leaves type
        // null, and its funds then get no fund-type link.
        if (res.endsWith(URL_SUFFIX_UNIT_TRUST)) {
        	type = GVSchedulerConstant.CATEGORY_UK_UNIT_TRUST;
        } else if (res.endsWith(URL_SUFFIX_INV_TRUST)) {
        	type = GVSchedulerConstant.CATEGORY_UK_INVESTMENT_TRUST;
        } else if (res.endsWith(URL_SUFFIX_LIFE)) {
        	type = GVSchedulerConstant.CATEGORY_UK_LIFE;
        } else if (res.endsWith(URL_SUFFIX_OFFSHORE)) {
        	type = GVSchedulerConstant.CATEGORY_UK_OFFSHORE;
        }
        
        // pass the fund categories down to the listeners
    	fireDataAvailable(GVSchedulerConstant.CATEGORY_UK_FUND);
    	// All four fund types are announced whichever type this URL covers.
    	fireDataAvailable(GVSchedulerConstant.CATEGORY_UK_UNIT_TRUST);
    	fireDataAvailable(GVSchedulerConstant.CATEGORY_UK_INVESTMENT_TRUST);
    	fireDataAvailable(GVSchedulerConstant.CATEGORY_UK_LIFE);
    	fireDataAvailable(GVSchedulerConstant.CATEGORY_UK_OFFSHORE);

        // Paging continues while a page has at least as many records as the one before, and the
        // first pass passes because 0 >= 0. Example: pages of 50, 50 and 12 records stop after the
        // third even if follow queued another page, since 12 < 50.
        while (count >= previousCount && !exit && !isInterrupted()) {
        	try {
        		// we wait until the whole data has finished downloading
            	thread.join();

                byte[] content = thread.getData();
                
                // decode the byte array using the source encoding
                p = new String(content, ENCODING_SOURCE);  
                
                // A page with no data-line marker ends paging and is reported as no data; this
                // also ends a follow-through chain whose next page comes back without funds.
                if (!(p == null || p.indexOf("{fD:[") > -1)) {
                	// the data being sought cannot be found on the page
                    exit = true;

                    String[] params = {url}; 
                    Exception ex = new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.noData", params));
                    exceptions.add(ex);
        	        
                    break;
                }
                
                buffer = new BufferedReader(new StringReader(p));
                
                // we first keep track of the previous count, find the records on this page,
                // and then then mark the count to know how many fund quotes have been processed on this page
                previousCount = count;
                // count is per page, while previousCount keeps the previous page's figure for the
                // loop test.
                count = 0;
                // With lastLine null, non-data lines that come before the first data line of a
                // page are ignored rather than treated as the page end.
                lastLine = null;   // reset
                exit = true;       // stays set unless another page is requested below

                while ((line = buffer.readLine()) != null && !isInterrupted()) {
                	// Per-line values are cleared so nothing from the previous line leaks into
                	// this one.
                	quoteDate = null;
                	managerCode = null;
                	symbol = null;
                	name = null;

                	NAV = null;
                	price = null;

                	if (line.length() > 0) {
                        if (line.indexOf("{fD:[") > -1) {
                            // a line of data
                        	/* Sample line
                        	 *
                        	 * [{fD:['153715','BZV','YF','Fund name','BZV','70.49','70.70','','','77.35',...]},
                        	 */
                        	PluginLogManager.getLogger(UKFundDownloadEngine.class).debug(new StringBuffer("**Processing line: ").append(line).toString());

                            // Strips the "[{fD:" prefix and the last three characters, the same
                            // framing used for manager lines.
                            rawData = line.substring(5, line.length() - 3);
        					
                        	if (rawData != null) {
        	        			StringTokenizer s = new StringTokenizer(rawData, tokens);
        	        			// Lines with fewer than nine tokens are logged and skipped; they
        	        			// are not counted and do not become lastLine.
        	        			if (s.countTokens() >= 9) {
        	        				// The first token is sent as divId and the fourth as code to
        	        				// build the fund's detail-page request.
        	        				String fid = s.nextToken();
        	        				s.nextToken(); // throw-away field
        	        				s.nextToken(); // the other hidden field
        	        				String isin0 = s.nextToken();

                        			// create the url for retrieving the data details
        	        				dateURL = new StringBuffer(detailsURL).append("&id=1&divId=").append(fid).append("&code=").append(isin0).toString();
            	
        	        				String page = null;

        	        				try {
                                		// The detail page is decoded with the platform default
                                		// charset; only the update-time text is read from it.
                                		page = new String((byte[])HTTPClientUtil.retrieveResource(dateURL, HTTPClientUtil.RESPONSE_TYPE_BYTES));
        	        				} catch (Throwable e) {
        	        					String[] params = {dateURL}; 
        	        					Exception ex = new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.processingURL", params), e);
        	        					exceptions.add(ex);
        	        					
        	        					PluginLogManager.getLogger(UKFundDownloadEngine.class).debug(e.getMessage(), e);

        	        					// A failed detail fetch skips the line entirely: it is not
        	        					// counted and not kept as lastLine, so if it was the
        	        					// page's last data line the next-page id comes from the
        	        					// line before it.
        	        					continue;
        	        				}
        	        				
        	        				// The offset 25 is the length of the searched text, so the
        	        				// substring starts just after its opening quote and ends
        	        				// before the next closing quote and semicolon. If the text is
        	        				// absent, date keeps its previous value.
        	        				int dateStart = page.indexOf("dataArr[\"updateTime\"] = \"");
        	        				if (dateStart > -1) {
	        	        				int dateEnd = page.indexOf("\";", dateStart);
	        	        				
	        	        				date = page.substring(dateStart + 25, dateEnd);
        	        				}
                			
	                        		// add the date as the first field for the data export valid file format
	                        		data = new StringBuffer(date).append(DatabaseExporter.SEPARATOR).append(rawData).toString();
		
	                        		fields = AbstractLoader.parseLine(data);
	                        		
	                        		// Exactly eleven fields are required, the date plus ten from
	                        		// the page; any other count fires no quote, but the line is
	                        		// still counted below.
	                        		if (fields != null && fields.length == 11) {
		                        		quoteDate = fields[0];
		                        		managerCode = fields[2];
		                                symbol = fields[4]; // shorter code
		                                name = fields[3]; // fund name
		                                
		                        		try {
		                            		// NAV becomes the closing value. When it is zero,
		                            		// field 7 replaces it and price stays null; otherwise
		                            		// field 6 becomes the high. E.g. fields 5 to 7 of
		                            		// 1.20, 1.25, 1.30 give close 1.20 and high 1.25,
		                            		// while 0, 1.25, 1.30 give close 1.30 and no high.
		                            		NAV = AbstractLoader.parseDouble(fields[5]);
		                            		
		                            		if (NAV == 0) { // fall back to another price field if the NAV is zero
		                                		NAV = AbstractLoader.parseDouble(fields[7]);
		                            		} else {
		                                		price = AbstractLoader.parseDouble(fields[6]);
		                            		}
		                                		
		                                	GvSymbol s1 = new GvSymbol();
		                                	
			                                // Reuses the id already stored for this short code,
			                                // otherwise issues a new temporary id.
			                                Integer sid = (Integer)symbolIds.get(symbol);
			                                if (sid == null) {
			                                	sid = TempIdGenerator.generate();
			                                }
			                                
			                                s1.setId(sid);
		                                	s1.setSymbol(symbol);
		                                	s1.setDescription(name);
		                                	s1.setGvExchange(GVSchedulerConstant.DEFAULT_UK_EXCHANGE);
		                                	s1.setVersion(Integer.valueOf(0));
		                                	
		                                	// The symbol is fired before its quote so listeners
		                                	// can resolve the quote's symbol.
		                                	fireDataAvailable(s1);

		                                	GvQuote quote = new GvQuote();
		                                	GvQuoteId q = new GvQuoteId();
		                                	// An empty quote date gives a null date here, and an
		                                	// unparseable one throws into the catch below.
		                                	q.setDate(parseDate(quoteDate));
		                                	q.setGvSymbol(s1);
		                                	
		                                	quote.setId(q);
		                                	quote.setCloze(NAV);
		                                	quote.setHigh(price);
		                                	quote.setLastupdate(new Date());

		                                	fireDataAvailable(quote);
		                                	
			                                // Counts quotes actually fired; both the total and the
			                                // completed work in the response come from this
			                                // figure.
			                                workCompleted++; // the number of quotes we have actually processed

			                                // fire information about fund manager
			                                Integer id = (Integer)managerIds.get(managerCode);
			                                if (id != null) {
			                                    GvCategory manager = (GvCategory)managers.get(id);

			                                    if (manager != null) {
			                                        // associate the fund with an asset manager
			                                    	GvSymbolCategory cat = new GvSymbolCategory();
			                                    	// Every link gets its own fresh temporary id.
			                                    	cat.setId(TempIdGenerator.generate());
			                                        cat.setGvSymbol(s1);
			                                        cat.setGvCategory(manager);
			                                        
			                                        fireDataAvailable(cat);

			                                        cat = null;
			                                    }

			                                    if (type != null) {
			                                        // associate the fund with its fund type
			                                    	GvSymbolCategory cat = new GvSymbolCategory();
			                                    	cat.setId(TempIdGenerator.generate());
			                                        cat.setGvSymbol(s1);
			                                        cat.setGvCategory(type);
			                                        
			                                        fireDataAvailable(cat);

			                                        cat = null;
			                                    }	                                	
			                                }

			                                s1 = null;
			                                quote = null;

			                                PluginLogManager.getLogger(UKFundDownloadEngine.class).debug(new StringBuffer("..End of processing line: ").append(data).toString());	                                
		                        		} catch (Throwable t) {
		                                	// A parse or listener failure for one fund is recorded
		                                	// and the page goes on; the line is still counted
		                                	// below.
		                                	exceptions.add(t);                	
		                        		}
	                        		}

	        	                    // Counts every line that had enough tokens, whether or not its
	        	                    // quote was fired; this figure drives the page-size test in
	        	                    // the loop condition.
	        	                    count++; // the number of records processed on this page
	                                
	                                lastLine = line;
                        		} else {
                                	PluginLogManager.getLogger(UKFundDownloadEngine.class).debug(new StringBuffer("Invalid # of tokens : ").append(s.countTokens()).toString());	        	        				
        	        			}
        	        		} else {
        	        			// empty
                            	PluginLogManager.getLogger(UKFundDownloadEngine.class).debug("Empty line!");	        	        				
        	        		}
                        } else {
                        	// The first non-data line after some data lines marks the end of this
                        	// page's data. The fund id runs from six characters after the marker
                        	// up to the next double quote.
                        	if (lastLine != null && lastLine.length() > 1) {
                        		int marker = lastLine.indexOf("{fD:[");
                        		int end = lastLine.indexOf("\"", marker + 7);
                        		
                                lastId = lastLine.substring(marker + 6, end);
                                	
                                if (follow) { // we go through the set until there is no more
                            		if (res.indexOf("unittype=") > -1) {  // the url suffix exists, which we are filtering by fund type
                                    	// The next-page URL is built from the original res, not
                                    	// from the current url, with lastId as the continuation
                                    	// id; a URL without a unittype parameter defaults to unit
                                    	// trusts.
                                    	url = new StringBuffer(res).append("&format=tabloid&id=").append(lastId).append("&cont=0").toString();
                            		} else {
                                    	url = new StringBuffer(res).append("?unittype=U&format=tabloid&id=").append(lastId).append("&cont=0").toString();
                            		}
                            		
                                	// The next page downloads in the background, and the break
                                	// leaves the rest of this page unread; the loop's join then
                                	// waits for the new thread.
                                	thread = new DownloadThread(url); // kickoff another thread in the background
                                	exit = false;
                                	thread.start();

                                    break;
                                }  else {
                            	    PluginLogManager.getLogger(UKFundDownloadEngine.class).info(new StringBuffer("..exit because no follow through, last id = ").append(lastId).toString());
                                    // do exit at this point regardless of the remaining lines
                                    exit = true;
                                    break;
                                }
                        	}
                        }
                	}
                }
            } catch (IOException ioe) {
            	// IOExceptions up to the inherited limit are printed and counted, and the loop
            	// runs again, joining whichever thread is current. Past the limit, one summary
            	// exception is recorded and paging stops.
            	if (ioExceptionCount > MAX_DOWNLOAD_FAILURE) {
                	String[] params = {Integer.toString(ioExceptionCount)}; 
                    Exception ex = new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.excessiveIOException", params), ioe);
                    exceptions.add(ex);
                    exit = true;
                } else {
                    ioe.printStackTrace();
            		
            		ioExceptionCount++;
                }
            } catch (Throwable t) {                            
            	// Any other failure records the line and URL being processed and ends paging;
            	// quotes already fired stay counted.
            	PluginLogManager.getLogger(UKFundDownloadEngine.class).debug(t.toString(), t);

            	String[] params = {line, url}; 
                Exception ex = new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "error.processingLine", params), t);
                exceptions.add(ex);

                break;
            } finally {
                // The reader is closed after every page, whether parsing finished or failed.
                if (buffer != null) {
                    try {
                        buffer.close();
                    } catch (Throwable t) {
                    }
                }
            }
        }

        total = workCompleted;  // for quotes, the total is the same as the work completed
        Date end = new Date();  
        
        response.setElapsedTime(end.getTime() - start.getTime());
        response.setExceptions(exceptions);
        response.setTotalWork(total);
        response.setWorkCompleted(workCompleted);

        return response;
    }
    
    private class PrepareDataThread extends Thread {
        private String line = null;
    	
        private String data = null;
    	
    	public PrepareDataThread(String line) {
            this.line = null;
    	}
    	
    	public String getData() {
    		return data;
    	}
    	
    	public void run() {
    	}
    }
    
    /**
     * Null or empty text gives null instead of an exception; other text goes to the shared
     * dd/MM/yyyy parser, and a ParseException is passed to the caller.
     */
    public static Date parseDate(String date) throws ParseException {
        if (date != null && date.length() > 0) {
            return dateFormat.parse(date);
        }
        
        return null;
    }
    
    public static void main(String[] args) {
        // args[0] is the broadsheet URL and args[1] the output directory.
        if (args.length < 2) {
            System.out.println("Usage: java " + UKFundDownloadEngine.class.getName() + " <URL> " + " <DOWNLOAD DIRECTORY>");
            return;            
        }

        FileDataAdapter adapter = null; 
        QuoteFileDataAdapter quoteDataAdapter = null; 
        CategoryFileDataAdapter categoryAdapter = null; 

        String statFileName = "stat-uk.log";
        
        try {
            File file = null;
            FileWriter fileWriter = null;
            
            ExchangeExporter dataExporter = new ExchangeExporter();
            // Each exporter derives its file name from the output directory. The quote and
            // symbol-category adapters also receive the symbol and category file names so their
            // rows can refer to entries in those files.
            String dataFilename = dataExporter.constructFilename(args[1]);
            adapter = new FileDataAdapter(dataFilename, dataExporter);

            SymbolExporter symbolExporter = new SymbolExporter();
            String symbolFilename = symbolExporter.constructFilename(args[1]);
            SymbolFileDataAdapter symbolAdapter = new SymbolFileDataAdapter(symbolFilename, symbolExporter);

            QuoteExporter quoteExporter = new QuoteExporter();
            String quoteFilename = quoteExporter.constructFilename(args[1]);
            quoteDataAdapter = new QuoteFileDataAdapter(quoteFilename, symbolExporter.constructFilename(args[1]), quoteExporter);

            CategoryExporter categoryExporter = new CategoryExporter();
            String categoryFilename = categoryExporter.constructFilename(args[1]);
            categoryAdapter = new CategoryFileDataAdapter(categoryFilename, categoryExporter);

            SymbolCategoryExporter s = new SymbolCategoryExporter();
            SymbolCategoryFileDataAdapter symbolCatAdapter = new SymbolCategoryFileDataAdapter(s.constructFilename(args[1]), symbolExporter.constructFilename(args[1]), categoryExporter.constructFilename(args[1]), s);

            UKFundDownloadEngine engine = new UKFundDownloadEngine();
            
            // All five adapters receive every object the engine fires.
            engine.addDataListener(adapter);
            engine.addDataListener(quoteDataAdapter);
            engine.addDataListener(symbolAdapter);
            engine.addDataListener(categoryAdapter);
            engine.addDataListener(symbolCatAdapter);
            
            Date start = null;
            Date end = null;
            
            // FUND PRICE HANDLING

            start = new Date();
            // Managers are extracted first so that the quote pass can link funds to them through
            // the shared maps; the response of this step is discarded.
            engine.extractAssetManager(args[0]);
            end = new Date();

            PluginLogManager.getLogger(UKFundDownloadEngine.class).info(new StringBuffer("Time to extract categories from ").append(args[0]).append(": ").append(end.getTime() - start.getTime()).toString());

            start = new Date();
            // follow is true, so all pages are walked until paging stops.
            DownloadResponse quoteResponse = engine.extractQuote(args[0], true);  // follow through
            end = new Date();
            PluginLogManager.getLogger(UKFundDownloadEngine.class).info(new StringBuffer("Time to extract quotes from ").append(args[0]).append(": ").append(end.getTime() - start.getTime()).toString());
            
            file = new File(new StringBuffer(args[1]).append(File.separator).append(statFileName).toString());
            // Opened in append mode, so each run adds one line to stat-uk.log in the output
            // directory.
            fileWriter = new FileWriter(file, true);

            fileWriter.write(new StringBuffer().append(new Date()).append(" ").append(args[0]).append(quoteResponse.toString()).toString());
            fileWriter.flush();
            fileWriter.close();
            
            engine.close();
        } catch (Throwable t) {
        	// Any failure is only logged; the process still ends normally.
        	PluginLogManager.getLogger(UKFundDownloadEngine.class).error(t.getMessage(), t);
        }
    }
    
    /**
     * Download job for the whole UK engine. Takes fund prices from a specific URL depending
     * the category of the entire data extraction.
     */ 
    public void download() throws Exception {
        DownloadResponse response = new DownloadResponse();
        // The exception list is created up front so the addAll calls below never meet null.
        response.setExceptions(new ArrayList());

        DownloadResponse thisResponse = null;
        
        Date start = null;
        Date end = null;

        // Job-log DAO; inside this method it hides the static symbol DAO of the same name.
        JobLogDAO dao = new JobLogDAO();

        GvJobLog log = new GvJobLog(); 
        
        try {
            DatabaseDataAdapter adapter = new DatabaseDataAdapter();

            // A database adapter is registered on each call, next to any listeners already added.
            addDataListener(adapter);

            log.setLastupdate(new Date());
            log.setJobDescription(getJobDescription());
            log.setStatus(GvJobLog.STATUS_BEGIN);
            
            // With no explicit symbols every configured section is downloaded; otherwise only the
            // given ISINs are refreshed.
            if (getSymbols() == null) {
                String section = null;
                String note = null;

                // extract all symbols from the UK engine         
                for (int i = 0; i < 4; i++) {
                    // Sections are visited in the order unit, investment trust, life, offshore. A
                    // null URL leaves section null, so that pass does nothing.
                    if (!isInterrupted()) {
                        switch (i) {
                            case 0:
                                if (unitURL != null) {
                                	section = unitURL;
                                	note = new StringBuffer(".. processed ").append(ResourceBundleUtil.getResourceString(resourceBundle, "unit.long")).toString();
                                }
                                break;
                            case 1:
                                if (trustURL != null) {
                                	section = trustURL;
                                	note = new StringBuffer(".. processed ").append(ResourceBundleUtil.getResourceString(resourceBundle, "trust.long")).toString();
                                }
                                break;
                            case 2:
                                if (lifeURL != null) {
                                	section = lifeURL;
                                	note = new StringBuffer(".. processed ").append(ResourceBundleUtil.getResourceString(resourceBundle, "life.long")).toString();
                                }
                                break;
                            case 3:
                                if (offshoreURL != null) {
                                    section = offshoreURL;
                                	note = new StringBuffer(".. processed ").append(ResourceBundleUtil.getResourceString(resourceBundle, "offshore.long")).toString();
                                }
                                break;
                        }

                        // section is reset to null at the end of each processed pass, so a later
                        // null URL never repeats the previous section.
                        if (section !=  null) {
	                        start = new Date();

	                        // extract fund managers
	                    	PluginLogManager.getLogger(UKFundDownloadEngine.class).info("...extract fund managers..");
	                    	
                            if (!isInterrupted()) {
		                        // Manager extraction runs before quote extraction on the same URL
		                        // so the quote pass can link funds to their managers.
		                        thisResponse = extractAssetManager(section);
		                    }

		                    end = new Date();
		                    
		                    PluginLogManager.getLogger(UKFundDownloadEngine.class).info(new StringBuffer("Time to extract categories from ").append(section).append(": ").append(end.getTime() - start.getTime()).toString());
	
		                    if (thisResponse != null) {
		                        if (thisResponse.getExceptions() != null && thisResponse.getExceptions().size() > 0) {
		                            response.getExceptions().addAll(thisResponse.getExceptions());
		                        }
			                    
		                        // Work is summed over both steps and over all sections into the
		                        // overall response.
		                        response.setTotalWork(response.getTotalWork() + thisResponse.getTotalWork());
			                    response.setWorkCompleted(response.getWorkCompleted() + thisResponse.getWorkCompleted());
		                    }
	
		                    start = new Date();
		                    
                        	PluginLogManager.getLogger(UKFundDownloadEngine.class).info("...extract quotes..");
		                    
		                    if (!isInterrupted()) {
			                    thisResponse = extractQuote(section, true);  // follow through to the next page
		                    }
			                    
			                end = new Date();

			                PluginLogManager.getLogger(UKFundDownloadEngine.class).info(new StringBuffer("Time to extract quotes from ").append(section).append(": ").append(end.getTime() - start.getTime()).toString());
	
			                if (thisResponse != null) {
			                    if (thisResponse.getExceptions() != null && thisResponse.getExceptions().size() > 0) {
			                        response.getExceptions().addAll(thisResponse.getExceptions());
			                    }
				                    
			                    response.setTotalWork(response.getTotalWork() + thisResponse.getTotalWork());
				                response.setWorkCompleted(response.getWorkCompleted() + thisResponse.getWorkCompleted());
			                }
                            
			                // Completion notes gather one line per finished section, and the log
			                // is saved after every section so progress shows while the job runs.
			                if (log.getCompletionDetails() != null) {
			                    log.setCompletionDetails(new StringBuffer(log.getCompletionDetails()).append("\n").append(note).toString());
			                } else {
			                    log.setCompletionDetails(note);
			                }
			                
			                // Each save runs in its own transaction.
			                ORMUtil.beginTransaction();
			                dao.makePersistent(log);
			                ORMUtil.commitTransaction();
			                                
		                    section = null;
		                    note = null;
		                }
	                } else {
                    	PluginLogManager.getLogger(UKFundDownloadEngine.class).info("...interrupted..");
                    	break;
	                }
                }
                
                // The elapsed time uses the last start and end stamps, which bracket only the most
                // recent quote extraction.
                response.setElapsedTime(end.getTime() - start.getTime());
            
                // close is called only on the full-download path, after all sections.
                close();
            } else {
                // extract specific symbols only       
                response = extractQuote(getSymbols());
            }
        } catch (Throwable t) {
            // The failure is added to the response, and the finally block still writes the log.
            if (response != null) {
                response.getExceptions().add(t);
            }
        } finally {
        	log.setLastupdate(new Date());
        	
            if (response != null) {
                // With exceptions the job is cancelled if interrupted, a failure if nothing was
                // completed, and a partial success otherwise.
                if (response.getExceptions() != null && response.getExceptions().size() > 0) {
                    if (this.isInterrupted()) {
                        log.setStatus(GvJobLog.STATUS_CANCELED);
                    } else {
	                	if (response.getWorkCompleted() == 0) {
	                		// no work has been completed
	                        log.setStatus(GvJobLog.STATUS_FAILURE);
	                	} else {
	                		// some work has been completed
	                        log.setStatus(GvJobLog.STATUS_PARTIAL_SUCCESS);
	                	}
                    }

                    Collection errors = response.getExceptions();
                    Iterator iterator = errors.iterator();
                    
                    // All stack traces are joined into one text, which replaces the per-section
                    // notes.
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter writer = new PrintWriter(stringWriter);
                    
                    while (iterator.hasNext()) {
                        Throwable t = (Throwable)iterator.next();
                        t.printStackTrace(writer);
                    }
                    
                    writer.flush();
                    writer.close();
                    
                    String details = stringWriter.toString();
                    if (details != null) {
	                    // Long details are cut to one character less than the column limit.
	                    if (details.length() > GvJobLog.MAX_COMPLETION_DESC_LENGTH) {
		                    log.setCompletionDetails(details.substring(0, GvJobLog.MAX_COMPLETION_DESC_LENGTH - 1));	                    	
	                    } else {                    	
	                        log.setCompletionDetails(details);
	                    }
                    }
                } else {
                    if (this.isInterrupted()) {
                        log.setStatus(GvJobLog.STATUS_CANCELED);
                    } else {
                        // Without exceptions, a full download with two or fewer completed units is
                        // a failure, e.g. 2 fails and 3 succeeds; runs for explicit symbols skip
                        // this check.
                        if (response.getWorkCompleted() <= MIN_WORK_COMPLETED && getSymbols() == null) {
		                	// if the symbols are being extracted manually, we do not check the work completed
                            log.setStatus(GvJobLog.STATUS_FAILURE);
                            log.setCompletionDetails(ResourceBundleUtil.getResourceString(resourceBundle, "error.lowWorkCompleted"));
		                } else {
		                    log.setStatus(GvJobLog.STATUS_SUCCESS);
		                }
                    }
                }
                
                // The final figures are copied into the log, which is saved in its own
                // transaction.
                log.setElapsedTime(response.getElapsedTime());
                log.setTotalWork(response.getTotalWork());
                log.setWorkCompleted(response.getWorkCompleted());

                ORMUtil.beginTransaction();
                dao.makePersistent(log);
                ORMUtil.commitTransaction();
            }
        }
    }
    
    public void finalize() {
        
    }
    
    /**
     * Gets the description for this download engine, which includes the list of fund types, e.g, unit, 
     * trust, life, etc, in addition to the basic description.
     * @return the description for this engine.
     */ 
    public String getJobDescription() {
        // The base description is read again on every call, so changes to the URLs show up at
        // once.
        desc = ResourceBundleUtil.getResourceString(resourceBundle, "fund.download.job.desc.uk");

        // first makes the comma appear only between entries, never before the first one.
        boolean first = true;

        StringBuffer buffer = new StringBuffer();
        
        // Short names are listed in the order unit, life, offshore, trust, for each URL that is
        // set.
        if (unitURL != null) {
            if (!first) {
                buffer.append(",");
            } else {
                first = false;
            }
            
            buffer.append(ResourceBundleUtil.getResourceString(resourceBundle, "unit.short"));
        }
        
        if (lifeURL != null) {
            if (!first) {
                buffer.append(",");
            } else {
                first = false;
            }
            
            buffer.append(ResourceBundleUtil.getResourceString(resourceBundle, "life.short"));
        }
        
        if (offshoreURL != null) {
            if (!first) {
                buffer.append(",");
            } else {
                first = false;
            }
            
            buffer.append(ResourceBundleUtil.getResourceString(resourceBundle, "offshore.short"));
        }
        
        if (trustURL != null) {
            if (!first) {
                buffer.append(",");
            } else {
                first = false;
            }
            
            buffer.append(ResourceBundleUtil.getResourceString(resourceBundle, "trust.short"));
        }
    
        String types = buffer.toString();
        
        // The types text must be longer than one character. When it is empty, or a single
        // character, the group name is appended instead; e.g. unit and trust configured give the
        // base text, " - ", then the unit and trust short names joined by a comma.
        if (types != null && types.length() > 1) {
            desc = new StringBuffer(desc).append(" - ").append(types).toString();    
        } else {
            desc = new StringBuffer(desc).append(" - ").append(this.getGroupName()).toString(); 
        }
        
        return desc;
    }
}
