package com.dorvira.common.ui;

import com.dorvira.common.pref.PreferenceUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Driving the screens in the tests: a main shell, finding and pressing widgets,
 * and a watcher that handles the modal dialogs the code opens.
 */
public class Ui {

	/**
	 * A missing key makes text throw a MissingResourceException.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("GVCommonUIExt");

	/** A text of GVCommonUIExt.properties. */
	public static String text(String key) {
		return bundle.getString(key);
	}

	/** A new main-window sized shell on the display of the tests. */
	public static Shell shell() {
		// Stops a watcher left running by a failed test, so it cannot close this test's dialogs.
		Dialogs.stopCurrent();
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new GridLayout(1, false));
		shell.setSize(1000, 800);
		return shell;
	}

	/**
	 * Pending events are handled until the queue is empty, so the widgets are laid out before the
	 * test reads them.
	 */
	public static void open(Shell shell) {
		shell.layout(true, true);
		shell.open();
		while (shell.getDisplay().readAndDispatch()) {
		}
	}

	/** The first control of that type, with that text if one is given, under the composite. */
	public static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i])
					&& (text == null || (children[i] instanceof Button && text.equals(((Button) children[i]).getText())))) {
				return type.cast(children[i]);
			}
			if (children[i] instanceof Composite) {
				T found = find((Composite) children[i], type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void press(Button button) {
		// Only the listeners are notified; the button's selection state does not change.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** A private field of the object, as the screen holds its widgets there. */
	public static <T> T field(Object object, String name) throws Exception {
		// Looks only at the object's own class, not its superclasses; the unchecked cast fails
		// only at the caller.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}

	/**
	 * Watches the display for new shells (the modal dialogs, which run their
	 * own event loop) and hands each one to the handler, closing it by
	 * default; {@link #texts} records each one's title and labels.
	 */
	public static class Dialogs implements Runnable {

		public final List<String> texts = new ArrayList<String>();

		private final Display display = Display.getDefault();

		/**
		 * Shells already present when the watcher starts, such as the test's main shell, are never
		 * handled.
		 */
		private final Set<Shell> known = new HashSet<Shell>(Arrays.asList(display.getShells()));

		private final Consumer<Shell> handler;

		private boolean stopped = false;

		// the one watching, so that a test left by an exception stops its watcher
		private static Dialogs current = null;

		public Dialogs() {
			this(Shell::close);
		}

		public Dialogs(Consumer<Shell> handler) {
			stopCurrent();
			current = this;
			// an error report the watcher closes sends no mail
			PreferenceUtil.getDefaultPreferenceStore().setValue(text("property.donotReportError"), "always");
			this.handler = handler;
			// It runs on the UI thread, so it fires only while an event loop runs: a dialog's own
			// loop or readAndDispatch.
			display.timerExec(50, this);
		}

		static void stopCurrent() {
			if (current != null) {
				current.stop();
			}
		}

		public void run() {
			if (stopped) {
				return;
			}
			// again first, for the dialogs the handler itself opens
			display.timerExec(50, this);
			Shell[] shells = display.getShells();
			for (int i = 0; i < shells.length; i++) {
				// known.add is false for a shell seen before, so each shell is handled once; a
				// hidden shell waits until it is shown.
				if (!shells[i].isDisposed() && shells[i].isVisible() && known.add(shells[i])) {
					texts.add(shells[i].getText() + ": " + labels(shells[i]));
					handler.accept(shells[i]);
				}
			}
		}

		public void stop() {
			// A timer already queued still runs once and then returns.
			stopped = true;
		}

		/**
		 * The label texts in widget order, each followed by a space, including the labels of
		 * nested composites.
		 */
		private static String labels(Composite parent) {
			StringBuffer buffer = new StringBuffer();
			Control[] children = parent.getChildren();
			for (int i = 0; i < children.length; i++) {
				if (children[i] instanceof Label) {
					buffer.append(((Label) children[i]).getText()).append(" ");
				} else if (children[i] instanceof Composite) {
					buffer.append(labels((Composite) children[i]));
				}
			}
			return buffer.toString();
		}
	}
}
