/*
 * Runs the shared fund setup wizard action, defaulting its plugin ID to GVNOFundConstant.ID.
 */
package com.dorvira.fund.no.action;

import com.dorvira.fund.no.GVNOFundConstant;

@SuppressWarnings("serial")
public class FundSetupWizardAction extends com.dorvira.common.fund.action.FundSetupWizardAction
{
  public FundSetupWizardAction()
  {
    super(GVNOFundConstant.ID);
  }

  /**
   * Accepts any plugin ID in place of the default.
   */
  public FundSetupWizardAction(String pluginID)
  {
    super(pluginID);
  }
}
