/*
 * Fetches the bytes of one URL on a separate thread and keeps either the result or the thrown
 * failure for the caller. Callers should start the thread and join it before calling getData,
 * which rethrows any stored failure.
 */
package com.dorvira.common.download;

import com.dorvira.common.httpclient.HTTPClientUtil;

/**
 * This class is used for multi-threading
 */

public class DownloadThread extends Thread {
    String URL = null;
    byte[] data = null;
    Throwable t = null;
    
    public DownloadThread(String URL) {
        this.URL = URL;
    }
    
    public void setURL(String url) {
        this.URL = url;
    }
    
    public void run() {
        try {
            data = (byte[]) HTTPClientUtil.retrieveResource(URL, HTTPClientUtil.RESPONSE_TYPE_BYTES);
        } catch (Throwable e) {
            t = e;
        }
    }

    public byte[] getData() throws Throwable {
        if (t != null) {
            throw t;
        }
        
        return data;
    }


}
