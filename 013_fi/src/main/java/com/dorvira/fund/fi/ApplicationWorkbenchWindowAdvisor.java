package com.dorvira.fund.fi;

import com.dorvira.fund.fi.action.LicenseAction;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

/**
 * The window of the FI app, with the licence of the FI market in its About.
 */
public class ApplicationWorkbenchWindowAdvisor extends com.dorvira.common.fund.ApplicationWorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer, LicenseAction.LICENSE_FILENAME, LicenseAction.KEY);
	}
}
