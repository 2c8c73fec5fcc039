package com.dorvira.common.ui.paging;

import java.util.EventObject;

/**
 * An event describing a change of pages. The new page might be indicated via
 * setNewPage. See PageChangeListener
 */
public class PageChangeEvent extends EventObject {
    /**
     * Both page numbers stay 0 when only the source is given.
     */
    private int oldPage = 0;

    private int newPage = 0;

    public PageChangeEvent(Object source) {
        super(source);
    }

    /**
     * @param source
     *        The source of this event, weak reference
     * @param oldPage
     *        The last page before the page being changed
     * @param newPage
     *        The next page after the page being changed
     */
    public PageChangeEvent(Object source, int oldPage, int newPage) {
        // Going through EventObject's constructor makes a null source throw
        // IllegalArgumentException.
        this(source);
        this.oldPage = oldPage;
        this.newPage = newPage;
    }

    /**
     * @return the newPage
     */
    public int getNewPage() {
        return newPage;
    }

    /**
     * @param newPage
     *        the newPage to set
     */
    public void setNewPage(int newPage) {
        this.newPage = newPage;
    }

    /**
     * @return the oldPage
     */
    public int getOldPage() {
        return oldPage;
    }

    /**
     * @param oldPage
     *        the oldPage to set
     */
    public void setOldPage(int oldPage) {
        this.oldPage = oldPage;
    }

    public Object getSource() {
        return source;
    }

    /**
     * Unlike the constructor, this accepts null.
     */
    public void setSource(Object source) {
        this.source = source;
    }
}
