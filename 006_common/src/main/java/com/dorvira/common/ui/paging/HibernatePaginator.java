package com.dorvira.common.ui.paging;

import java.util.List;

import javax.swing.event.EventListenerList;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;

/**
 * This class is recyclable between multiple queries via the call of the
 * "setQuery" method. Every changes to the content of the paginator breaks the
 * current ScrollableResults.This ScrollableResults is recreated whenever
 * another page is accessed
 * <p>
 */
public class HibernatePaginator implements IPaginator {

	private List results;
	private int pageSize, page;
	private ScrollableResults scrollableResults;
	private Query query = null;

	/**
	 * -1 means the rows have not been counted yet.
	 */
	private int totalResults = -1;
	private int totalPage = -1;
	/**
	 * Stored by getLastPageNumber and read by the next and previous page number getters.
	 */
	private int lastPage = -1;

	// List of listeners
	private EventListenerList listenerList = new EventListenerList();

	/**
	 * Constructor
	 * 
	 * @param query
	 *            The HQL Query to be paged upon.
	 * @param page
	 *            The page number to retrieve. This page number is 0 binded
	 * @param pageSize
	 *            The number of maximum entries in each page
	 * @throws HibernateException
	 *             Thrown when an access or exception has occurred when querying
	 *             is related to the persistence layer
	 */
	public HibernatePaginator(Query query, int page, int pageSize)
			throws HibernateException {
		// Initialize important variables
		this.query = query;
		this.page = page;
		this.pageSize = pageSize;

		// Opening the cursor here lets the first getTotalResults count rows. No page is loaded
		// yet, so getList returns null until a page is set.
		if (query != null)
			this.scrollableResults = query.scroll(ScrollMode.SCROLL_INSENSITIVE);
	}

	/**
	 * Set another Query to be paged upon
	 * 
	 * @param q
	 *            The new query for paging
	 */
	public void setQuery(Query q) {
		// Neither the cursor nor the loaded page changes here; refresh() reopens the cursor and
		// reloads page 0.
		this.query = q;
	}

	/**
	 * Must implement ScrollableResources so that paging would work this 
	 * way. Refresh the ScrollableResources
	 * @throws HibernateException 
	 */
	public void refresh() throws HibernateException {
		try {
			if (query != null) {
				// The reload goes through setPage(0), so a page-change event is fired. With a null
				// query nothing happens at all.
				scrollableResults = query.scroll(ScrollMode.SCROLL_INSENSITIVE);
				setPage(0);
			}
		} catch (HibernateException e) {
			throw e;
		}
	}

	/**
	 * Function to retrieve the page entries and set the table content
	 * 
	 * @throws HibernateException
	 *             Thrown when an access or exception has occurred when querying
	 *             is related to the persistence layer
	 */
	private void retrieveResults() throws HibernateException {
		try {
			// Negative page or size returns early and leaves the previously loaded list in place.
			if ((page < 0) || (pageSize < 0))
				return;

			if (query == null)
				return;

			results = null;
			// One row more than the page size is fetched so that hasNextPage can tell that more
			// rows follow. With page 2 and size 10, rows start at offset 20 and up to 11 are read;
			// getting all 11 means page 3 exists.
			results = query.setFirstResult(page * pageSize).setMaxResults(
					pageSize + 1).list();
		} catch (HibernateException e) {
			throw e;
		}
	}

	/**
	 * Set current page in the table
	 * 
	 * @param page
	 *            The page to be set.
	 */
	public void setPage(int page) {
		int oldPage = this.page;
		this.page = page;
		// The page is loaded before the event fires, so listeners read the new list.
		retrieveResults();
		firePageChanged(oldPage, page);
	}

	/**
	 * Aquire another Page of table
	 * 
	 * @param pageNo
	 *            The number of the page to be retrieved
	 * @return An ArrayList containing the contents of the page retrieved.
	 */
	public List retrievePage(int pageNo) {
		// Unlike setPage, no PageChangeEvent is fired here.
		this.page = pageNo;
		retrieveResults();
		return getList();
	}

	/**
	 * Set the paging size of the table
	 * 
	 * @param size
	 *            The number of rows in each page to be set
	 */
	public void setPageSize(int size) {
		pageSize = size;
		page = 0; // set back to first page
		retrieveResults();
		// The event always carries 0 as both the old and new page, whatever page was shown before.
		firePageChanged(0, 0);
	}

	/**
	 * Set the paging size of the table. Not trigger refreshing of data
	 */
	public void setPageSizeOnly(int size) {
		// The loaded list keeps its old length, so hasNextPage and getList compare it against the
		// new size until the next retrieval.
		pageSize = size;
	}

	/**
	 * Repaginates the paginator, with a new page and page size
	 * 
	 * @param pageNo
	 *            The new page to be displayed
	 * @param size
	 *            The new size of each pages
	 */
	public void repaginate(int pageNo, int size) {
		int oldPage = this.page;
		this.page = pageNo;
		pageSize = size;
		retrieveResults();
		firePageChanged(oldPage, pageNo);
	}

