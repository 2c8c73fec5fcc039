/*
 * Runs the common fund application, overriding createWorkbenchAdvisor with the BE package's own
 * advisor.
 */
package com.dorvira.fund.be;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The BE fund downloader application.
 */
public class Application extends com.dorvira.common.fund.Application {

	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor();
	}
}
