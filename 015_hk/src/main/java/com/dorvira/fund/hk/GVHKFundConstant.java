/*
 * Holds the HK extension's id and its default exchange, which is the scheduler's
 * DEFAULT_HK_EXCHANGE.
 */
package com.dorvira.fund.hk;

import com.dorvira.common.model.GvExchange;
import com.dorvira.common.scheduler.GVSchedulerConstant;

public class GVHKFundConstant {
	public static String ID = "GVHKFundExt";
	public static GvExchange DEFAULT_EXCHANGE_HK = GVSchedulerConstant.DEFAULT_HK_EXCHANGE;
}
