package com.dorvira.fund.hk.action;

import com.dorvira.fund.hk.GVHKFundConstant;

/**
 * 
 * Fund setup action
 */
public class FundSetupWizardAction extends com.dorvira.common.fund.action.FundSetupWizardAction {

	/**
	 * Constructor for FundSetupWizardAction.
	 */
	public FundSetupWizardAction() {
		super(GVHKFundConstant.ID);
	}

	/**
	 * 
	 * Constructor for FundSetupWizardAction.
	 * @param pluginID
	 */
	public FundSetupWizardAction(String pluginID) {
		super(pluginID);
	}
}
