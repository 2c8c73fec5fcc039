package com.dorvira.common.ui.paging;

import java.util.EventListener;

/**
 * A listener that is interested in events caused by a change of the page being
 * displayed.
 */
public interface PageChangeListener extends EventListener {

    /**
     * Invoked when the current page has changed, so the view should be
     * refreshed during this method.
     * 
     * @param evt
     *        The event being fired to the listeners
     */
    public void pageChange(PageChangeEvent evt);
}
