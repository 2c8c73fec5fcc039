package com.dorvira.fund.be;

import com.dorvira.fund.be.action.LicenseAction;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

/**
 * The window of the BE app, with the licence of the BE market in its About.
 */
public class ApplicationWorkbenchWindowAdvisor extends com.dorvira.common.fund.ApplicationWorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer, LicenseAction.LICENSE_FILENAME, LicenseAction.KEY);
	}
}
