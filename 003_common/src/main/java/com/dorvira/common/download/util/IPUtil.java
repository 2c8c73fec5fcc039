/*
 * Network helpers. isConnected fetches a public web page and returns true only if the reply
 * contains the word Yahoo, treating any failure as offline. getIP keeps its result in a static
 * field after the first call. It asks a public IP echo service and keeps the text from the first
 * to the last digit of a reply shorter than 200 characters. Otherwise it falls back to the local
 * host address.
 */
package com.dorvira.common.download.util;

import com.dorvira.common.httpclient.HTTPClientUtil;

import java.net.InetAddress;

public class IPUtil {
	
	private static String ip = null;
	

	public static boolean isConnected() {
		boolean connected = false;
		try {
			byte[] b = (byte[]) HTTPClientUtil.retrieveResource("http://www.yahoo.com", HTTPClientUtil.RESPONSE_TYPE_BYTES);
			String s = new String(b);
			if (s.indexOf("Yahoo") > -1) {
				connected = true;
			}
		} catch (Throwable e) {			
		}
		return connected;
	}
	
	public static String getIP() throws Exception {
		if (ip == null) {
			try {
				byte[] b = (byte[]) HTTPClientUtil.retrieveResourceWithoutRetry("http://checkip.dyndns.org", HTTPClientUtil.RESPONSE_TYPE_BYTES);
				String s = new String(b);
				if (s!= null && s.length() < 200) {
					char c;
					int start = -1;
					// end starts at the last index, so a reply with only one digit yields the text
					// from that digit to the end.
					int end = s.length() -1;
					for (int i=0; i< s.length(); i++) {
						c = s.charAt(i);
						if (Character.isDigit(c)) {
							if (start == -1) {
								start = i;
							} else {
								end = i;
							}
						}
					}
					if (start > -1) {
						ip = s.substring(start, end+1);
					}
				}				
			} catch (Throwable e) {
			}
			// This fallback can throw, which is why getIP declares Exception.
			if (ip == null) {
				ip = InetAddress.getLocalHost().getHostAddress();
			}
		}
		return ip;		
	}
	
}
