package com.dorvira.common.ui.paging;

import java.util.List;

import org.hibernate.Query;

/**
 * Page numbers are 0-based. The table shows them plus one.
 */
public interface IPaginator {

	public static final int PAGESIZE_UNKNOWN = -1;

	/**
	 * Repaginate the paginator and change the paging attributes, triggers a
	 * reset of the currently used query
	 * 
	 * @param page
	 *            The page number of the page to be displayed
	 * @param size
	 *            The displayed size of each pages
	 */
	public abstract void repaginate(int page, int size);

	/**
	 * Getter to the number of rows displayed in each page
	 * 
	 * @return The number set as the page size
	 */
	public abstract int getPageSize();

	/**
	 * Set and change the current page, triggers a reset of the currently used
	 * query
	 * 
	 * @param page
	 *            The page number of the page to be displayed
	 * @throws HibernateException
	 */
	public abstract void setPage(int page);

	/**
	 * Set and change the size of each page, triggers a other execution of the
	 * currently used query.
	 * 
	 * @param size
	 *            The displayed size of each page
	 * @throws HibernateException
	 */
	public abstract void setPageSize(int size);

	/**
	 * Set and change the size of each page. Not triggers a other execution of
	 * the current query
	 * 
	 * @param size
	 *            The displayed size of each page
	 * @throws HibernateException
	 */
	public abstract void setPageSizeOnly(int size);

	/**
	 * Returns true if the current page is the first page
	 * 
	 * @return The value of the true or false depending on if the current page
	 *         is the first page
	 */
	public abstract boolean isFirstPage();

	/**
	 * Returns the true if the current page is the last page
	 * 
	 * @return The value of the true or false depending on if the current page
	 *         is the last page
	 */
	public abstract boolean isLastPage();

	/**
	 * Returns if there is another page
	 * 
	 * @return The value true or false depending on if the next page exists
	 */
	public abstract boolean hasNextPage();

	/**
	 * Is there a previous page
	 * 
	 * @return The value true or false depending on if the previous page exists
	 */
	public abstract boolean hasPreviousPage();

	/**
	 * The number of the last page
	 * 
	 * @return The number of the last page
	 * @throws HibernateException
	 */
	public abstract int getLastPageNumber();

	/**
	 * The total number of pages
	 * 
	 * @return The total number of pages
	 */
	public abstract int getTotalPageNumber();

	/**
	 * List of items from the specified pages
	 * 
	 * @return Tbe list of objects found in this page
	 */
	public abstract List getList();

	/**
	 * For paging to other pages
	 * 
	 * @param pageNo
	 *            The page number of the page to be loaded and displayed
	 */
	public abstract List retrievePage(int pageNo);

	/**
	 * Number of items in the query
	 * 
	 * @return The number of items in the list
	 */
	public abstract int getTotalResults();

	/**
	 * Getter of the number of the first item in the page
	 * 
	 * @return Number of the first item in the page
	 */
	public abstract int getFirstResultNumber();

	/**
	 * Number of the last item in the page
	 * 
	 * @return the number of the last item in the page
	 * @throws HibernateException 
	 */
	public abstract int getLastResultNumber();

	/**
	 * Getter of the page number of the next page
	 * 
	 * @return the page number of the next page
	 */
	public abstract int getNextPageNumber();

	/**
	 * Getter of the previous page
	 * 
	 * @return the page number of the previous page
	 */
	public abstract int getPreviousPageNumber();

	/**
	 * Getter of the current page
	 * 
	 * @return the number of the current page that is being displayed
	 */
	public abstract int getCurrentPageNumber();

	/**
	 * In HibernatePaginator, listeners are notified by setPage, setPageSize, repaginate and
	 * refresh. retrievePage loads a page without notifying them.
	 */
	public abstract void addPageChangeListener(PageChangeListener listener);

	/**
	 * A listener added more than once stays registered until it has been removed once for each
	 * time it was added.
	 */
	public abstract void removePageChangeListener(PageChangeListener listener);

	/**
	 * Set another Query to be paged upon
	 * 
	 * @param query
	 *            The new query for paging
	 */
	public abstract void setQuery(Query query);

	/**
	 * Get the Query that has been assigned to this Paginator
	 * 
	 * @return Query for this Paginator
	 */
	public abstract Query getQuery();

	/**
	 * Must implement ScrollableResources so that paging would work this way.
	 * Refresh the ScrollableResources.
	 */
	public abstract void refresh() throws Exception;

}
