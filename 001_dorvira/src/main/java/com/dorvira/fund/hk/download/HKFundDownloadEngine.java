/*
 * Scrapes fund prices from paged HTML listings or from per-symbol detail pages, builds symbol,
 * quote, asset-manager category and symbol-category objects, and passes each one to
 * fireDataAvailable for the listeners attached with addDataListener. download() picks the mode. If
 * symbols are set, extractQuote(country, detailsURL, symbols) calls process() once per symbol.
 * Otherwise extractQuote(url, true) walks the listing page by page and opens each fund's detail
 * page. Both modes fire the exchange and the two parent categories before any symbol, and both
 * return a DownloadResponse that download() turns into a persisted job-log status. main() runs the
 * listing mode on its own, with file adapters instead of the database adapter.
 */
package com.dorvira.fund.hk.download;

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
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.ProtocolException;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * Before download() runs, set the country code and either the symbols with a details URL, or a
 * price URL. Every parsed object leaves through fireDataAvailable instead of being returned, so
 * the listeners registered on the engine decide where the data goes.
 */
public class HKFundDownloadEngine extends AbstractDownloadEngine {
    /**
     * Compared with equals() against the country argument of the symbol-mode extractQuote. Any
     * value other than the Taiwan code selects the Hong Kong exchange and categories there.
     */
    public static String COUNTRY_CODE_HONG_KONG = "hk";
    public static String COUNTRY_CODE_TAIWAN = "tw";
    /**
     * Held in upper case because every URL is upper-cased before being tested against these
     * prefixes, which makes the match case-insensitive.
     */
    private static String URL_PREFIX_HK = "HTTP://HK.MORNINGSTAR.COM";
    private static String URL_PREFIX_TW = "HTTP://TW.MORNINGSTAR.COM";
    /**
     * Loaded once when the class initialises. Every error message and the job description are
     * looked up in this bundle by key.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSchedulerConstant.ID);
    /**
     * In listing mode, a run with no collected exceptions and 2 or fewer quotes is still logged as
     * a failure. For example, 2 quotes gives failure and 3 gives success. Symbol mode is exempt.
     */
    private static int MIN_WORK_COMPLETED = 2;
    /**
     * Pattern for the date inside a NAV label's parentheses (four-digit year, month, day,
     * separated by dashes). One instance is shared by every engine.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Start URL of the paged listing, used only when no symbols are set. download() also logs it
     * in either mode.
     */
    private String priceURL = null;
    /**
     * Prefix to which each symbol is appended, with no separator, to form a detail page address in
     * symbol mode.
     */
    private String detailsURL = null;
    /**
     * Picks Taiwan or Hong Kong in symbol mode, and is upper-cased by getJobDescription(), so it
     * must be set before that is called.
     */
    private String countryCode = null;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(final String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * @see AbstractDownloadEngine#download()
     */
    public void download() throws Exception {
        // Stays null if extractQuote throws before returning; in that case neither the catch block
        // nor the normal path persists a job log.
        DownloadResponse response = null;
        JobLogDAO dao = new JobLogDAO();
        GvJobLog log = new GvJobLog();

        try {

            DatabaseDataAdapter adapter = new DatabaseDataAdapter();

            // Routes every fired exchange, category, symbol, quote and link to the database
            // adapter, in addition to any listeners added earlier.
            this.addDataListener(adapter);
            log.setLastupdate(new Date());
            log.setJobDescription(this.getJobDescription());
            // BEGIN is only an in-memory value: the log is written once, at the end, and by then
            // the status below has replaced it.
            log.setStatus(GvJobLog.STATUS_BEGIN);
            // A non-null symbol array selects detail-page mode. Otherwise the listing is walked
            // with follow=true, so every page linked by "Next" is fetched.
            if (this.getSymbols() != null) {
                response = this.extractQuote(this.getCountryCode(), this.getDetailsURL(), this.getSymbols());
            }
            else {
                response = this.extractQuote(this.getPriceURL(), true);
            }
            PluginLogManager.getLogger(HKFundDownloadEngine.class)
                    .info((new StringBuffer()).append("Time to extract quotes from ").append(this.getPriceURL()).append(": ")
                    .append(response.getElapsedTime()).toString());
            // Runs before the status is worked out, so the final log still reflects the response
            // even when close() is the call that fails.
            this.close();
        }
        catch (Throwable e) {
            // Works out the same status as the normal path below, persists it, and then rethrows
            // so the caller still sees the failure.
            log.setLastupdate(new Date());
            if (response != null) {
                // Precedence: collected exceptions come first. An interrupted run is canceled,
                // zero completed work is a failure, and anything else is a partial success.
                if (response.getExceptions() != null && response.getExceptions().size() > 0) {
                    if (this.isInterrupted()) {
                        log.setStatus(GvJobLog.STATUS_CANCELED);
                    }
                    else if (response.getWorkCompleted() == 0) {
                        log.setStatus(GvJobLog.STATUS_FAILURE);
                    }
                    else {
                        log.setStatus(GvJobLog.STATUS_PARTIAL_SUCCESS);
                    }
                    Collection exceptions = response.getExceptions();
                    Iterator iter = exceptions.iterator();
                    // Concatenates the stack trace of every collected exception into one text,
                    // which becomes the log's completion details and is also written to the plugin
                    // log.
                    StringWriter traceBuffer = new StringWriter();
                    PrintWriter writer = new PrintWriter(traceBuffer);
                    Throwable t = null;

                    while (iter.hasNext()) {
                        t = (Throwable) iter.next();
                        t.printStackTrace(writer);
                    }
                    writer.flush();
                    writer.close();
                    log.setCompletionDetails(traceBuffer.toString());
                    PluginLogManager.getLogger(HKFundDownloadEngine.class).info(traceBuffer.toString());
                }
                else if (this.isInterrupted()) {
                    log.setStatus(GvJobLog.STATUS_CANCELED);
                }
                else if (response.getWorkCompleted() <= HKFundDownloadEngine.MIN_WORK_COMPLETED && this.getSymbols() == null) {
                    log.setStatus(GvJobLog.STATUS_FAILURE);
                    log.setCompletionDetails(ResourceBundleUtil.getResourceString(HKFundDownloadEngine.resourceBundle, "error.lowWorkCompleted"));
                }
                else {
                    log.setStatus(GvJobLog.STATUS_SUCCESS);
                }
                log.setElapsedTime(response.getElapsedTime());
                log.setTotalWork(response.getTotalWork());
                log.setWorkCompleted(response.getWorkCompleted());
                // The log is saved in a transaction of its own, opened and committed around the
                // single makePersistent call.
                ORMUtil.beginTransaction();
                dao.makePersistent(log);
                ORMUtil.commitTransaction();
            }
            // Rethrown after logging so the scheduler still receives the original throwable.
            throw e;
        }

        // Normal completion path. It repeats the catch block's status precedence: exceptions, then
        // interruption, then the low-work threshold, then success.
        log.setLastupdate(new Date());
        if (response != null) {
            if (response.getExceptions() != null && response.getExceptions().size() > 0) {
                if (this.isInterrupted()) {
                    log.setStatus(GvJobLog.STATUS_CANCELED);
                }
                else if (response.getWorkCompleted() == 0) {
                    log.setStatus(GvJobLog.STATUS_FAILURE);
                }
                else {
                    log.setStatus(GvJobLog.STATUS_PARTIAL_SUCCESS);
                }
                Collection exceptions = response.getExceptions();
                Iterator iter = exceptions.iterator();
                StringWriter traceBuffer = new StringWriter();
                PrintWriter writer = new PrintWriter(traceBuffer);
                Throwable t = null;

                while (iter.hasNext()) {
                    t = (Throwable) iter.next();
                    t.printStackTrace(writer);
                }
                writer.flush();
                writer.close();
                log.setCompletionDetails(traceBuffer.toString());
                PluginLogManager.getLogger(HKFundDownloadEngine.class).info(traceBuffer.toString());
            }
            else if (this.isInterrupted()) {
                log.setStatus(GvJobLog.STATUS_CANCELED);
            }
            else if (response.getWorkCompleted() <= HKFundDownloadEngine.MIN_WORK_COMPLETED && this.getSymbols() == null) {
                log.setStatus(GvJobLog.STATUS_FAILURE);
                log.setCompletionDetails(ResourceBundleUtil.getResourceString(HKFundDownloadEngine.resourceBundle, "error.lowWorkCompleted"));
            }
            else {
                log.setStatus(GvJobLog.STATUS_SUCCESS);
            }
            log.setElapsedTime(response.getElapsedTime());
            log.setTotalWork(response.getTotalWork());
            log.setWorkCompleted(response.getWorkCompleted());
            // Persists the finished log in its own transaction, as in the catch block.
            ORMUtil.beginTransaction();
            dao.makePersistent(log);
            ORMUtil.commitTransaction();
        }
    }

    /**
     * Fetches listing pages by POST starting at page 1. For every qualifying fund row it downloads
     * the detail page and fires a symbol, a quote, a manager category and a link. With
     * follow=false only one page is processed. Errors are collected in the response rather than
     * thrown, except for a null URL. totalWork is set equal to workCompleted, which counts quotes.
     */
    public DownloadResponse extractQuote(String res, boolean follow) {
        if (res == null) {
            throw new InvalidParameterException(ResourceBundleUtil.getResourceString(HKFundDownloadEngine.resourceBundle, "error.nullParameter"));
        }
        // The trimmed URL is used for the domain, the prefix test and every POST.
        res = res.trim();

        DownloadResponse response = new DownloadResponse();
        // Form fields sent with every POST. Only element 0, the page number, is replaced on each
        // pass.
        NameValuePair params[] = {new NameValuePair("pageno", "1"), new NameValuePair("iqr", "Y"),
                new NameValuePair("previousview", "previousview"), new NameValuePair("currsort", "DisplayName"),
                new NameValuePair("previoussort", "DisplayName"), new NameValuePair("currby", "ASC"),
                new NameValuePair("umbrella", "FundUmbrellaId")};
        String domain = "";

        if (res.indexOf("http://") > -1) {
            domain = res.substring(0, res.indexOf("/", 10));
        }
        // Collects every problem as an Exception. It becomes the response's exception list, which
        // download() reads to choose the job status.
        ArrayList list = new ArrayList();
        String page = null;
        // pageNo is the next page to request, and previousPageNo records it just before the "Next"
        // check. error is true while a page is being retried after one IOException, and start is
        // true while inside the fund block of a page.
        int pageNo = 1;
        int previousPageNo = 0;
        int ioExceptionCount = 0;
        boolean start = false;
        boolean loop = true;
        boolean error = false;
        Date startDate = new Date();
        int totalWork = 0;
        int workCompleted = 0;
        GvCategory parent = null;
        GvExchange exchange = null;

        // The country comes from the URL prefix. The exchange and both categories are fired before
        // any symbol so that listeners receive the parents first. Any other URL adds an invalidURL
        // exception and skips the loop, so the response has zero work.
        if (res.toUpperCase().indexOf(URL_PREFIX_HK) > -1) {
            fireDataAvailable(GVSchedulerConstant.DEFAULT_HK_EXCHANGE);
            fireDataAvailable(GVSchedulerConstant.CATEGORY_HK_FUND);
            fireDataAvailable(GVSchedulerConstant.CATEGORY_HK_ASSET_MANAGER);
            parent = GVSchedulerConstant.CATEGORY_HK_ASSET_MANAGER;
            exchange = GVSchedulerConstant.DEFAULT_HK_EXCHANGE;
            loop = true;
        }
        else if (res.toUpperCase().indexOf(URL_PREFIX_TW) > -1) {
            fireDataAvailable(GVSchedulerConstant.DEFAULT_TW_EXCHANGE);
            fireDataAvailable(GVSchedulerConstant.CATEGORY_TW_FUND);
            fireDataAvailable(GVSchedulerConstant.CATEGORY_TW_ASSET_MANAGER);
            parent = GVSchedulerConstant.CATEGORY_TW_ASSET_MANAGER;
            exchange = GVSchedulerConstant.DEFAULT_TW_EXCHANGE;
            loop = true;
        }
        else {
            String[] args = {res};
            Exception ex = new InvalidParameterException(ResourceBundleUtil.getResourceString(HKFundDownloadEngine.resourceBundle, "error.invalidURL", args));

            list.add(ex);
            loop = false;
        }
        while (loop) {
            try {
                // Interruption is checked before each page request, so at most the page being
                // processed finishes after a cancel.
                if (this.isInterrupted()) {
                    PluginLogManager.getLogger(HKFundDownloadEngine.class).info("..interrupted");
                    break;
                }
                // With follow=false the flag is cleared on the first pass, so the loop ends after
                // this single page is parsed.
                if (loop && !follow) {
                    loop = false;
                }
                // Overwrites the page-number field with the current pageNo, so a retry after an
                // IOException posts the same page again.
                params[0] = new NameValuePair("pageno", (new StringBuffer()).append(pageNo).toString());

                byte responseBody[] = (byte[]) HTTPClientUtil.retrieveResourceByPost(res, params,
                        HTTPClientUtil.RESPONSE_TYPE_BYTES);

                // Decoded with the platform default charset, since no encoding is given.
                page = new String(responseBody);
                error = false;
                // Reads the two characters that start 5 past "Next". If they parse as an integer,
                // another page exists and pageNo advances now, before this page is parsed. For
                // example, "Next" at index 100 gives substring(105, 107). A "Next" fewer than 7
                // characters from the end makes substring throw, and the general catch then stops
                // the loop.
                int nextPos = page.indexOf("Next");

                previousPageNo = pageNo;
                if (nextPos > -1) {
                    String temp = page.substring(nextPos + 5, nextPos + 7);

                    if (temp != null) {
                        try {
                            Integer.parseInt(temp);
                            pageNo++;
                        }
                        catch (Throwable t) {
                            // previousPageNo was set to pageNo just above, so in this branch they
                            // are equal. The page is recorded as missed, pageNo advances, and
                            // continue skips parsing the current page.
                            if (previousPageNo == pageNo) {
                                String[] args = {(new StringBuffer()).append(pageNo).toString()};
                                Exception exception = new Exception(ResourceBundleUtil.getResourceString(
                                        HKFundDownloadEngine.resourceBundle, "error.missedPage", args), t);
                                PluginLogManager.getLogger(HKFundDownloadEngine.class).warn(exception.getMessage(), exception);
                                list.add(exception);
                                pageNo++;
                                continue;
                            }
                        }
                    }
                }
                else if (page.indexOf("error") > -1) {
                    if (previousPageNo == pageNo) {
                        String[] args = {(new StringBuffer()).append(pageNo).toString()};
                        Exception exception = new Exception(ResourceBundleUtil.getResourceString(HKFundDownloadEngine.resourceBundle,
                                "error.missedPage", args));
                        PluginLogManager.getLogger(HKFundDownloadEngine.class).warn(exception.getMessage(), exception);
                        list.add(exception);
                        pageNo++;
                        continue;
                    }
                }
                else {
                    PluginLogManager.getLogger(HKFundDownloadEngine.class).warn((new StringBuffer()).append("Stop at ").append(pageNo).toString());
                    if (pageNo == 1) {
                        String[] args = {(new StringBuffer()).append(pageNo).toString()};
                        Exception exception = new Exception(ResourceBundleUtil.getResourceString(HKFundDownloadEngine.resourceBundle,
                                "error.missedPage", args));

                        list.add(exception);
                    }
                    loop = false;
                }
            }
            catch (ProtocolException protocolEx) {
                PluginLogManager.getLogger(HKFundDownloadEngine.class).debug(protocolEx.toString(), protocolEx);

                String[] args = {res};
                Exception newEx = new Exception(ResourceBundleUtil.getResourceString(HKFundDownloadEngine.resourceBundle,
                        "error.processingURL", args), protocolEx);

                list.add(newEx);
                loop = false;
                continue;
            }
            catch (IOException ioEx) {
                if (ioExceptionCount > this.MAX_DOWNLOAD_FAILURE) {
                    String[] args = {Integer.toString(ioExceptionCount)};
                    Exception newEx = new Exception(ResourceBundleUtil.getResourceString(HKFundDownloadEngine.resourceBundle,
                            "error.excessiveIOException", args), ioEx);

                    list.add(newEx);
                    loop = false;
                    continue;
                }
                ioExceptionCount++;
                if (error) {
                    String[] args = {(new StringBuffer()).append(pageNo).toString()};
                    Exception exception = new Exception(ResourceBundleUtil.getResourceString(HKFundDownloadEngine.resourceBundle,
                            "error.missedPage", args), ioEx);
                    PluginLogManager.getLogger(HKFundDownloadEngine.class).warn(exception.getMessage(), exception);
                    list.add(exception);
                    pageNo++;
                    error = false;
                    continue;
                }
                error = true;
                PluginLogManager.getLogger(HKFundDownloadEngine.class).info((new StringBuffer()).append("Trying to get this page again: ").append(pageNo).toString());
                try {
                    Thread.sleep(1000L);
                }
                catch (Throwable ignored) {
                }
                continue;
            }
            catch (Throwable t) {
                String[] args = {res};
                Exception newEx = new Exception(ResourceBundleUtil.getResourceString(HKFundDownloadEngine.resourceBundle,
                        "error.processingURL", args), t);

                list.add(newEx);
                loop = false;
                continue;
            }
            NodeList lst = null;
            Parser parser = null;
            String temp = null;

            if (page != null) {
                // Extracts every table row of the page. A parse failure is recorded, and the loop
                // then goes on to the next page with nothing parsed from this one.
                parser = new Parser(new Lexer(page));
                NodeFilter filter = new NodeClassFilter(TableRow.class);

                try {
                    lst = parser.extractAllNodesThatMatch(filter);
                }
                catch (ParserException parseEx) {
                    String[] args = {res};
                    Exception newEx = new Exception(ResourceBundleUtil.getResourceString(HKFundDownloadEngine.resourceBundle,
                            "error.processingURL", args), parseEx);

                    list.add(newEx);
                }
            }
            if (lst != null && lst.size() > 0) {
                Node node = null;

                // Reset per page. Rows are treated as funds only from a row containing "SELECTION
                // AVERAGE" until one containing "BENCHMARK INDEX".
                start = false;
                for (int i = 0; i < lst.size(); i++) {
                    if (this.isInterrupted()) {
                        PluginLogManager.getLogger(HKFundDownloadEngine.class).info("..interrupted");
                        break;
                    }
                    node = lst.elementAt(i);
                    if (node.getChildren() != null) {
                        String line = node.getChildren().toString().toUpperCase();

                        if (line.indexOf("SELECTION AVERAGE") > -1) {
                            start = true;
                        }
                        else if (line.indexOf("BENCHMARK INDEX") > -1) {
                            start = false;
                        }
                        // A fund row must have exactly 22 child nodes. The first child of child 2
                        // is expected to be the link to the fund's detail page.
                        if (start && node.getChildren().size() == 22) {
                            Node child = node.getChildren().elementAt(2).getChildren().elementAt(0);

                            if (child instanceof TagNode) {
                                TagNode tag = (TagNode) child;

                                // Only links starting with "/" are followed, because they are
                                // appended to the domain worked out above.
                                if (tag.getAttribute("HREF") != null && tag.getAttribute("HREF").startsWith("/")) {
                                    NodeFilter columnFilter = new NodeClassFilter(TableColumn.class);
                                    NodeList detailNodes = null;
                                    GvQuote quote = null;
                                    GvSymbol symbol = null;

                                    try {
                                        String desc = null;

                                        // The link text is the first guess at the description. The
                                        // regex \x2E removes every period, so "A.B. Fund" becomes
                                        // "AB Fund".
                                        desc = tag.getChildren().elementAt(0).toPlainTextString();
                                        if (desc != null && desc.indexOf(".") > -1) {
                                            desc = desc.replaceAll("\\x2E", "");
                                        }
                                        // Downloads the fund page with "&change_needed=EN"
                                        // appended to its address and keeps only its table cells.
                                        detailNodes = HTTPClientUtil.retrieveResource((new StringBuffer()).append(domain).append(tag.getAttribute("HREF"))
                                                .append("&change_needed=EN").toString(), columnFilter);
                                        if (detailNodes != null && detailNodes.size() > 0) {
                                            for (int j = 0; j < detailNodes.size(); j++) {
                                                Node node2 = detailNodes.elementAt(j);
                                                NodeList children = node2.getChildren();

                                                if (children != null && children.size() >= 1) {
                                                    line = children.elementAt(0).getText().trim();
                                                    // An "As of" cell replaces the description with the
                                                    // non-empty text of the cell two positions earlier.
                                                    // At j < 2 that lookup fails, and the fund is
                                                    // recorded as missed.
                                                    if (line.indexOf("As of") == 0) {
                                                        temp = detailNodes.elementAt(j - 2).toPlainTextString().trim();
                                                        if (temp != null && temp.length() > 0) {
                                                            desc = temp;
                                                        }
                                                    }
                                                    else if (line.indexOf("NAV") == 0) {
                                                        symbol = new GvSymbol();
                                                        symbol.setId(TempIdGenerator.generate());

                                                        String href = tag.getAttribute("HREF").toUpperCase();
                                                        int begin = href.indexOf("SYMBOL=");

                                                        if (begin > -1) {
                                                            symbol.setSymbol(href.substring(begin + 7));
                                                        }
                                                        else {
                                                            symbol.setSymbol(symbol.getId().toString());
                                                        }
                                                        symbol.setDescription(desc);
                                                        symbol.setGvExchange(exchange);
                                                        // The symbol is fired even if no quote can be built
                                                        // for it below.
                                                        fireDataAvailable(symbol);

                                                        // The date text lies between the first "(" and ")"
                                                        // of the NAV label. A label without both makes
                                                        // substring throw, and the fund is recorded as
                                                        // missed.
                                                        String d = line.substring(line.indexOf("(") + 1, line.indexOf(")"));

                                                        // Text of 5 characters or fewer yields no quote.
                                                        // Longer text that does not match the date pattern
                                                        // throws and is caught as a missed fund.
                                                        if (d != null && d.length() > 5) {
                                                            GvQuoteId id = new GvQuoteId();

                                                            id.setDate(this.parseDate(d));
                                                            id.setGvSymbol(symbol);
                                                            quote = new GvQuote();
                                                            quote.setId(id);
                                                            // The closing value comes from the cell right after
                                                            // the NAV label and the high from five cells after
                                                            // it. A failure only leaves that field unset, and
                                                            // the quote is still fired.
                                                            try {
                                                                quote.setCloze(AbstractLoader.parseDouble(detailNodes.elementAt(j + 1).getChildren().elementAt(0)
                                                                        .getText()));
                                                            }
                                                            catch (Throwable t) {
                                                                PluginLogManager.getLogger(HKFundDownloadEngine.class).info(t.getMessage(), t);
                                                            }
                                                            try {
                                                                quote.setHigh(AbstractLoader.parseDouble(detailNodes.elementAt(j + 5).getChildren().elementAt(0)
                                                                        .getText()));
                                                            }
                                                            catch (Throwable ignored) {
                                                            }
                                                            quote.setLastupdate(new Date());
                                                            fireDataAvailable(quote);
                                                            // Counts quotes, not symbols or pages, so this is
                                                            // what download() compares with the minimum.
                                                            workCompleted++;
                                                        }
                                                        try {
                                                            // Every outcome below ends the cell loop with break,
                                                            // so at most one NAV cell per fund is used.
                                                            GvCategory manager = this.findAssetManager(detailNodes, parent);

                                                            if (manager != null) {
                                                                fireDataAvailable(manager);
                                                                GvSymbolCategory symCat = new GvSymbolCategory();

                                                                symCat.setId(TempIdGenerator.generate());
                                                                symCat.setGvCategory(manager);
                                                                symCat.setGvSymbol(symbol);
                                                                fireDataAvailable(symCat);
                                                                break;
                                                            }
                                                            PluginLogManager.getLogger(HKFundDownloadEngine.class).info(
                                                                    (new StringBuffer()).append("..cannot find manager for ").append(symbol.getSymbol())
                                                                    .toString());
                                                            break;
                                                        }
                                                        catch (Throwable t) {
                                                            PluginLogManager.getLogger(HKFundDownloadEngine.class).info(
                                                                    (new StringBuffer()).append("..cannot find manager for ").append(symbol.getSymbol())
                                                                    .toString(), t);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else {
                                            PluginLogManager.getLogger(HKFundDownloadEngine.class).warn(
                                                    (new StringBuffer()).append("No data for ").append(tag.toPlainTextString()).toString());
                                        }
                                        detailNodes = null;
                                    }
                                    catch (Throwable e) {
                                        String[] args = {tag.toPlainTextString()};
                                        Exception ex = new Exception(ResourceBundleUtil.getResourceString(HKFundDownloadEngine.resourceBundle,
                                                "error.missedFund", args), e);
                                        PluginLogManager.getLogger(HKFundDownloadEngine.class).warn(ex.getMessage(), ex);
                                        list.add(ex);
                                    }
                                    finally {
                                        quote = null;
                                        symbol = null;
                                    }
                                }
                                else {
                                    PluginLogManager.getLogger(HKFundDownloadEngine.class).info((new StringBuffer()).append("Missed tag ").append(tag).toString());
                                }
                            }
                            else {
                                PluginLogManager.getLogger(HKFundDownloadEngine.class).debug(
                                        (new StringBuffer()).append("Missed node ").append(child).append(", class=").append(child.getClass().getName())
                                        .toString());
                            }
                        }
                        else {
                            PluginLogManager.getLogger(HKFundDownloadEngine.class).debug(
                                    (new StringBuffer()).append("Missed node ").append(node).append(", size=").append(node.getChildren().size()).toString());
                        }
                    }
                }
            }
            else {
                // When the "Next" branch has already advanced pageNo, pageNo - 1 names the page
                // just fetched.
                PluginLogManager.getLogger(HKFundDownloadEngine.class).warn((new StringBuffer()).append("No data for page ").append(pageNo - 1).toString());
            }
            parser = null;
        }
        // Set equal to the completed count, so the response never reports work that was left
        // unfinished.
        totalWork = workCompleted;
        Date endDate = new Date();

        response.setElapsedTime(endDate.getTime() - startDate.getTime());
        response.setExceptions(list);
        response.setTotalWork(totalWork);
        response.setWorkCompleted(workCompleted);
        return response;
    }

    /**
     * Scans the cells in order for one reading "CORRESPONDENCE INFORMATION" (trimmed, compared in
     * upper case with the English locale). It returns a new category named by the text of the next
     * cell, placed under parent. It returns null when the list is null or the label is absent. A
     * label in the last cell leaves no next cell, and callers catch what that throws.
     */
    public GvCategory findAssetManager(NodeList list, GvCategory parent) throws Throwable {
        GvCategory manager = null;

        if (list == null) {
            return manager;
        }
        if (list != null) {
            int size = list.size();
            Node node = null;
            String content = null;

            for (int i = 0; i < size; i++) {
                node = list.elementAt(i);
                content = node.toPlainTextString().trim();
                if (content != null && content.toUpperCase(Locale.ENGLISH).equals("CORRESPONDENCE INFORMATION")) {
                    manager = new GvCategory(list.elementAt(i + 1).toPlainTextString().trim(), parent);
                    return manager;
                }
            }
            return manager;
        }
        return manager;
    }

    /**
     * Null or empty text gives null instead of an exception. Other text must match the shared
     * year-month-day pattern, or a ParseException is thrown.
     */
    private Date parseDate(String data) throws ParseException {
        if (data != null && data.length() > 0) {
            return dateFormat.parse(data);
        }
        return null;
    }

    /**
     * Standalone run: args[0] is the listing URL and args[1] is the output directory for the
     * exported files and the stats log. Fewer than two arguments only prints the usage.
     */
    public static void main(String args[]) {
        String statFileName = "stat-hk.log";

        if (args.length < 2) {
            PrintStream console = System.out;
            StringBuffer usage = (new StringBuffer()).append("Usage: java ");
            console.println(usage.append(HKFundDownloadEngine.class.getName()).append(" <URL>  <DOWNLOAD DIRECTORY> ").toString());
            return;
        }
        DownloadResponse response = null;

        // The plugin log server is started before any logger is used.
        PluginLogManager.startServer();
        try {
            ExchangeExporter exchangeExporter = new ExchangeExporter();
            FileDataAdapter exchangeAdapter = new FileDataAdapter(exchangeExporter.constructFilename(args[1]), exchangeExporter);
            SymbolExporter symbolExporter = new SymbolExporter();
            SymbolFileDataAdapter symbolAdapter = new SymbolFileDataAdapter(symbolExporter.constructFilename(args[1]), symbolExporter);
            QuoteExporter quoteExporter = new QuoteExporter();
            // The quote and symbol-category adapters are also given the symbol and category file
            // names that the other exporters write, so these files line up.
            QuoteFileDataAdapter quoteAdapter = new QuoteFileDataAdapter(quoteExporter.constructFilename(args[1]), symbolExporter.constructFilename(args[1]),
                    quoteExporter);
            CategoryExporter catExporter = new CategoryExporter();
            CategoryFileDataAdapter catAdapter = new CategoryFileDataAdapter(catExporter.constructFilename(args[1]), catExporter);
            SymbolCategoryExporter symbolCatExporter = new SymbolCategoryExporter();
            SymbolCategoryFileDataAdapter symbolCatAdapter = new SymbolCategoryFileDataAdapter(symbolCatExporter.constructFilename(args[1]),
                    symbolExporter.constructFilename(args[1]), catExporter.constructFilename(args[1]), symbolCatExporter);
            HKFundDownloadEngine engine = new HKFundDownloadEngine();

            // The same engine feeds all five file adapters. Each fired object reaches every one of
            // them, and each adapter exports the kinds it handles.
            engine.addDataListener(exchangeAdapter);
            engine.addDataListener(quoteAdapter);
            engine.addDataListener(symbolAdapter);
            engine.addDataListener(catAdapter);
            engine.addDataListener(symbolCatAdapter);
            Date startTime = null;
            Date endTime = null;

            startTime = new Date();
            // Always runs in follow mode, walking every linked page of the listing.
            response = engine.extractQuote(args[0], true);
            endTime = new Date();
            PluginLogManager.getLogger(HKFundDownloadEngine.class).info(
                    (new StringBuffer()).append("Time to extract quotes from ").append(args[0]).append(": ").append(endTime.getTime() - startTime.getTime())
                    .toString());
            File file = new File((new StringBuffer()).append(args[1]).append(File.separator).append(statFileName).toString());
            // Opened in append mode, so each run adds one line with the time, the URL and the
            // response summary.
            FileWriter writer = new FileWriter(file, true);

            writer.write((new StringBuffer()).append(new Date()).append(" ").append(args[0]).append(response.toString()).toString());
            writer.flush();
            writer.close();
            // The engine is closed only after the stats are written. Collected exceptions are
            // logged afterwards at info level and are not rethrown.
            engine.close();
            if (response != null && response.getExceptions() != null) {
                Collection exceptions = response.getExceptions();
                Iterator iter = exceptions.iterator();

                while (iter.hasNext()) {
                    Throwable t = (Throwable) iter.next();
                    PluginLogManager.getLogger(HKFundDownloadEngine.class).info(t.getMessage(), t);
                }
            }
        }
        catch (Throwable e) {
            // Any failure during setup or the run is logged as an error, and main returns
            // normally.
            PluginLogManager.getLogger(HKFundDownloadEngine.class).error(e.getMessage(), e);
        }
    }

    public String getJobDescription() {
        // Fills the job-description template with the upper-cased country code and the group name.
        // A null country code throws here.
        String args[] = {getCountryCode().toUpperCase(), getGroupName()};

        return ResourceBundleUtil.getResourceString(HKFundDownloadEngine.resourceBundle, "fund.download.job.desc.hk", args);
    }

    /**
     * Always reports zero, so no earlier run's work count is available through this engine.
     */
    public int getPastMaxWorkCompleted() throws Exception {
        return 0;
    }

    /**
     * Returns the priceURL.
     * @return String
     */
    public String getPriceURL() {
        return priceURL;
    }

    /**
     * Sets the priceURL.
     * @param url The priceURL to set
     */
    public void setPriceURL(String url) {
        priceURL = url;
    }

    /**
     * Returns the detailsURL.
     * @return String
     */
    public String getDetailsURL() {
        return detailsURL;
    }

    /**
     * Sets the detailsURL.
     * @param url The detailsURL to set
     */
    public void setDetailsURL(String url) {
        detailsURL = url;
    }

    /**
     * Downloads the details page of one fund symbol and publishes its symbol, quote and asset manager.
     */
    public void process(String s, String detailsURL, GvExchange exchange, GvCategory parent) throws Throwable {
        GvCategory manager = null;

        // A null symbol or URL returns silently. The caller then counts this as completed work
        // even though nothing was fired.
        if (s == null || detailsURL == null) {
            return;
        }

        // The symbol is appended directly to detailsURL, and the response bytes are decoded with
        // the platform default charset.
        byte responseBody[] = (byte[]) HTTPClientUtil.retrieveResource((new StringBuffer()).append(detailsURL).append(s).toString(), HTTPClientUtil.RESPONSE_TYPE_BYTES);
        String page = new String(responseBody);
        Parser parser = new Parser(new Lexer(page));
        NodeFilter filter = new NodeClassFilter(TableColumn.class);
        NodeList list = parser.extractAllNodesThatMatch(filter);
        GvSymbol symbol = null;
        Date date = null;
        String desc = null;
        Double high = null;
        Double nav = null;

        if (list != null) {
            int size = list.size();
            Node node = null;
            String content = null;

            for (int i = 0; i < size; i++) {
                node = list.elementAt(i);
                content = node.toPlainTextString().trim();
                if (content != null) {
                    // Only the first "As of" cell sets the description, taken from the cell two
                    // positions earlier. At i < 2 the lookup throws, and the caller records the
                    // exception.
                    if (desc == null && content.startsWith("As of")) {
                        desc = list.elementAt(i - 2).toPlainTextString().trim();
                    }
                    else {
                        // The cell after an "OFFER PRICE" label supplies the high. A parse failure
                        // is logged and leaves it null, which does not block the quote.
                        if (content.toUpperCase(Locale.ENGLISH).equals("OFFER PRICE")) {
                            try {
                                high = AbstractLoader.parseDouble(list.elementAt(i + 1).toPlainTextString().trim());
                            }
                            catch (Throwable t) {
                                PluginLogManager.getLogger(HKFundDownloadEngine.class).info(t.getMessage(), t);
                            }
                        }
                        // The date is read from inside the label's parentheses and the NAV from
                        // the cell two positions later. i++ skips the cell in between. A failure
                        // is logged at error level and leaves date or nav null.
                        if (content.toUpperCase(Locale.ENGLISH).startsWith("NAV ")) {
                            int start = 0;
                            int end = 0;

                            try {
                                start = content.indexOf("(");
                                if (start > -1) {
                                    end = content.indexOf(")", start);
                                    if (end > -1) {
                                        date = dateFormat.parse(content.substring(start + 1, end));
                                    }
                                }
                                nav = AbstractLoader.parseDouble(list.elementAt(i + 2).toPlainTextString().trim());
                            }
                            catch (Throwable t) {
                                PluginLogManager.getLogger(HKFundDownloadEngine.class).error(t.getMessage(), t);
                            }
                            i++;
                        }
                        else if (content.toUpperCase(Locale.ENGLISH).equals("CORRESPONDENCE INFORMATION")) {
                            manager = new GvCategory(list.elementAt(i + 1).toPlainTextString().trim(), parent);
                            break;
                        }
                    }
                }
            }
            // A missing date throws missedFund, which the caller records. If only the manager or
            // the NAV is missing, the method logs and returns normally, which the caller counts as
            // completed.
            if (manager == null || date == null || nav == null) {
                if (date == null) {
                    String[] args = {s};

                    throw new Exception(ResourceBundleUtil.getResourceString(HKFundDownloadEngine.resourceBundle, "error.missedFund", args));
                }
                PluginLogManager.getLogger(HKFundDownloadEngine.class).info((new StringBuffer()).append("..cannot get info for symbol ").append(s).toString());
                return;
            }
            // Fired in order: symbol, quote, manager category, then the link, so each object's
            // references have been fired before it.
            symbol = new GvSymbol();
            symbol.setId(TempIdGenerator.generate());
            symbol.setSymbol(s);
            symbol.setDescription(desc);
            symbol.setGvExchange(exchange);
            fireDataAvailable(symbol);
            GvQuoteId id = new GvQuoteId();
            GvQuote quote = null;

            id.setDate(date);
            id.setGvSymbol(symbol);
            quote = new GvQuote();
            quote.setId(id);
            quote.setCloze(nav);
            quote.setHigh(high);
            quote.setLastupdate(new Date());
            fireDataAvailable(quote);
            fireDataAvailable(manager);
            GvSymbolCategory symCat = new GvSymbolCategory();

            symCat.setId(TempIdGenerator.generate());
            symCat.setGvCategory(manager);
            symCat.setGvSymbol(symbol);
            fireDataAvailable(symCat);
        }
    }

    /**
     * @see AbstractDownloadEngine#extractQuote(String, String, String [])
     */
    public DownloadResponse extractQuote(String country, String detailsURL, String[] symbols) {
        DownloadResponse response = new DownloadResponse();

        if (detailsURL == null || symbols == null) {
            throw new InvalidParameterException(ResourceBundleUtil.getResourceString(HKFundDownloadEngine.resourceBundle, "error.nullParameter"));
        }

        int totalWork = 0;
        int workCompleted = 0;
        ArrayList list = new ArrayList();
        Date startDate = new Date();
        GvCategory parent = null;
        GvExchange exchange = null;

        // country must be non-null because equals() is called on it. The Taiwan code or a Taiwan
        // details URL selects Taiwan, and every other case falls back to Hong Kong.
        if (country.equals(COUNTRY_CODE_TAIWAN) || detailsURL.toUpperCase().startsWith(URL_PREFIX_TW)) {
            parent = GVSchedulerConstant.CATEGORY_TW_ASSET_MANAGER;
            exchange = GVSchedulerConstant.DEFAULT_TW_EXCHANGE;

            fireDataAvailable(GVSchedulerConstant.DEFAULT_TW_EXCHANGE);
            fireDataAvailable(GVSchedulerConstant.CATEGORY_TW_FUND);
            fireDataAvailable(GVSchedulerConstant.CATEGORY_TW_ASSET_MANAGER);
        }
        else {
            parent = GVSchedulerConstant.CATEGORY_HK_ASSET_MANAGER;
            exchange = GVSchedulerConstant.DEFAULT_HK_EXCHANGE;
            fireDataAvailable(GVSchedulerConstant.DEFAULT_HK_EXCHANGE);
            fireDataAvailable(GVSchedulerConstant.CATEGORY_HK_FUND);
            fireDataAvailable(GVSchedulerConstant.CATEGORY_HK_ASSET_MANAGER);
        }
        for (int i = 0; i < symbols.length; i++) {
            try {
                PluginLogManager.getLogger(HKFundDownloadEngine.class).info((new StringBuffer()).append("... going to process ").append(symbols[i]).toString());
                // Checked after the progress log line, so the first symbol skipped by a cancel is
                // still logged.
                if (this.isInterrupted()) {
                    break;
                }
                this.process(symbols[i], detailsURL, exchange, parent);
                workCompleted++;
            }
            catch (Throwable t) {
                PluginLogManager.getLogger(HKFundDownloadEngine.class).info(t.getMessage(), t);
                // Failures that happen once the job is interrupted are only logged, so a canceled
                // run does not report them as exceptions.
                if (!this.isInterrupted()) {
                    list.add(t);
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
}
