package com.dorvira.fund.it;

import com.dorvira.fund.it.action.LicenseAction;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

/**
 * The window of the IT app, with the licence of the IT market in its About.
 */
public class ApplicationWorkbenchWindowAdvisor extends com.dorvira.common.fund.ApplicationWorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer, LicenseAction.LICENSE_FILENAME, LicenseAction.KEY);
	}
}
