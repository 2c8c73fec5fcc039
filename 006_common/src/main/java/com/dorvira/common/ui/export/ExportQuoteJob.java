/*
 * Exports quotes through DefaultExporter to a Writer while reporting progress to an Eclipse
 * progress monitor. The quotes come either from an array or from re-running a paginator's query
 * against the current Hibernate session, whichever constructor was used. Both loops stop as soon
 * as the monitor is cancelled, and non-quote elements are skipped but still counted as progress.
 * The writer is flushed and closed in the finally block whether the export succeeds or fails, so
 * each instance can write only once.
 */
package com.dorvira.common.ui.export;

import com.dorvira.common.exporter.DefaultExporter;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.ui.paging.IPaginator;

import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.hibernate.impl.AbstractQueryImpl;

public class ExportQuoteJob implements IRunnableWithProgress {
	
	/** Resource bundle for this plugin */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("GVCommonUIExt");
	
	private Object[] quotes = null;
	private IPaginator paginator = null;
	private Properties currentProp = null;
	private Writer writer = null;
	
	public ExportQuoteJob(Object[] quotes, Properties currentProp, Writer writer) {
		this.quotes = quotes;
		this.currentProp = currentProp;
		this.writer = writer;
	}
	
	public ExportQuoteJob(IPaginator paginator, Properties currentProp, Writer writer) {
		this.paginator = paginator;
		this.currentProp = currentProp;
		this.writer = writer;
	}
	
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			// Separator and format are never assigned, so every export call receives null for
			// both.
			String separator = null;
			String format = null;
			
			if (quotes != null) {
				monitor.beginTask(ResourceBundleUtil.getResourceString(resourceBundle, "message.exportQuote"), quotes.length);
				for (int i=0; i<quotes.length && !monitor.isCanceled(); i++) {
					if (quotes[i] instanceof GvQuote) {
						DefaultExporter.export((GvQuote)quotes[i], currentProp, writer, separator, format);
					}
					monitor.worked(1);
					// Progress text reads like "3 of 10", using the 1-based position.
					monitor.subTask(new StringBuffer().append(i+1).append(" of ").append(quotes.length).toString());
				}
			}

			if (paginator != null && paginator.getQuery() != null) {
				String query = paginator.getQuery().getQueryString();
				List list = null;
				int size = 0;
				if (query != null) {
					// The stored query is cast so its bound positional values and their types can
					// be copied onto a new query built from the same query string.
					AbstractQueryImpl search = (AbstractQueryImpl) paginator.getQuery(); // with its bound '?' values
					list = ORMUtil.getSession().createQuery(query).setParameters(search.valueArray(), search.typeArray()).list();
					if (list != null) size = list.size();
				}
				// Size stays 0 when the query string or the result list is null, so the loop below
				// does nothing and only the empty task is reported.
				monitor.beginTask(ResourceBundleUtil.getResourceString(resourceBundle, "message.exportQuote"), size);
				long start = System.currentTimeMillis();
				
				int i = 0;
				try {
					for (; i<size && !monitor.isCanceled(); i++) {
						monitor.subTask(new StringBuffer(String.valueOf(i+1)).append(" of ").append(size).toString());
						if (list.get(i) instanceof GvQuote) {
							DefaultExporter.export((GvQuote)list.get(i), currentProp, writer, separator, format);
						}
						monitor.worked(1);
						// Sleeps 2 ms on items 0, 20, 40 and so on; any interruption is ignored.
						if (i % 20 == 0)
							try { Thread.sleep(2); } catch (Throwable t) {}
					}
				} finally {
					// Runs even on failure or cancel, and i then holds the number of items
					// processed, not the list size.
					PluginLogManager.getLogger(ExportQuoteJob.class).info(new StringBuffer("** Time to export ").append(i).append(" quotes = ").append((System.currentTimeMillis()-start)).toString());
					list = null;
				}
			}
		} catch(Throwable t) {
			// Any error, including unchecked ones, is wrapped because IRunnableWithProgress only
			// lets InvocationTargetException and InterruptedException escape.
			throw new InvocationTargetException(t, t.getMessage());
		} finally {
			try {
				// Errors from done, flush or close are swallowed so they cannot hide an exception
				// thrown above.
				monitor.done();
				if (writer != null) {
					writer.flush();
					writer.close();
				}
			} catch(Throwable t) {}
		}
	}

}
