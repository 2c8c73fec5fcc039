package com.dorvira.fund.es;

import com.dorvira.fund.es.action.LicenseAction;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

/**
 * The window of the ES app, with the licence of the ES market in its About.
 */
public class ApplicationWorkbenchWindowAdvisor extends com.dorvira.common.fund.ApplicationWorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer, LicenseAction.LICENSE_FILENAME, LicenseAction.KEY);
	}
}
