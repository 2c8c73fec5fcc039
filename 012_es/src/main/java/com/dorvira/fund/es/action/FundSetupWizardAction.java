/*
 * Binds the shared fund setup wizard to a plugin ID, defaulting to GVESFundConstant.ID when none
 * is given.
 */
package com.dorvira.fund.es.action;

import com.dorvira.fund.es.GVESFundConstant;

public class FundSetupWizardAction extends com.dorvira.common.fund.action.FundSetupWizardAction {

  /**
   * Call the default super.
   */
  public FundSetupWizardAction() {
    super(GVESFundConstant.ID);
    return;
  }

  public FundSetupWizardAction(String pluginID) {
    super(pluginID);
    return;
  }

}
