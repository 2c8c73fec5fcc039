/*
 * Runs the common fund application, overriding createWorkbenchAdvisor with the NO package's own
 * advisor.
 */
package com.dorvira.fund.no;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The NO fund downloader application.
 */
public class Application extends com.dorvira.common.fund.Application {

	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor();
	}
}