	/**
	 * Is the current page the first page
	 * 
	 * @return true if result is the first page
	 */
	public boolean isFirstPage() {
		if (page == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Is the current page the last page
	 * 
	 * @return true if result is the last page
	 */
	public boolean isLastPage() {
		// The first call counts rows and closes the cursor; later calls reuse that count.
		if (page >= getLastPageNumber()) {
			return true;
		}
		return false;
	}

	/**
	 * Is there a next page
	 * 
	 * @return true if the next page exist
	 */
	public boolean hasNextPage() {
		if (results == null)
			return false;
		else if (results.size() > pageSize) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Is there a previous page
	 * 
	 * @return true if the previous page exists
	 */
	public boolean hasPreviousPage() {
		if (page > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Getter to the last page number
	 * 
	 * @return The number of the last page in the table
	 */
	public int getLastPageNumber() {
		lastPage = calculateLastPageNumber();
		// Worked example with pageSize 10. 25 rows gives floor(2.5) = 2, which is not exact, so
		// the last page is 2. 30 rows gives exactly 3, so it drops to 2. 0 rows gives 0, so it
		// drops to -1.
		if ((double) getTotalResults() / pageSize == lastPage)
			--lastPage;

		return lastPage;
	}

	/**
	 * Private function to calculate the last page in the table
	 * 
	 * @return The page number of the last page in the table
	 * @see getLastPageNumber
	 */
	private int calculateLastPageNumber() {
		double totalResults = new Integer(getTotalResults()).doubleValue();
		return new Double(Math.floor(totalResults / pageSize)).intValue();
	}

	/**
	 * Getter of the total page
	 * 
	 * @return The total number of pages in the table
	 */
	public int getTotalPageNumber() {
		// The result is always the last page number plus one. For example, 25 rows at size 10
		// gives 3 pages, and an empty result (last page -1) gives 0.
		totalPage = getLastPageNumber();
		// Only when there is only one page and no more.
		if (totalPage == 0 && results != null && results.size() > 0) {
			totalPage = 1;
		} else {
			totalPage++;
		}
		return totalPage;
	}

	/**
	 * Getter to the data in a page
	 * 
	 * @return The ArrayList containing the objects of passing into each page
	 */
	public List getList() {
		// The trailing lookahead row is cut off, so callers see at most pageSize rows.
		List list = hasNextPage() ? results.subList(0, pageSize) : results;
		return list;
	}

	/**
	 * Getter to the total results obtainable from the objects provided
	 * 
	 * @return The integer to knowing the total number of results
	 * @throws HibernateException
	 */
	public int getTotalResults() throws HibernateException {
		if (scrollableResults == null)
			return totalResults < 0 ? 0 : totalResults; // counted since the last refresh
		try {
			scrollableResults.last();
			// getRowNumber counts from 0, so the row number of the last row plus one is the row
			// count.
			totalResults = scrollableResults.getRowNumber() + 1;

		} catch (HibernateException e) {
			// A failing cursor is reopened from the current query and the count is tried once
			// more; a second failure propagates to the caller.
			scrollableResults = query.scroll(ScrollMode.SCROLL_INSENSITIVE);
			scrollableResults.last();
			totalResults = scrollableResults.getRowNumber() + 1;
		}
		// an open cursor would stop the tables' compress (Maintenance)
		scrollableResults.close();
		// From here on, calls reuse the stored count without querying, until refresh or
		// getScrollableResults opens a new cursor.
		scrollableResults = null;
		return totalResults;
	}

	/**
	 * Getter to the number of the first element of the data
	 * 
	 * @return The number of the first element of the data
	 */
	public int getFirstResultNumber() {
		// The number is 1-based, so page 2 at size 10 starts at 21.
		return page * pageSize + 1;
	}

	/**
	 * Getter to the number of the last element of the data
	 * 
	 * @return The number of the last element
	 */
	public int getLastResultNumber() {
		int fullPage = getFirstResultNumber() + pageSize - 1;
		return getTotalResults() < fullPage ? getTotalResults() : fullPage;
	}

	/**
	 * Getter to the page number of the next page to be displayed
	 * 
	 * @return The number of the next page to be retrieved
	 */
	public int getNextPageNumber() {
		int newPage = page + 1;
		// Moving past the last page wraps to 0. lastPage is only updated by getLastPageNumber, so
		// before that is first called it is -1 and this always returns 0.
		if (newPage > lastPage) {
			newPage = 0;
		}
		return newPage;
	}

	/**
	 * Getter to the page number of the previous page to be displayed
	 * 
	 * @return The number of the previous page
	 */
	public int getPreviousPageNumber() {
		int newPage = page - 1;
		if (newPage < 0) {
			// Moving before page 0 wraps to the stored last page, which stays -1 until
			// getLastPageNumber has been called.
			newPage = lastPage;
		}
		return newPage;
	}

	/**
	 * Get the current page
	 * 
	 * @return The number of the current page
	 */
	public int getCurrentPageNumber() {
		return page;
	}

	protected ScrollableResults getScrollableResults() {
		// This reopens the cursor lazily after getTotalResults has closed it.
		if (scrollableResults == null && query != null)
			scrollableResults = query.scroll(ScrollMode.SCROLL_INSENSITIVE);
		return scrollableResults;
	}

	public void addPageChangeListener(PageChangeListener listener) {
		listenerList.add(PageChangeListener.class, listener);
	}

	public void removePageChangeListener(PageChangeListener listener) {
		listenerList.remove(PageChangeListener.class, listener);
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Fires the PageChangedEvent to listeners
	 * 
	 * @param oldPage
	 *            The page number before it was changed
	 * @param newPage
	 *            The page number of the new page
	 */
	private void firePageChanged(int oldPage, int newPage) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		PageChangeEvent e = new PageChangeEvent(this, oldPage, newPage);
		// EventListenerList stores class and listener pairs side by side, so the loop steps by
		// two, and the most recently added listener is notified first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == PageChangeListener.class) {
				((PageChangeListener) listeners[i + 1]).pageChange(e);
			}
		}
	}

	/**
	 * Get current query
	 * 
	 * @return Query for this paginator object
	 */
	public Query getQuery() {
		return query;
	}
}
