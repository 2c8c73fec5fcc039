/*
 * Specializes the shared fund setup wizard action, defaulting its plugin identifier to
 * GVDKFundConstant.ID unless a caller supplies one.
 */
package com.dorvira.fund.dk.action;

import com.dorvira.fund.dk.GVDKFundConstant;

public class FundSetupWizardAction extends
		com.dorvira.common.fund.action.FundSetupWizardAction {

	public FundSetupWizardAction() {
		super(GVDKFundConstant.ID);
	}

	public FundSetupWizardAction(String pluginID) {
		super(pluginID);
	}

}
