/*
 * Runs the Eclipse workbench on a new display and turns its return code into the application's
 * exit code. Subclasses choose the workbench advisor through createWorkbenchAdvisor. stop closes a
 * running workbench on its UI thread.
 */
package com.dorvira.common.fund;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * Runs the workbench of an app; the markets' applications give their own
 * workbench advisor.
 */
public class Application implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, createWorkbenchAdvisor());
			// A restart request from the workbench becomes EXIT_RESTART; every other code becomes
			// EXIT_OK.
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			// The display is disposed even when the workbench throws.
			display.dispose();
		}
	}

	public void stop() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		// syncExec runs the close on the UI thread and waits for it; the isDisposed check skips
		// the close if the display has already gone.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed()) {
					workbench.close();
				}
			}
		});
	}

	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor();
	}
}
