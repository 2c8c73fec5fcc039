/*
 * Runs the common fund application, overriding createWorkbenchAdvisor with the UK package's own
 * advisor.
 */
package com.dorvira.fund.uk;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The UK fund downloader application.
 */
public class Application extends com.dorvira.common.fund.Application {

	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor();
	}
}
