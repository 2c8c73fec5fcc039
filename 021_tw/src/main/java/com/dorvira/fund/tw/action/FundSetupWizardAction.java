/*
 * Binds the shared fund setup wizard action to a plugin ID, which each constructor passes to the
 * superclass.
 */
package com.dorvira.fund.tw.action;

import com.dorvira.fund.tw.GVTWFundConstant;

public class FundSetupWizardAction extends com.dorvira.common.fund.action.FundSetupWizardAction {

	public FundSetupWizardAction() {
	        // Without an argument, the plugin ID defaults to GVTWFundConstant.ID.
	        super(GVTWFundConstant.ID);
    }
	public FundSetupWizardAction(String sPluginID) {
        super(sPluginID);
    }

}
