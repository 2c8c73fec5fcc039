/*
 * Wires the shared fund setup wizard to this plugin by passing its plugin ID, or a caller-given
 * ID, to the superclass.
 */
package com.dorvira.fund.oz.action;

import com.dorvira.fund.oz.GVOZFundConstant;

public class FundSetupWizardAction extends com.dorvira.common.fund.action.FundSetupWizardAction {

	public FundSetupWizardAction() {
		super(GVOZFundConstant.ID);
	}

	public FundSetupWizardAction(String pluginID) {
		super(pluginID);
	}
}
