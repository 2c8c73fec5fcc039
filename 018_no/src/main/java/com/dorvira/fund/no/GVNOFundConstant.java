/*
 * Shared constants: the ID that names the resource bundle and setup wizard, and the default
 * exchange read once at class load.
 */
package com.dorvira.fund.no;

import com.dorvira.common.model.GvExchange;
import com.dorvira.common.scheduler.GVSchedulerConstant;

public class GVNOFundConstant {
	public static String ID = "GVNOFundExt";
	
	public static GvExchange DEFAULT_EXCHANGE_NO = GVSchedulerConstant.DEFAULT_NO_EXCHANGE;
}
