/*
 * Runs the common fund application, overriding createWorkbenchAdvisor with the DE package's own
 * advisor.
 */
package com.dorvira.fund.de;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The DE fund downloader application.
 */
public class Application extends com.dorvira.common.fund.Application {

	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor();
	}
}
