/*
 * Adds nothing to DefaultShutdown, so the UK fund module's shutdown behaviour is all inherited.
 */
package com.dorvira.fund.uk;

import com.dorvira.common.fund.DefaultShutdown;

public class UKFundShutdown extends DefaultShutdown {

}
