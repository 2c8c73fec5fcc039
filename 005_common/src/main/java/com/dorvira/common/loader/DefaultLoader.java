package com.dorvira.common.loader;

import com.dorvira.common.log.PluginLogManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Loads content on the Global Vestor database in a certain order based on the individual loaders.
 *
 */
public class DefaultLoader implements Loader {

	/**
	 * {@link Loader} for Global Vestor exchange.
	 */
	private static ExchangeLoader exchangeLoader = new ExchangeLoader();

	/**
	 * {@link Loader} for Global Vestor category.
	 */
	private static CategoryLoader categoryLoader = new CategoryLoader();

	/**
	 * {@link Loader} for Global Vestor symbol.
	 */
	private static SymbolLoader symbolLoader = new SymbolLoader();


	/**
	 * {@link Loader} for Global Vestor symbol category.
	 */
	private static SymbolCategoryLoader symbolCatLoader = new SymbolCategoryLoader();


	/**
	 * {@link Loader} for Global Vestor quote.
	 */
	private static QuoteLoader quoteLoader = new QuoteLoader();

	/**
	 * Whether loading has already completed.
	 */
	private static boolean loaded = false;

	/**
	 * Whether to interrupt loading immediately, after it next checks interrupt status.
	 */
	private boolean interrupted = false;

	/**
	 * Get the total number of lines to load for all tables.
	 *
	 * @param directory directory holding import files.
	 * @return int total number of lines.
	 */
	public static int getTotalLines (String directory) throws Exception
	{
		return exchangeLoader.getTotalLines(directory) + categoryLoader.getTotalLines(directory)
			+ symbolLoader.getTotalLines(directory) + symbolCatLoader.getTotalLines(directory)
			+ quoteLoader.getTotalLines(directory);
	}

	/**
	 * Willingness to interrupt loading.
	 * (Since this contains other Loaders, set the interruption status on it as well.)
	 *
	 * @param value true to quit loading immediately, false otherwise.
	 */
	public void setInterrupt(boolean value)
	{
		interrupted = value;
		exchangeLoader.setInterrupt(value);
		categoryLoader.setInterrupt(value);
		symbolLoader.setInterrupt(value);
		quoteLoader.setInterrupt(value);
		symbolCatLoader.setInterrupt(value);
	}
	
	/**
	 * Get whether loading has completed.
	 *
	 * @return boolean true if loading completed, false otherwise.
	 */
	public boolean isLoaded()
	{
		return loaded;
	}


	/**
	 * Load file data into the Global Vestor database.
	 *
	 * @param inputDir directory for the loading files.
	 * @return Collection any exceptions encountered during loading.
	 */
	public Collection load(String inputDir) {

		Date start = null;
		Date end = null;

		ArrayList exceptionList = new ArrayList();
		Collection loaderExceptions = null;

		loaded = false;
		try { // the loaders are static: a cancel must not outlive this load

		if (interrupted) return loaderExceptions;

		PluginLogManager.getLogger(DefaultLoader.class).info("** loading exchanges ** ");

		//load the exchanges
		loaderExceptions = exchangeLoader.load(inputDir);

		if (loaderExceptions != null) exceptionList.addAll(loaderExceptions);

		if (interrupted) return loaderExceptions;

		PluginLogManager.getLogger(DefaultLoader.class).info("** loading categories ** ");

		//load the categories
		loaderExceptions = categoryLoader.load(inputDir);

		if (loaderExceptions != null)  exceptionList.addAll(loaderExceptions);

		if (interrupted) return loaderExceptions;

		start = new Date();
		PluginLogManager.getLogger(DefaultLoader.class).info("** loading symbols ** ");

		//load the symbols
		loaderExceptions = symbolLoader.load(inputDir);

		end = new Date();

		if (loaderExceptions != null) exceptionList.addAll(loaderExceptions);

		PluginLogManager.getLogger(DefaultLoader.class).info("** Time to load symbols: " + (end.getTime() - start.getTime()));

		if (interrupted) return loaderExceptions;

		PluginLogManager.getLogger(DefaultLoader.class).info("** loading symbol categories ** ");

		//load the symbol categories
		loaderExceptions = symbolCatLoader.load(inputDir);

		if (loaderExceptions != null) exceptionList.addAll(loaderExceptions);

		if (interrupted) return loaderExceptions;

		start = new Date();

		PluginLogManager.getLogger(DefaultLoader.class).info("** loading quotes ** ");

		//load the quotes
		loaderExceptions = quoteLoader.load(inputDir);

		end = new Date();

		if (loaderExceptions != null) exceptionList.addAll(loaderExceptions);

		PluginLogManager.getLogger(DefaultLoader.class).info("** Time to load quotes: " + (end.getTime() - start.getTime()));

		loaded = true;

		return exceptionList;
		} finally { setInterrupt(false); }
	}

	/**
	 * @see com.dorvira.common.loader.Loader#getTableName()
	 */
    public String getTableName()
    {
        return null;
    }	
	
	/**
	 * Main method. Usage: DefaultLoader (data input directory)
	 *
	 * @param args command-line arguments; the first one is the load directory.
	 */
	public static void main(String[] args) {

		if (args.length < 1) {
			System.out.println("Usage: java " + DefaultLoader.class.getName() + " <LOAD DIRECTORY>");
			return;
		}

		Collection exceptions = null;

		DefaultLoader loader = new DefaultLoader();

		String encoding = "windows-1252";
		AbstractLoader.setCharset(encoding);
		
		//load using the given data file directory
		exceptions = loader.load(args[0]);

		if (exceptions != null && exceptions.size() > 0) {
			Iterator exceptionIter = exceptions.iterator();

			while (exceptionIter.hasNext()) {
				Throwable th = (Throwable) exceptionIter.next();
				PluginLogManager.getLogger(DefaultLoader.class).error(th.getMessage(), th);
			}

		}
	}

}
