/*
 * Specializes the shared fund setup wizard action by handing a plugin identifier to its parent.
 */
package com.dorvira.fund.fi.action;

import com.dorvira.fund.fi.GVFIFundConstant;

public class FundSetupWizardAction extends com.dorvira.common.fund.action.FundSetupWizardAction {

	public FundSetupWizardAction( ) {
		// Defaults to this module's plugin identifier.
		super(GVFIFundConstant.ID);
	}
	
	public FundSetupWizardAction(String pPluginID ) {
		super(pPluginID);
	}
}
