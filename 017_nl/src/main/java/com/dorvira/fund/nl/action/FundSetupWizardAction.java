/*
 * Subclasses the shared fund setup wizard action, passing GVNLFundConstant.ID by default or a
 * caller-supplied plugin ID.
 */
package com.dorvira.fund.nl.action;

import com.dorvira.fund.nl.GVNLFundConstant;

@SuppressWarnings("restriction")
public class FundSetupWizardAction extends com.dorvira.common.fund.action.FundSetupWizardAction
{
	public FundSetupWizardAction()
	{
		super(GVNLFundConstant.ID);
	}
	
	/**
	 * Passes the given ID straight to the base action instead of GVNLFundConstant.ID.
	 */
	public FundSetupWizardAction(String pluginID)
	{
		super(pluginID);
	}
}
