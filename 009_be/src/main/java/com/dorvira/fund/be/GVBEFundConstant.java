/*
 * Holds the plug-in ID, which is also the resource bundle name, and a default exchange.
 */
package com.dorvira.fund.be;

import com.dorvira.common.model.GvExchange;
import com.dorvira.common.scheduler.GVSchedulerConstant;

public class GVBEFundConstant {
	public static String ID = "GVBEFundExt";
	public static GvExchange DEFAULT_EXCHANGE_BE = GVSchedulerConstant.DEFAULT_BE_EXCHANGE;
}
