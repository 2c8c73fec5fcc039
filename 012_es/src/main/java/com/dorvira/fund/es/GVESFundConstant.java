package com.dorvira.fund.es;

import com.dorvira.common.scheduler.GVSchedulerConstant;

/**
 * The General constants of the ES database downloader application.
 */
public class GVESFundConstant {		
	public static String ID = "GVESFundExt";
	public static com.dorvira.common.model.GvExchange DEFAULT_EXCHANGE_ES = GVSchedulerConstant.DEFAULT_ES_EXCHANGE;
}
