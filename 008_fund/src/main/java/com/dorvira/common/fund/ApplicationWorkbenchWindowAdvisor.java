/*
 * Sets up each workbench window of an app. The window is 1000x750 with no cool bar or status line.
 * The menu bar has a File menu with an additions slot and Quit, then a top-level additions slot,
 * then Help with an About action. About opens an AboutDialog with the licence file name and
 * product key given at construction.
 */
package com.dorvira.common.fund;

import com.dorvira.common.license.ProductKey;
import com.dorvira.common.ui.about.AboutDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The window of an app: its size, the File menu, the place of the action
 * sets' menus, and Help > About with the licence of the app's market.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	/**
	 * Stays null, like key, when the one-argument constructor is used, and is then passed to
	 * AboutDialog as null.
	 */
	private String licenseFilename = null;

	private ProductKey key = null;

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer, String licenseFilename, ProductKey key) {
		super(configurer);
		this.licenseFilename = licenseFilename;
		this.key = key;
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ActionBarAdvisor(configurer) {
			private IAction exitAction;

			private IAction aboutAction;

			protected void makeActions(final IWorkbenchWindow window) {
				exitAction = ActionFactory.QUIT.create(window);
				// Registering hands Quit to the advisor, which disposes it with the window;
				// aboutAction is not registered.
				register(exitAction);
				aboutAction = new Action("&About") {
					public void run() {
						// licenseFilename and key are read each time About runs, from the
						// enclosing advisor's fields.
						new AboutDialog(window.getShell(), licenseFilename, key).open();
					}
				};
			}

			protected void fillMenuBar(IMenuManager menuBar) {
				MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
				// Contributions from other plug-ins go into the File menu at this marker, above
				// Quit.
				fileMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
				fileMenu.add(exitAction);
				menuBar.add(fileMenu);
				// Menus from action sets go at this marker, so they sit between File and Help.
				menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
				MenuManager helpMenu = new MenuManager("&Help", IWorkbenchActionConstants.M_HELP);
				helpMenu.add(aboutAction);
				menuBar.add(helpMenu);
			}
		};
	}

	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		// The window opens at 1000 by 750 pixels.
		configurer.setInitialSize(new Point(1000, 750));
		configurer.setShowCoolBar(false);
		configurer.setShowStatusLine(false);
	}
}
