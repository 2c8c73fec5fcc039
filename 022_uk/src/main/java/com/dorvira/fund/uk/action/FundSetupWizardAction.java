/*
 * Binds the common fund setup wizard action to the UK plugin ID by default.
 */
package com.dorvira.fund.uk.action;

import com.dorvira.fund.uk.GVUKFundConstant;

public class FundSetupWizardAction extends com.dorvira.common.fund.action.FundSetupWizardAction
{
	public FundSetupWizardAction() {
		super(GVUKFundConstant.ID);
	}
	/**
	 * Hands the caller's plugin ID to the parent unchanged.
	 */
	public FundSetupWizardAction(String pluginID) {
		super(pluginID);
	}
}
