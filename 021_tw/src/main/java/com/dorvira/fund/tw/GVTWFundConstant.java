/*
 * Holds the plugin ID, which Perspective also uses as its resource bundle name, and the default
 * exchange taken from the scheduler constants.
 */
package com.dorvira.fund.tw;

import com.dorvira.common.model.GvExchange;
import com.dorvira.common.scheduler.GVSchedulerConstant;

public class GVTWFundConstant {

	/** The plugin ID. */
	public static String ID = "GVTWFundExt"; //$NON-NLS-1$
    public static GvExchange DEFAULT_EXCHANGE_TW = GVSchedulerConstant.DEFAULT_TW_EXCHANGE;
}
