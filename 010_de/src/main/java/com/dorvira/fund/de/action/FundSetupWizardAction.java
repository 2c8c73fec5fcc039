/*
 * Ties the shared fund setup wizard action to this module's plugin ID by default, or to an ID
 * passed in.
 */
package com.dorvira.fund.de.action;

import com.dorvira.fund.de.GVDEFundConstant;

public class FundSetupWizardAction
    extends com.dorvira.common.fund.action.FundSetupWizardAction
{

    public FundSetupWizardAction()
    {
        super( GVDEFundConstant.ID );
    }

    public FundSetupWizardAction( String pluginID )
    {
        super( pluginID );
    }

}
