package com.dorvira.common.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

/**
 * Dummy GV Wizard Page - to serve as parent for page classes
 * that extend Wizard Pages.
 */
public class GVWizardPage extends WizardPage {

	///////////////////////////////////
	//
	// constructors
	//
	
	public GVWizardPage(String pageName) {
		super(pageName);
	}
	
	public void createControl(Composite parent) {
	}

	public boolean performCancel() {
		return true;
	}
	
	public boolean performFinish() {
		return true;
	}
}
