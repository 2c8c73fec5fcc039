/*
 * Adapts the shared fund setup wizard action, supplying a default plugin ID when none is given.
 */
package com.dorvira.fund.it.action;

import com.dorvira.fund.it.GVITFundConstant;

public class FundSetupWizardAction extends com.dorvira.common.fund.action.FundSetupWizardAction {
	public FundSetupWizardAction() {
		// Uses GVITFundConstant.ID as the plugin ID for the parent wizard.
		super(GVITFundConstant.ID);
	}

    /**
     * Passes the caller's plugin ID to the parent instead of the default.
     */
    public FundSetupWizardAction(String pluginID) {
        super(pluginID);
    }

}
