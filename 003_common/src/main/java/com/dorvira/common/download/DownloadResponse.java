package com.dorvira.common.download;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;

/**
 * This is a generic class representing a response received from
 * a call to a DownloadEngine.
 * @see AbstractDownloadEngine
 *
 */


public class DownloadResponse {

    private Object data = null;
    private Collection exceptions = null;
    private int totalWork = 0;
    private int workCompleted = 0;
    private long elapsedTime = 0;

    public DownloadResponse() {
        
    }
    

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(" total work = ");
        buffer.append(Integer.toString(this.getTotalWork()));
        buffer.append(" work completed = ");
        buffer.append(Integer.toString(this.getWorkCompleted()));
        buffer.append(" eclipsed time = ");
        buffer.append(Long.toString(this.getElapsedTime()));
        buffer.append("\n");

        
        Collection c = this.getExceptions();
        if (c != null && !c.isEmpty()) {
            for (Iterator i = c.iterator(); i.hasNext(); ) {
                Object obj = i.next();
                Throwable e = (Throwable) obj;
                StringWriter writer = new StringWriter();
                PrintWriter out = new PrintWriter(writer);
                e.printStackTrace(out);
                buffer.append(writer.toString());
            }
        }
        
        return buffer.toString();
    }
    /**
     * @return the data
     */
    public Object getData() {
        return data;
    }

    /**
     * @param data the data to set
     */
    public void setData(Object data) {
        this.data = data;
    }

    /**
     * @return the exceptions
     */
    public Collection getExceptions() {
        return exceptions;
    }

    /**
     * @param exceptions the exceptions to set
     */
    public void setExceptions(Collection exceptions) {
        this.exceptions = exceptions;
    }

    /**
     * @return the totalWork
     */
    public int getTotalWork() {
        return totalWork;
    }

    /**
     * @param totalWork the totalWork to set
     */
    public void setTotalWork(int totalWork) {
        this.totalWork = totalWork;
    }

    /**
     * @return the elapsedTime
     */
    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * @param elapseTime the elapsedTime to set
     */
    public void setElapsedTime(long elapseTime) {
        this.elapsedTime = elapseTime;
    }

    /**
     * @param workCompleted the workCompleted to set
     */
    public void setWorkCompleted(int workCompleted) {
        this.workCompleted = workCompleted;
    }


    /**
     * @return number of work completed
     */
    public int getWorkCompleted() {
        return workCompleted;
    }
}
