/*
 * Tests the support mail path against a local SMTP server and against a closed port. Both tests
 * first call pointAt, which sets the SMTP host and port in the default preference store to the
 * loopback host. SendingMailJob then runs a SendingMailThread, and the outcome is read back from
 * the thread's getThrowable. The first test inspects the message GreenMail received. The second
 * checks that SupportUtil.sendErrorReport shows the failure in a dialog, which the Ui.Dialogs
 * watcher records.
 */
package com.dorvira.common.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvira.common.pref.PreferenceUtil;
import com.dorvira.common.support.util.MailUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.Ui;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.text.MessageFormat;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.Test;

public class SendingMailJobTest {

	private static void pointAt(int port) {
		IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();
		store.setValue(MailUtil.SMTP_HOST_PROP_NAME, "127.0.0.1");
		store.setValue(MailUtil.SMTP_PORT_PROP_NAME, port);
	}

	@Test
	public void reportReachesTheMailServer() throws Exception {
		// dynamicPort lets GreenMail take a free port, so no fixed port is needed; the port in use
		// is read back through getSmtp.
		GreenMail server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		server.start();
		try {
			pointAt(server.getSmtp().getPort());
			File log = File.createTempFile("gvfund", ".log");
			FileWriter writer = new FileWriter(log);
			writer.write("restore failed\n");
			writer.close();
			SendingMailThread thread = new SendingMailThread("127.0.0.1+++Restore failed+++2007-05-31", "the details",
					new String[] { log.getPath(), "/no/such/file.log" });
			new SendingMailJob(thread).run(new NullProgressMonitor());
			assertNull(thread.getThrowable());

			MimeMessage[] messages = server.getReceivedMessages();
			assertEquals(1, messages.length);
			assertEquals("127.0.0.1+++Restore failed+++2007-05-31", messages[0].getSubject());
			assertEquals(MailUtil.DEFAULT_RECIPIENT, messages[0].getAllRecipients()[0].toString());
			Multipart parts = (Multipart) messages[0].getContent();
			// The two parts are the text body first, then the one existing log file as an
			// attachment.
			assertEquals(2, parts.getCount());
			assertTrue(String.valueOf(parts.getBodyPart(0).getContent()).contains("the details"));
			assertEquals(log.getName(), parts.getBodyPart(1).getFileName());
		} finally {
			server.stop();
		}
	}

	@Test
	public void serverDownIsShown() throws Exception {
		// Opening and closing a socket on port 0 yields a port that has no listener now, so the
		// connection attempt fails.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		pointAt(port);
		// the address of the subject goes through a proxy that is down too
		PreferenceUtil.getDefaultPreferenceStore().setValue("proxy", "127.0.0.1");
		PreferenceUtil.getDefaultPreferenceStore().setValue("proxy.port", port);

		SendingMailThread thread = new SendingMailThread("subject", "body", new String[0]);
		new SendingMailJob(thread).run(new NullProgressMonitor());
		assertNotNull(thread.getThrowable());

		Ui.shell();
		// Progress dialogs are left open so the send can run to its end; every other new shell,
		// such as the error dialog, is recorded and closed.
		Ui.Dialogs dialogs = new Ui.Dialogs(shell -> {
			if (!(shell.getData() instanceof ProgressMonitorDialog)) {
				shell.close();
			}
		});
		SupportUtil.sendErrorReport("Restore failed", "details", new String[0]);
		dialogs.stop();
		// The last recorded dialog must hold the sending-mail error text, formatted with the
		// default recipient.
		String shown = dialogs.texts.get(dialogs.texts.size() - 1);
		assertTrue(shown, shown.contains(MessageFormat.format(Ui.text("error.sendingMail"), MailUtil.DEFAULT_RECIPIENT)));
	}
}
