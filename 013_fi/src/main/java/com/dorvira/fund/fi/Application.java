/*
 * Runs the common fund application, overriding createWorkbenchAdvisor with the FI package's own
 * advisor.
 */
package com.dorvira.fund.fi;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The FI fund downloader application.
 */
public class Application extends com.dorvira.common.fund.Application {

	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor();
	}
}
