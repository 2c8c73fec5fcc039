/*
 * Binds the common fund setup wizard action to a plugin ID, by default GVFRFundConstant.ID.
 */
package com.dorvira.fund.fr.action;

import com.dorvira.fund.fr.GVFRFundConstant;

public class FundSetupWizardAction extends com.dorvira.common.fund.action.FundSetupWizardAction {

    public FundSetupWizardAction() {
        super(GVFRFundConstant.ID);
    }

    /**
     * Passes the given plugin ID unchanged to the base class.
     */
    public FundSetupWizardAction(String pluginID) {
        super(pluginID);
    }
}
