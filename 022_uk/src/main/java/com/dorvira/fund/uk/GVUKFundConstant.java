/*
 * Shared constants: the extension id, which is also the resource bundle name, and a default
 * exchange.
 */
package com.dorvira.fund.uk;

import com.dorvira.common.model.GvExchange;

public class GVUKFundConstant {

    public static String ID = "GVUKFundExt";

    public static GvExchange DEFAULT_EXCHANGE = new GvExchange("ukfund", "UK Fund");
}
