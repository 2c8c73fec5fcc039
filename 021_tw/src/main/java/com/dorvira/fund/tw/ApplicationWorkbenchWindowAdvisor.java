package com.dorvira.fund.tw;

import com.dorvira.fund.tw.action.LicenseAction;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

/**
 * The window of the TW app, with the licence of the TW market in its About.
 */
public class ApplicationWorkbenchWindowAdvisor extends com.dorvira.common.fund.ApplicationWorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer, LicenseAction.LICENSE_FILENAME, LicenseAction.KEY);
	}
}
