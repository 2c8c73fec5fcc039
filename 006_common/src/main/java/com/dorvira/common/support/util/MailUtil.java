package com.dorvira.common.support.util;

/**
 * Mail settings of the error reports.
 * <p>
 * The SMTP server is read from the default preference store
 * (<code>PreferenceUtil.getDefaultPreferenceStore()</code>):
 * <pre>
 *   mail.smtp.host   the SMTP host (default 127.0.0.1)
 *   mail.smtp.port   the SMTP port (default 25)
 * </pre>
 */
public class MailUtil {
	/** Recipient of the error reports */
	public static String DEFAULT_RECIPIENT = "support@dorvira.com";
	
	/** Sender of the error reports */
	public static String DEFAULT_SENDER = "gvfund@dorvira.com";
	
	/** Preference name of the SMTP host */
	public static String SMTP_HOST_PROP_NAME = "mail.smtp.host";
	
	/** Preference name of the SMTP port */
	public static String SMTP_PORT_PROP_NAME = "mail.smtp.port";
	
	/** SMTP host used when the preference is not set */
	public static String DEFAULT_SMTP_HOST = "127.0.0.1";
	
	/** SMTP port used when the preference is not set */
	public static int DEFAULT_SMTP_PORT = 25;
	
	/** Connection and read timeout of the SMTP server, in milliseconds */
	public static int SMTP_TIMEOUT = 30000;
}
