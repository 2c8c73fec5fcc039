/*
 * Groups two shared static values: a string identifier and a default GvExchange.
 */
package com.dorvira.fund.fi;

import com.dorvira.common.model.GvExchange;
import com.dorvira.common.scheduler.GVSchedulerConstant;

public class GVFIFundConstant {

    public static String ID = "GVFIFundExt";

    /**
     * Captured from GVSchedulerConstant once, at class initialization.
     */
    public static GvExchange DEFAULT_EXCHANGE_FI = GVSchedulerConstant.DEFAULT_FI_EXCHANGE;
}
