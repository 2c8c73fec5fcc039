/*
 * Downloads Australian or New Zealand fund prices and publishes exchanges, categories, symbols,
 * quotes and symbol-category links through fireDataAvailable to every registered data listener.
 * download() picks the path. When getSymbols() is non-null, process() fetches and parses each
 * symbol's detail page. Otherwise the listing at the price URL is posted page by page, its table
 * rows become symbols and quotes, and findAssetManager() fetches a detail page per row to link
 * each fund to its manager. Country code and URLs must be set before download(), which then saves
 * a job log built from the returned DownloadResponse. main() runs the listing path with file
 * output.
 */
package com.dorvira.fund.oz.download;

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
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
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
import org.htmlparser.tags.OptionTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class OZFundDownloadEngine extends AbstractDownloadEngine
{
	/**
	 * Only these two codes pass the listing-mode check in extractQuote; elsewhere any code other
	 * than COUNTRY_CODE_NZ takes the Australian branch.
	 */
	public static String COUNTRY_CODE_AUSTRALIA = "AUS";
	public static String COUNTRY_CODE_NZ = "NZL";

	/**
	 * Message bundle for every error text and for the job description; keys such as
	 * error.missedPage take the page number as their argument.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(GVSchedulerConstant.ID);
	/**
	 * Reads dates as day, abbreviated month name and two-digit year; the one static instance is
	 * shared by parseDate and process, and month names follow the default locale.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd MMM yy");
	/**
	 * On the listing path a run with no exceptions but at most this much work is logged as a
	 * failure; for example no exceptions and 2 quotes fired still gives STATUS_FAILURE with the
	 * error.lowWorkCompleted text.
	 */
	private static int MIN_WORK_COMPLETED = 2;

	private String priceURL = null;
	private String managerURL = null;
	private String detailsURL = null;
	/**
	 * download() and extractAssetManager() call equals on this value, directly or through
	 * extractQuote, so it must be set before either runs.
	 */
	private String countryCode = null;
	
	/**
	 * Runs one scheduled download and records it as a GvJobLog. A DatabaseDataAdapter is
	 * registered first, so every object fired during extraction reaches it. In the finally block,
	 * a response with exceptions gets canceled if interrupted, failure if no work completed,
	 * otherwise partial success, and all stack traces go into the completion details. Without
	 * exceptions the status is canceled, failure for low work on the listing path, or success. If
	 * extraction throws before returning a response, no log is persisted.
	 */
	public void download() throws Exception
	{
		DownloadResponse response = null;
		// Created before the try so the finally block can still fill and persist it.
		JobLogDAO dao = new JobLogDAO();
		GvJobLog log = new GvJobLog();

		try
		{
			DatabaseDataAdapter adapter = new DatabaseDataAdapter();
			addDataListener(adapter);



			log.setLastupdate(new Date());
			log.setJobDescription(this.getJobDescription());
			log.setStatus(GvJobLog.STATUS_BEGIN);

			// A non-null symbol list selects per-symbol detail pages; otherwise the listing is
			// paged with followNext set so every further page is requested.
			if (getSymbols() != null)
				response = extractQuote(getCountryCode(), getDetailsURL(),
						getSymbols());
			else
				response = extractQuote(this.getPriceURL(), getCountryCode(),
						true, getDetailsURL());

			// The message names the price URL even on the per-symbol path.
			PluginLogManager.getLogger(OZFundDownloadEngine.class).info(
					new StringBuffer().append(
							"Time to extract quotes from ").append(
							getPriceURL()).append(": ").append(
							response.getElapsedTime()).toString());

			
			// Reached only when extraction returns normally; a thrown error skips close().
			this.close();
			
		} catch (Throwable t)
		{
			PluginLogManager.getLogger(OZFundDownloadEngine.class).error(
					t.getMessage(), t);
		} finally
		{
			// The log is written only when a response exists; total, completed and elapsed values
			// are copied from it unchanged.
			log.setLastupdate(new Date());
			if (response != null)
			{
				if (response.getExceptions() != null
						&& response.getExceptions().size() > 0)
				{
					if (this.isInterrupted())
						log.setStatus(GvJobLog.STATUS_CANCELED);
					else if (response.getWorkCompleted() == 0)
						log.setStatus(GvJobLog.STATUS_FAILURE);
					else
						log.setStatus(GvJobLog.STATUS_PARTIAL_SUCCESS);
					Collection exceptions = response.getExceptions();
					Iterator iterator = exceptions.iterator();
					StringWriter details = new StringWriter();
					PrintWriter writer = new PrintWriter(details);
					while (iterator.hasNext())
					{
						Throwable th = (Throwable) iterator.next();
						th.printStackTrace(writer);
						// Marker separating consecutive stack traces inside the completion
						// details.
						writer.write("*** the end ***\n");
					}
					writer.flush();
					writer.close();
					log.setCompletionDetails(details.toString());
					PluginLogManager.getLogger(OZFundDownloadEngine.class)
							.info(details.toString());
				} else
				{
					if (this.isInterrupted())
						log.setStatus(GvJobLog.STATUS_CANCELED);
					else if (response.getWorkCompleted() <= MIN_WORK_COMPLETED
							&& getSymbols() == null)
					{
						// MIN_WORK_COMPLETED applies only when no symbol list is set; a symbol run
						// without exceptions is a success even with zero work completed.
						log.setStatus(GvJobLog.STATUS_FAILURE);
						log.setCompletionDetails(ResourceBundleUtil
								.getResourceString(resourceBundle,
										"error.lowWorkCompleted"));
					} else
						log.setStatus(GvJobLog.STATUS_SUCCESS);
				}
				log.setElapsedTime(response.getElapsedTime());
				log.setTotalWork(response.getTotalWork());
				log.setWorkCompleted(response.getWorkCompleted());

				ORMUtil.beginTransaction();
				dao.makePersistent(log);
				ORMUtil.commitTransaction();
			}
		}
	}

	/**
	 * Posts the country code to the URL in data and turns the page's option tags into
	 * asset-manager categories under the country's manager root. Returns an empty response when
	 * data is null or shorter than 20 characters, or when interrupted before the request. The
	 * response data is a HashMap from option text to its GvCategory, so a repeated text replaces
	 * the earlier entry, though both were fired. totalWork equals workCompleted: 2 for the root
	 * categories plus one per manager option.
	 */
	public DownloadResponse extractAssetManager(String data)
	{
		DownloadResponse response = new DownloadResponse();
		ArrayList exList = new ArrayList();
		HashMap fundManager = new HashMap();
		GvCategory manager = null;
		Date startDate = new Date();
		int totalWork = 0;
		int workCompleted = 0;

		if (data == null || data.length() < 20)
			return response;

		NodeList lst = null;
		Parser parser = null;

		try
		{
			if (this.isInterrupted())
			{
				PluginLogManager.getLogger(OZFundDownloadEngine.class).info(
						"..interrupted");
				return response;
			}
			NameValuePair[] params = new NameValuePair[2];
			params[0] = new NameValuePair("cboCountryId", getCountryCode());
			params[1] = new NameValuePair("hdncobrand", "MS");
			byte[] content = (byte[]) HTTPClientUtil.retrieveResourceByPost(
					data, params, HTTPClientUtil.RESPONSE_TYPE_BYTES);
			// Bytes are decoded with the platform default charset.
			String htmlPage = new String(content);

			parser = new Parser(new Lexer(htmlPage));

			NodeFilter filter = new NodeClassFilter(OptionTag.class);
			lst = parser.extractAllNodesThatMatch(filter);

		} catch (Throwable t)
		{
			PluginLogManager.getLogger(OZFundDownloadEngine.class).error(
					t.getMessage(), t);
			exList.add(t);
		}

		// A request or parse error leaves lst null, so only the exception is reported and work
		// stays 0.
		if (lst != null)
		{
			if (getCountryCode().equals(COUNTRY_CODE_NZ))
			{
				manager = GVSchedulerConstant.CATEGORY_NZ_ASSET_MANAGER;
				fireDataAvailable(GVSchedulerConstant.CATEGORY_NZ_FUND);
				fireDataAvailable(GVSchedulerConstant.CATEGORY_NZ_ASSET_MANAGER);
			} else
			{
				manager = GVSchedulerConstant.CATEGORY_OZ_ASSET_MANAGER;
				fireDataAvailable(GVSchedulerConstant.CATEGORY_OZ_FUND);
				fireDataAvailable(GVSchedulerConstant.CATEGORY_OZ_ASSET_MANAGER);
			}

			// Counts the fund and manager root categories just fired.
			workCompleted += 2;
			boolean detected = false;
			Node node = null;

			// Manager options lie between two options ending with "ANY"
			for (int i = 0; i < lst.size() && !this.isInterrupted(); i++)
			{
				node = lst.elementAt(i);
				String temp = node.toString().trim().toUpperCase(Locale.ENGLISH);

				// The first option ending in ANY sets detected and, because the check below runs
				// on the same node, is itself fired as a category; the second one breaks before
				// being emitted. Options ANY, X, Y, ANY, Z give categories for the first ANY, X
				// and Y.
				if (temp.endsWith("ANY"))
				{
					if (detected)
					{
						detected = false;
						break;
					} else
						detected = true;
				}
				if (detected)
				{
					TagNode tagNode = (TagNode) node;
					tagNode.getAttribute("VALUE").trim();
					String content = node.toPlainTextString();
					GvCategory categoryManager = new GvCategory(content,
							manager);

					fireDataAvailable(categoryManager);
					++workCompleted;
					fundManager.put(content, categoryManager);
				}
			}
		}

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
	 * Fetches and parses each symbol's detail page through process(). countryCode must be
	 * non-null, and any value other than COUNTRY_CODE_NZ selects the Australian exchange and
	 * manager root. A symbol counts as completed whenever process() returns, even when it returned
	 * early without firing a quote. A throwing symbol adds its exception unless the engine is
	 * interrupted. For example three symbols with one throwing give workCompleted 2, totalWork 2
	 * and one exception.
	 */
	public DownloadResponse extractQuote(String countryCode, String detailsURL,
			String[] symbols)
	{
		DownloadResponse response = new DownloadResponse();

		if (detailsURL == null || symbols == null)
			throw new InvalidParameterException(ResourceBundleUtil
					.getResourceString(resourceBundle, "error.nullParameter"));

		int totalWork = 0, workCompleted = 0;
		ArrayList exList = new ArrayList();
		Date startDate = new Date();
		GvCategory manager = null;
		GvExchange exchange = null;

		if (countryCode.equals(COUNTRY_CODE_NZ))
		{
			manager = GVSchedulerConstant.CATEGORY_NZ_ASSET_MANAGER;
			exchange = GVSchedulerConstant.DEFAULT_NZ_EXCHANGE;
			fireDataAvailable(GVSchedulerConstant.DEFAULT_NZ_EXCHANGE);
			fireDataAvailable(GVSchedulerConstant.CATEGORY_NZ_FUND);
			fireDataAvailable(GVSchedulerConstant.CATEGORY_NZ_ASSET_MANAGER);
		} else
		{
			manager = GVSchedulerConstant.CATEGORY_OZ_ASSET_MANAGER;
			exchange = GVSchedulerConstant.DEFAULT_OZ_EXCHANGE;
			fireDataAvailable(GVSchedulerConstant.DEFAULT_OZ_EXCHANGE);
			fireDataAvailable(GVSchedulerConstant.CATEGORY_OZ_FUND);
			fireDataAvailable(GVSchedulerConstant.CATEGORY_OZ_ASSET_MANAGER);
		}

		for (int i = 0; i < symbols.length; i++)
		{
			try
			{
				PluginLogManager.getLogger(OZFundDownloadEngine.class).info(
						new StringBuffer().append("... going to process ")
								.append(symbols[i]).toString());
				// Interruption is checked after logging, so the last log line can name a symbol
				// that was never processed.
				if (this.isInterrupted())
					break;
				process(symbols[i], detailsURL, exchange, manager);
				++workCompleted;
			} catch (Throwable t)
			{
				PluginLogManager.getLogger(OZFundDownloadEngine.class).info(
						t.getMessage(), t);
				if (!this.isInterrupted())
				{
					PluginLogManager.getLogger(OZFundDownloadEngine.class)
							.info(
									new StringBuffer().append("add error:")
											.append(t.getMessage()).toString());
					exList.add(t);
				}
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
	 * Posts the listing form to data for page numbers from 0 upward and parses each page's fund
	 * rows into symbols and quotes. Only COUNTRY_CODE_AUSTRALIA and COUNTRY_CODE_NZ are accepted.
	 * workCompleted counts fired quotes only; symbols, manager links and rows without a usable
	 * date add nothing, and totalWork is set equal to it. Missed pages, excess failures and row
	 * errors are collected in the response rather than thrown.
	 */
	public DownloadResponse extractQuote(String data, String countryCode,
			boolean followNext, String detailsURL)
	{
		if (data == null || countryCode == null)
			throw new InvalidParameterException(ResourceBundleUtil
					.getResourceString(resourceBundle, "error.nullParameter"));
		else if (!countryCode.equals(COUNTRY_CODE_AUSTRALIA)
				&& !countryCode.equals(COUNTRY_CODE_NZ))
			throw new InvalidParameterException(ResourceBundleUtil
					.getResourceString(resourceBundle,
							"error.invalidCountryCode"));

		GvCategory manager = null;
		DownloadResponse response = new DownloadResponse();
		int totalWork = 0, workCompleted = 0;
		ArrayList exList = new ArrayList();
		Date startDate = new Date();
		// hdnPageNumber is replaced with pageCounter before every post, so this initial value is
		// never sent.
		NameValuePair[] params = new NameValuePair[6];
		params[0] = new NameValuePair("hdnPageNumber", "1");
		params[1] = new NameValuePair("hdnUserId", "0");
		params[2] = new NameValuePair("hdnView", "UnitPrice");
		params[3] = new NameValuePair("hdnSortField", "1");
		params[4] = new NameValuePair("hdnSortOrder", "asc");
		params[5] = new NameValuePair("cboCountryId", countryCode);

		byte[] content = null;
		String htmlPage = null;
		// exceptionCount is shared by error pages and IOExceptions, so both count toward
		// MAX_DOWNLOAD_FAILURE together; missedPage marks that the current page already failed
		// once with an IOException.
		int pageCounter = 0, previousCounter = 0, exceptionCount = 0;
		String str = "Next";
		boolean next = true, start = false, missedPage = false;
		GvExchange exchange = null;

		if (countryCode.equals(COUNTRY_CODE_NZ))
		{
			manager = GVSchedulerConstant.CATEGORY_NZ_ASSET_MANAGER;
			exchange = GVSchedulerConstant.DEFAULT_NZ_EXCHANGE;
			fireDataAvailable(GVSchedulerConstant.DEFAULT_NZ_EXCHANGE);
			fireDataAvailable(GVSchedulerConstant.CATEGORY_NZ_FUND);
			fireDataAvailable(GVSchedulerConstant.CATEGORY_NZ_ASSET_MANAGER);
		} else
		{
			manager = GVSchedulerConstant.CATEGORY_OZ_ASSET_MANAGER;
			exchange = GVSchedulerConstant.DEFAULT_OZ_EXCHANGE;
			fireDataAvailable(GVSchedulerConstant.DEFAULT_OZ_EXCHANGE);
			fireDataAvailable(GVSchedulerConstant.CATEGORY_OZ_FUND);
			fireDataAvailable(GVSchedulerConstant.CATEGORY_OZ_ASSET_MANAGER);
		}

		while (next)
		{
			try
			{
				if (this.isInterrupted())
				{
					PluginLogManager.getLogger(OZFundDownloadEngine.class)
							.info("..interrupted");
					break;
				}
				// Without followNext the loop ends after this pass; since every retry goes through
				// continue, a failed first attempt is then not retried.
				if (next && !followNext)
					next = false;

				params[0] = new NameValuePair("hdnPageNumber", new StringBuffer().append(pageCounter).toString());
				
				content = (byte[]) HTTPClientUtil.retrieveResourceByPost(data,
						params, HTTPClientUtil.RESPONSE_TYPE_BYTES);
				
				htmlPage = new String(content);
				


				missedPage = false;
				int startIndex = htmlPage.indexOf(str);
				// previousCounter keeps the page number just requested, for the missed-page checks
				// and the No data message.
				previousCounter = pageCounter;

				// The two characters after the one character following "Next" are parsed as a page
				// number, so "Next", any single character, then 12 parses. A "Next" too near the
				// end of the page makes substring throw, and the final catch turns that into a
				// processingURL error that stops paging.
				if (startIndex > -1)
				{
					// a page number following "Next" means another page exists
					String testString = htmlPage.substring(startIndex + 5,
							startIndex + 7);

					if (testString != null)
					{
						try
						{
							Integer.parseInt(testString);
							++pageCounter;
						} catch (Throwable t)
						{
							// pageCounter has not been incremented yet, so this always holds: the
							// page is reported as missed, its rows are not parsed, and the next
							// number is requested.
							if (previousCounter == pageCounter)
							{
								String[] args = { new StringBuffer().append(
										pageCounter).toString() };
								Exception newEx = new Exception(
										ResourceBundleUtil
												.getResourceString(
														resourceBundle,
														"error.missedPage",
														args), t);
								PluginLogManager.getLogger(
										OZFundDownloadEngine.class).warn(
										newEx.getMessage(), newEx);
								exList.add(newEx);
								++pageCounter;
								continue;
							}
						}

					}
				} else
				{
					// A page without Next that mentions an error counts as a failure. The limit is
					// checked before incrementing, so with a limit of N paging stops on failure
					// N+2. Below the limit the page is reported as missed and skipped without
					// parsing.
					if (htmlPage.indexOf("Error") > -1
							|| htmlPage.indexOf("error") > -1)
					{
						if (exceptionCount > MAX_DOWNLOAD_FAILURE)
						{
							String[] args = { Integer
									.toString(exceptionCount) };
							Exception newEx = new Exception(ResourceBundleUtil
									.getResourceString(resourceBundle,
											"error.excessiveIOException", args));
							exList.add(newEx);
							next = false;
							continue;
						} else
						{
							++exceptionCount;
							if (previousCounter == pageCounter)
							{
								String[] args = { new StringBuffer().append(
										pageCounter).toString() };
								Exception newEx = new Exception(
										ResourceBundleUtil
												.getResourceString(
														resourceBundle,
														"error.missedPage",
														args));
								PluginLogManager.getLogger(
										OZFundDownloadEngine.class).warn(
										newEx.getMessage(), newEx);
								exList.add(newEx);
								++pageCounter;
							}
							continue;
						}
					} else
					{
						// No Next and no error marks the last page, whose rows are still parsed
						// below; if it is page 0 it is also reported as missed.
						PluginLogManager.getLogger(OZFundDownloadEngine.class)
								.warn(
										new StringBuffer().append("Stop at ")
												.append(pageCounter).toString());
						if (pageCounter == 0)
						{
							String[] args = { new StringBuffer().append(
									pageCounter).toString() };
							Exception newEx = new Exception(ResourceBundleUtil
									.getResourceString(resourceBundle,
											"error.missedPage", args));
							exList.add(newEx);
						}
						next = false;
					}
				}

			} catch (ProtocolException ex)
			{
				// Caught before IOException, which it extends in Commons HttpClient, so a protocol
				// error ends paging instead of being retried.
				PluginLogManager.getLogger(OZFundDownloadEngine.class).debug(
						ex.toString(), ex);
				String[] args = { data };
				Exception newEx = new Exception(ResourceBundleUtil
						.getResourceString(resourceBundle,
								"error.processingURL", args), ex);
				exList.add(newEx);
				next = false;
				continue;
			} catch (IOException ex)
			{
				// The first IOException on a page sets missedPage and retries the same page after
				// one second. A second consecutive failure reports the page as missed and moves to
				// the next number. missedPage is cleared after each successful fetch, so every
				// page gets one retry.
				if (exceptionCount > MAX_DOWNLOAD_FAILURE)
				{
					String[] args = { Integer.toString(exceptionCount) };
					Exception newEx = new Exception(ResourceBundleUtil
							.getResourceString(resourceBundle,
									"error.excessiveIOException", args), ex);
					exList.add(newEx);
					next = false;
					continue;
				} else
				{
					++exceptionCount;
					if (missedPage)
					{
						String[] args = { new StringBuffer().append(pageCounter)
								.toString() };
						Exception newEx = new Exception(ResourceBundleUtil
								.getResourceString(resourceBundle,
										"error.missedPage", args), ex);
						PluginLogManager.getLogger(OZFundDownloadEngine.class)
								.warn(newEx.getMessage(), newEx);
						exList.add(newEx);
						++pageCounter;
						missedPage = false;
						continue;
					} else
					{
						PluginLogManager
								.getLogger(OZFundDownloadEngine.class)
								.info(
										new StringBuffer()
												.append("Trying to get this page again: ")
												.append(pageCounter)
												.toString());
						missedPage = true;

						try
						{
							Thread.sleep(1000);
						} catch (Throwable t)
						{
						}
						continue;
					}
				}
			} catch (Throwable t)
			{
				// Any other failure ends paging and is reported against the listing URL.
				String[] args = { data };
				Exception newEx = new Exception(ResourceBundleUtil
						.getResourceString(resourceBundle,
								"error.processingURL", args), t);
				exList.add(newEx);
				next = false;
				continue;
			}
			NodeList lst = null;
			Parser parser = null;

			if (htmlPage != null)
			{
				parser = new Parser(new Lexer(htmlPage));
				NodeFilter filter = new NodeClassFilter(TableRow.class);
				try
				{
					lst = parser.extractAllNodesThatMatch(filter);
				} catch (ParserException ex)
				{
					String[] args = { data };
					Exception newEx = new Exception(ResourceBundleUtil
							.getResourceString(resourceBundle,
									"error.processingURL", args), ex);
					exList.add(newEx);
				}
			}
			if (lst != null && lst.size() > 0)
			{
				Node node = null;
				String cur = "", next1 = "";
				// start is reset for every page, so each page needs its own header row before any
				// of its rows are read.
				start = false;

				for (int i = 0; i < lst.size(); i++)
				{
					if (this.isInterrupted())
					{
						PluginLogManager.getLogger(OZFundDownloadEngine.class)
								.info("..interrupted");
						break;
					}
					node = lst.elementAt(i);
					// Only rows with exactly 5 children are considered; children 0 to 3 are read
					// below as name cell, high, close and date.
					if (node.getChildren() == null
							|| node.getChildren().size() != 5)
						continue;
					// next1 holds the previous qualifying row's text, so the header row itself is
					// skipped and start stays true for the rest of the page.
					next1 = cur;
					cur = node.getChildren().toString().toUpperCase();

					// data rows follow the header row containing "FUND NAME"
					if (next1.indexOf("FUND NAME") > -1)
						start = true;

					if (!start)
						continue;

					NodeList children = node.getChildren();

					String html = children.elementAt(0).toHtml()
							.toUpperCase();
					// The symbol is cut from the uppercased HTML of the first cell, from 7
					// characters after SYMBOL (the word plus one separator) up to the next double
					// quote, so SYMBOL=AB12" yields AB12. Without a match the temporary id's
					// string is used instead.
					int symStrIndex = html.indexOf("SYMBOL"), endSymIndex = -1;
					if (symStrIndex > -1)
						endSymIndex = html.indexOf("\"", symStrIndex);

					GvSymbol symbol = new GvSymbol();
					symbol.setId(TempIdGenerator.generate());
					if (symStrIndex > -1 && endSymIndex > -1)
					{
						symbol.setSymbol(html.substring(symStrIndex + 7,
								endSymIndex));
					} else
						symbol.setSymbol(symbol.getId().toString());
					symbol.setDescription(children.elementAt(0)
							.toPlainTextString());
					symbol.setGvExchange(exchange);

					// The symbol is fired even if the row's date or prices later fail to parse.
					fireDataAvailable(symbol);

					String navDateStr = children.elementAt(3) != null ? children
							.elementAt(3).toPlainTextString()
							: "";

					// Dates of 5 characters or fewer are skipped silently: no quote, no error, no
					// work counted.
					if (navDateStr != null && navDateStr.length() > 5)
					{
						GvQuoteId id = new GvQuoteId();
						GvQuote quote = null;
						try
						{
							id.setDate(parseDate(navDateStr));
							id.setGvSymbol(symbol);
							quote = new GvQuote();
							quote.setId(id);
							// A price that fails to parse is ignored and left unset, while the
							// quote is still fired and counted.
							try
							{
								quote.setCloze(AbstractLoader.parseDouble(children
										.elementAt(2).toPlainTextString()));
							} catch (Throwable t)
							{
							}
							try
							{
								quote.setHigh(AbstractLoader.parseDouble(children
										.elementAt(1).toPlainTextString()));
							} catch (Throwable t)
							{
							}
							quote.setLastupdate(new Date());

							fireDataAvailable(quote);
							++workCompleted;
						} catch (ParseException ex)
						{
							// Only parseDate throws ParseException here, so nothing for this quote
							// was fired. The row text is recorded unless the message is null or
							// contains NAV in any letter case.
							StringBuffer displayBuffer = new StringBuffer();
							for (int index = 0; index < children.size(); index++)
							{
								displayBuffer.append(children.elementAt(index)
										.toPlainTextString());
								displayBuffer.append(" ");
							}
							String[] args = {
									displayBuffer.toString(),
									data };

							if (ex.getMessage() != null
									&& ex.getMessage().toUpperCase().indexOf(
											"NAV") <= -1)
							{
								Exception newEx = new Exception(
										ResourceBundleUtil
												.getResourceString(
														resourceBundle,
														"error.processingLine",
														args), ex);
								PluginLogManager.getLogger(
										OZFundDownloadEngine.class).warn(
										newEx.getMessage(), newEx);
								exList.add(newEx);
							}
						} finally
						{
							quote = null;
						}
					}
					// Each row costs one more HTTP request for its detail page; lookup failures
					// are only logged and count neither as work nor as exceptions.
					try
					{
						if (this.isInterrupted())
						{
							PluginLogManager.getLogger(
									OZFundDownloadEngine.class)
									.info("..interrupted");
							break;
						}
						GvCategory assetManager = findAssetManager(symbol.getSymbol(),
								detailsURL, manager);
						if (assetManager != null)
						{
							fireDataAvailable(assetManager);

							GvSymbolCategory symbolCategory = new GvSymbolCategory();
							symbolCategory
									.setId(TempIdGenerator.generate());
							symbolCategory.setGvCategory(assetManager);
							symbolCategory.setGvSymbol(symbol);

							fireDataAvailable(symbolCategory);
						} else
							PluginLogManager.getLogger(
									OZFundDownloadEngine.class).info(
									new StringBuffer().append(
											"..cannot find manager for ")
											.append(symbol.getSymbol()).toString());
					} catch (Throwable t)
					{
						PluginLogManager.getLogger(OZFundDownloadEngine.class)
								.info(
										new StringBuffer().append(
												"..cannot find manager for ")
												.append(symbol.getSymbol())
												.toString(), t);
					}

				}
			} else
				PluginLogManager.getLogger(OZFundDownloadEngine.class).warn(
						new StringBuffer().append("No data for page: ").append(
								previousCounter).toString());
			parser = null;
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
	 * Fetches detailsURL with symbolCode appended and reads the page's table cells as label and
	 * value pairs. Symbol, quote, manager category and symbol-category link are fired only when
	 * date, close and manager are all found. A missing date throws an error.missedFund exception,
	 * which the per-symbol extractQuote records. A missing manager or close is only logged and
	 * returns normally, so the caller still counts it as completed. A null symbolCode or
	 * detailsURL returns at once.
	 */
	public void process(String symbolCode, String detailsURL,
			GvExchange exchange, GvCategory assetManager) throws Throwable
	{

		byte[] content = null;
		String htmlPage = null;

		GvCategory manager = null;

		if (symbolCode == null || detailsURL == null)
			return;

		content = (byte[]) HTTPClientUtil.retrieveResource(
				new StringBuffer().append(detailsURL).append(symbolCode)
						.toString(), HTTPClientUtil.RESPONSE_TYPE_BYTES);
		htmlPage = new String(content);


		Parser parser = new Parser(new Lexer(htmlPage));
		NodeFilter filter = new NodeClassFilter(TableColumn.class);
		NodeList list = parser.extractAllNodesThatMatch(filter);
		GvSymbol symbol = null;


		Date date = null;
		String description = null;
		Double high = null, cloze = null;

		if (list != null)
		{
			int size = list.size();
			Node node;
			String text;

			// each label cell is followed by its value cell
			for (int i = 0; i < size; i++)
			{
				node = list.elementAt(i);
				text = node.toPlainTextString().trim();
				int index = 0;
				if (text != null)
				{
					// A cell ending with the symbol code holds the description: the text before
					// its first newline, otherwise the text before the code.
					if (text.endsWith(symbolCode))
					{
						index = text.indexOf("\n");
						if (index > 0)
							description = text.substring(0, index).trim();
						else
						{
							index = text.indexOf(symbolCode);
							description = text.substring(0, index).trim();
						}
					} else if (text.toUpperCase(Locale.ENGLISH).equals(
							"ENTRY PRICE $"))
					{
						try
						{
							high = AbstractLoader.parseDouble(list.elementAt(i + 1)
									.toPlainTextString().trim());
						} catch (Throwable t)
						{
							PluginLogManager.getLogger(OZFundDownloadEngine.class)
									.error(t.getMessage(), t);
						}
						++i;

					} else if (text.toUpperCase(Locale.ENGLISH).equals(
							"EXIT PRICE $"))
					{
						try
						{
							cloze = AbstractLoader.parseDouble(list.elementAt(i + 1)
									.toPlainTextString().trim());
						} catch (Throwable t)
						{
							PluginLogManager.getLogger(OZFundDownloadEngine.class)
									.error(t.getMessage(), t);
						}
						++i;
						// The exit price ends the scan, so a date or manager cell after it is
						// never read.
						break;
					} else if (text.toUpperCase(Locale.ENGLISH).endsWith(
							"QUICK STATS"))
					{
						// An unparseable date here throws ParseException out of process().
						date = dateFormat.parse(list.elementAt(i + 1)
								.toPlainTextString().trim());

						++i;
					} else if (text.toUpperCase(Locale.ENGLISH).equals("MANAGER"))
					{
						// The manager becomes a child category of the assetManager root passed in.
						manager = new GvCategory(list.elementAt(i + 1)
								.toPlainTextString().trim(), assetManager);

						++i;
					}
				}

			}

			// high may still be null here and is stored as it is.
			if (manager == null || date == null || cloze == null)
			{
				if (date == null)
				{
					throw new Exception(ResourceBundleUtil.getResourceString(
							resourceBundle, "error.missedFund",
							new String[] { symbolCode }));
				} else
				{

					PluginLogManager.getLogger(OZFundDownloadEngine.class)
							.info(
									new StringBuffer().append(
											"..cannot get info for symbol ")
											.append(symbolCode).toString());
					return;
				}
			}

			symbol = new GvSymbol();
			symbol.setId(TempIdGenerator.generate());
			symbol.setSymbol(symbolCode);
			symbol.setDescription(description);
			symbol.setGvExchange(exchange);

			fireDataAvailable(symbol);

			GvQuoteId id = new GvQuoteId();
			GvQuote quote = null;

			id.setDate(date);
			id.setGvSymbol(symbol);

			quote = new GvQuote();
			quote.setId(id);
			quote.setCloze(cloze);
			quote.setHigh(high);
			quote.setLastupdate(new Date());

			fireDataAvailable(quote);
			fireDataAvailable(manager);

			GvSymbolCategory symbolCategory = new GvSymbolCategory();
			symbolCategory.setId(TempIdGenerator.generate());
			symbolCategory.setGvCategory(manager);
			symbolCategory.setGvSymbol(symbol);

			fireDataAvailable(symbolCategory);
		}
	}

	/**
	 * Fetches the same detail page as process() and returns a category named by the cell after the
	 * first MANAGER label, under assetManager. Returns null when symbolCode or detailsURL is null
	 * or no such label exists; network and parse errors propagate to the caller.
	 */
	public GvCategory findAssetManager(String symbolCode, String detailsURL,
			GvCategory assetManager) throws Throwable
	{

		byte[] content = null;
		String htmlPage = null;

		GvCategory manager = null;

		if (symbolCode == null || detailsURL == null)
			return manager;

		content = (byte[]) HTTPClientUtil.retrieveResource(
				new StringBuffer().append(detailsURL).append(symbolCode)
						.toString(), HTTPClientUtil.RESPONSE_TYPE_BYTES);
		htmlPage = new String(content);


		Parser parser = new Parser(new Lexer(htmlPage));
		NodeFilter filter = new NodeClassFilter(TableColumn.class);
		NodeList list = parser.extractAllNodesThatMatch(filter);
		if (list != null)
		{
			int size = list.size();
			Node node;
			String text;

			for (int i = 0; i < size; i++)
			{
				node = list.elementAt(i);
				text = node.toPlainTextString().trim();

				if (text != null)
				{
					if (text.toUpperCase(Locale.ENGLISH).equals("MANAGER"))
					{
						manager = new GvCategory(list.elementAt(i + 1)
								.toPlainTextString().trim(), assetManager);

						break;
					}
				}

			}
		}

		return manager;
	}

	/**
	 * Returns null for null or empty input instead of throwing; otherwise dateFormat reads a
	 * leading date and throws ParseException when none is found.
	 */
	private Date parseDate(String dateStr) throws ParseException
	{
		Date date = null;

		if (dateStr != null && dateStr.length() > 0)
			date = dateFormat.parse(dateStr);

		return date;
	}

	/**
	 * Standalone run of the listing path. Arguments are listing URL, output directory, country
	 * code, manager URL and details URL; fewer than five prints usage. Objects go to file adapters
	 * named by the exporters for the output directory. A line with the current time, the URL and
	 * the response text is appended to stat-<country code>.log there.
	 */
	public static void main(String[] args)
	{
		if (args.length < 5)
		{
			System.out
					.println(new StringBuffer()
							.append("Usage: java ")
							.append(OZFundDownloadEngine.class.getName())
							.append(
									" <URL> <DOWNLOAD DIRECTORY> <COUNTRY CODE> <MANAGER URL> <DETAILS URL>")
							.toString());
			return;
		}

		String statFileName = new StringBuffer().append("stat-").append(args[2])
				.append(".log").toString();

		DownloadResponse response = null;

		PluginLogManager.startServer();

		try
		{
			ExchangeExporter exchangeExporter = new ExchangeExporter();
			FileDataAdapter exchangeAdapter = new FileDataAdapter(
					exchangeExporter.constructFilename(args[1]),
					exchangeExporter);


			SymbolExporter symbolExporter = new SymbolExporter();
			SymbolFileDataAdapter symbolAdapter = new SymbolFileDataAdapter(
					symbolExporter.constructFilename(args[1]), symbolExporter);
			QuoteExporter quoteExporter = new QuoteExporter();
			// The quote and symbol-category adapters also receive the symbol file name, and the
			// symbol-category adapter the category file name, alongside their own.
			QuoteFileDataAdapter quoteAdapter = new QuoteFileDataAdapter(
					quoteExporter.constructFilename(args[1]), symbolExporter
							.constructFilename(args[1]), quoteExporter);
			CategoryExporter catExporter = new CategoryExporter();
			CategoryFileDataAdapter catAdapter = new CategoryFileDataAdapter(
					catExporter.constructFilename(args[1]), catExporter);
			SymbolCategoryExporter symbolCatExporter = new SymbolCategoryExporter();
			SymbolCategoryFileDataAdapter symbolCatAdapter = new SymbolCategoryFileDataAdapter(
					symbolCatExporter.constructFilename(args[1]), symbolExporter
							.constructFilename(args[1]), catExporter
							.constructFilename(args[1]), symbolCatExporter);

			OZFundDownloadEngine engine = new OZFundDownloadEngine();
			engine.addDataListener(exchangeAdapter);
			engine.addDataListener(quoteAdapter);
			engine.addDataListener(symbolAdapter);
			engine.addDataListener(catAdapter);
			engine.addDataListener(symbolCatAdapter);


			Date t1 = null, t2 = null;

			t1 = new Date();
			response = engine.extractQuote(args[0], args[2], true, args[4]);
			t2 = new Date();

			PluginLogManager.getLogger(OZFundDownloadEngine.class).info(
					new StringBuffer().append("Time to extract quotes from ")
							.append(args[0]).append(": ").append(
									t2.getTime() - t1.getTime()).toString());


			File stat = new File(new StringBuffer().append(args[1]).append(
					File.separator).append(statFileName).toString());
			FileWriter fw = new FileWriter(stat, true);
			// URL and response text are written with no separator between them and no line break
			// after.
			fw.write(new StringBuffer().append(new Date()).append(" ").append(
					args[0]).append(response.toString()).toString());
			fw.flush();
			fw.close();
			fw = null;
			// close() runs only after the stat file is written; if anything above throws, it is
			// skipped and the error is only logged.
			engine.close();



			if (response != null && response.getExceptions() != null)
			{
				Collection exceptions = response.getExceptions();
				Iterator iterator = exceptions.iterator();

				while (iterator.hasNext())
				{
					Throwable th = (Throwable) iterator.next();
					PluginLogManager.getLogger(OZFundDownloadEngine.class).info(
							th.getMessage(), th);
				}
			}


		} catch (Throwable t)
		{
			PluginLogManager.getLogger(OZFundDownloadEngine.class).error(
					t.getMessage(), t);
		}
	}

	public String getCountryCode()
	{
		return countryCode;
	}

	/**
	 * The listing path accepts only COUNTRY_CODE_AUSTRALIA or COUNTRY_CODE_NZ and rejects other
	 * values with error.invalidCountryCode.
	 */
	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}

	public String getPriceURL()
	{
		return priceURL;
	}

	/**
	 * Listing URL posted to by download() when no symbol list is set.
	 */
	public void setPriceURL(String priceURL)
	{
		this.priceURL = priceURL;
	}

	public String getManagerURL()
	{
		return managerURL;
	}

	public void setManagerURL(String managerURL)
	{
		this.managerURL = managerURL;
	}

	public String getDetailsURL()
	{
		return detailsURL;
	}

	/**
	 * Base URL for detail pages; the symbol code is appended directly with no separator added.
	 */
	public void setDetailsURL(String detailsURL)
	{
		this.detailsURL = detailsURL;
	}

  /**
   * Built from the fund.download.job.desc.oz pattern with the country code and group name as
   * arguments.
   */
  @Override
  public String getJobDescription()
  {
    String description = null;
    description = ResourceBundleUtil.getResourceString(resourceBundle, "fund.download.job.desc.oz", new String[] { getCountryCode(), getGroupName() });
    return description;
  }
  
  /**
   * Always 0 for this engine.
   */
  @Override
  public int getPastMaxWorkCompleted() throws Exception
  {
    return 0;
  }
}
