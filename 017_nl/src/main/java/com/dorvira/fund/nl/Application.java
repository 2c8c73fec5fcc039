/*
 * Runs the common fund application, overriding createWorkbenchAdvisor with the NL package's own
 * advisor.
 */
package com.dorvira.fund.nl;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The NL fund downloader application.
 */
public class Application extends com.dorvira.common.fund.Application {

	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor();
	}
}
