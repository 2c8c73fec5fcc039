/*
 * Runs the common fund application, overriding createWorkbenchAdvisor with the TW package's own
 * advisor.
 */
package com.dorvira.fund.tw;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The TW fund downloader application.
 */
public class Application extends com.dorvira.common.fund.Application {

	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor();
	}
}
