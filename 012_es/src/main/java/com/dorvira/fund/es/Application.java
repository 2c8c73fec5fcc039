/*
 * Runs the common fund application, overriding createWorkbenchAdvisor with the ES package's own
 * advisor.
 */
package com.dorvira.fund.es;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The ES fund downloader application.
 */
public class Application extends com.dorvira.common.fund.Application {

	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor();
	}
}
