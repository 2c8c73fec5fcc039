/*
 * Binds the shared fund setup wizard action to a plugin, defaulting to the id in GVBEFundConstant.
 */
package com.dorvira.fund.be.action;

import com.dorvira.fund.be.GVBEFundConstant;

public class FundSetupWizardAction extends com.dorvira.common.fund.action.FundSetupWizardAction {

	/**
	 * Constructor, using this plugin's id.
	 */
	public FundSetupWizardAction() {
		super(GVBEFundConstant.ID);
	}

	/**
	 * Lets a caller supply any other plugin id.
	 */
	public FundSetupWizardAction(String pluginID) {
		super(pluginID);
	}

}
