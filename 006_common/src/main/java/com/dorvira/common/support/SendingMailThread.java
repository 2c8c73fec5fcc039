package com.dorvira.common.support;

import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.pref.PreferenceUtil;
import com.dorvira.common.support.util.MailUtil;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Sends a mail (subject, body and attached files) to
 * <code>MailUtil.DEFAULT_RECIPIENT</code> in a separate thread.
 * <p>
 * The SMTP host and port are read from the default preference store
 * (<code>MailUtil.SMTP_HOST_PROP_NAME</code>, <code>MailUtil.SMTP_PORT_PROP_NAME</code>);
 * when not set, <code>MailUtil.DEFAULT_SMTP_HOST</code> and
 * <code>MailUtil.DEFAULT_SMTP_PORT</code> are used.
 * Attachment files that are null or don't exist are skipped.
 * <p>
 * After the thread has ended, <code>getThrowable()</code> returns the error
 * if the mail could not be sent, null otherwise.
 * 
 * @see SendingMailJob
 */
public class SendingMailThread extends Thread {
	
	private String subject = null;
	private String body = null;
	private String[] attachments = null;
	
	// error while sending, if any
	private Throwable throwable = null;
	
	/**
	 * @param subject the subject of the mail
	 * @param body the text of the mail
	 * @param attachments full paths of the files to attach (may be null, and contain null)
	 */
	public SendingMailThread(String subject, String body, String[] attachments) {
		super("SendingMailThread");
		this.subject = subject;
		this.body = body;
		this.attachments = attachments;
		setDaemon(true);
	}
	
	/**
	 * Send the mail; an error is kept for <code>getThrowable()</code>
	 * 
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		// javax.mail and javax.activation look up their configuration
		// (providers, mailcap) through the context class loader: in OSGi
		// this must be the loader of the bundle that embeds them
		ClassLoader original = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
			send();
		}
		catch (Throwable t) {
			throwable = t;
			PluginLogManager.getLogger(SendingMailThread.class).error(
					new StringBuffer("..unable to send mail: ").append(t.getMessage()).toString(), t);
		}
		finally {
			Thread.currentThread().setContextClassLoader(original);
		}
	}
	
	/**
	 * @return the error raised while sending, or null if the mail was sent
	 *         (or the thread has not ended yet)
	 */
	public Throwable getThrowable() {
		return throwable;
	}
	
	/**
	 * Build and send the mail through the configured SMTP server
	 */
	private void send() throws Exception {
		String host = MailUtil.DEFAULT_SMTP_HOST;
		int port = MailUtil.DEFAULT_SMTP_PORT;
		
		IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();
		if (store != null) {
			String value = store.getString(MailUtil.SMTP_HOST_PROP_NAME);
			if (value != null && value.trim().length() > 0)
				host = value.trim();
			
			value = store.getString(MailUtil.SMTP_PORT_PROP_NAME);
			if (value != null && value.trim().length() > 0) {
				try {
					port = Integer.parseInt(value.trim());
				}
				catch (NumberFormatException e) {
					PluginLogManager.getLogger(SendingMailThread.class).warn(
							new StringBuffer("..invalid SMTP port '").append(value)
							.append("', using ").append(port).toString());
				}
			}
		}
		
		PluginLogManager.getLogger(SendingMailThread.class).info(
				new StringBuffer("..sending mail to ").append(MailUtil.DEFAULT_RECIPIENT)
				.append(" through ").append(host).append(":").append(port).toString());
		
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", String.valueOf(port));
		props.put("mail.smtp.connectiontimeout", String.valueOf(MailUtil.SMTP_TIMEOUT));
		props.put("mail.smtp.timeout", String.valueOf(MailUtil.SMTP_TIMEOUT));
		props.put("mail.smtp.from", MailUtil.DEFAULT_SENDER);
		
		Session session = Session.getInstance(props, null);
		
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(MailUtil.DEFAULT_SENDER));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(MailUtil.DEFAULT_RECIPIENT));
		message.setSubject(subject == null ? "" : subject, "UTF-8");
		message.setSentDate(new Date());
		
		MimeMultipart multipart = new MimeMultipart();
		
		// the text
		MimeBodyPart textPart = new MimeBodyPart();
		textPart.setText(body == null ? "" : body, "UTF-8");
		multipart.addBodyPart(textPart);
		
		// the attached files
		if (attachments != null) {
			for (int i = 0; i < attachments.length; i++) {
				if (attachments[i] == null || attachments[i].length() <= 0)
					continue;
				
				File file = new File(attachments[i]);
				if (!file.isFile()) {
					PluginLogManager.getLogger(SendingMailThread.class).info(
							new StringBuffer("..attachment not found, skipped: ").append(attachments[i]).toString());
					continue;
				}
				
				MimeBodyPart filePart = new MimeBodyPart();
				filePart.setDataHandler(new DataHandler(new FileDataSource(file)));
				filePart.setFileName(file.getName());
				multipart.addBodyPart(filePart);
			}
		}
		
		message.setContent(multipart);
		message.saveChanges();
		
		// canceled by the user (SendingMailJob)
		if (isInterrupted())
			throw new InterruptedException("Sending mail canceled");
		
		Transport.send(message);
		
		PluginLogManager.getLogger(SendingMailThread.class).info("..mail sent");
	}
}
