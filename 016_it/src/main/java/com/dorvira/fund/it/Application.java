/*
 * Runs the common fund application, overriding createWorkbenchAdvisor with the IT package's own
 * advisor.
 */
package com.dorvira.fund.it;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The IT fund downloader application.
 */
public class Application extends com.dorvira.common.fund.Application {

	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor();
	}
}
