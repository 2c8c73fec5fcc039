package com.dorvira.common.slips;

import static org.junit.Assert.assertEquals;

import com.dorvira.common.ui.Ui;
import com.dorvira.common.ui.about.AboutPage;

import java.io.File;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.junit.Test;

public class AboutPageLinkTest {

	/**
	 * Following the contact link must not end in an error report. The link is
	 * pointed at a missing local file, so that no browser can start and go out
	 * to the network: what is tested is the launch, not a browser.
	 */
	@Test
	public void followingTheContactLinkReportsNoError() throws Exception {
		Shell shell = Ui.shell();
		Ui.Dialogs dialogs = new Ui.Dialogs();
		try {
			AboutPage page = new AboutPage(shell, SWT.NONE);
			Ui.open(shell);
			FormText contact = Ui.find(page, FormText.class, null);
			// The listeners are read from the link's private field, so the test fires exactly what
			// a click on the contact link would fire.
			ListenerList<IHyperlinkListener> listeners = Ui.field(contact, "listeners");
			String href = new File("no-such-page.html").toURI().toString();
			for (IHyperlinkListener listener : listeners) {
				listener.linkActivated(new HyperlinkEvent(contact, href, href, 0));
			}
			// There is exactly one listener, so the launch above ran once.
			assertEquals(1, listeners.size());
			assertEquals("[]", dialogs.texts.toString());
		} finally {
			dialogs.stop();
			shell.dispose();
		}
	}
}
