/*
 * Shared constants: the plugin ID, which also names the resource bundle, and the default NL
 * exchange.
 */
package com.dorvira.fund.nl;

import com.dorvira.common.model.GvExchange;
import com.dorvira.common.scheduler.GVSchedulerConstant;

public class GVNLFundConstant {

	public static String ID = "GVNLFundExt"; //$NON-NLS-1$

	public static GvExchange DEFAULT_EXCHANGE_NL = GVSchedulerConstant.DEFAULT_NL_EXCHANGE;
}
