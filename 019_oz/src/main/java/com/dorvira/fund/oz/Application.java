/*
 * Runs the common fund application, overriding createWorkbenchAdvisor with the OZ package's own
 * advisor.
 */
package com.dorvira.fund.oz;

import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The OZ fund downloader application.
 */
public class Application extends com.dorvira.common.fund.Application {

	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor();
	}
}
