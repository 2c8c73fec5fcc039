/*
 * Runs the common fund application, overriding createWorkbenchAdvisor with the FR package's own
 * advisor.
 */
package com.dorvira.fund.fr;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The FR fund downloader application.
 */
public class Application extends com.dorvira.common.fund.Application {

	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor();
	}
}
