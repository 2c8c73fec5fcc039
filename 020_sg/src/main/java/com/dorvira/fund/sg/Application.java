/*
 * Runs the common fund application, overriding createWorkbenchAdvisor with the SG package's own
 * advisor.
 */
package com.dorvira.fund.sg;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The SG fund downloader application.
 */
public class Application extends com.dorvira.common.fund.Application {

	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor();
	}
}
