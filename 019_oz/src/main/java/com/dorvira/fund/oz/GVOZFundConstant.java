package com.dorvira.fund.oz;

import com.dorvira.common.model.GvExchange;

/**
 * Title: GVOZFundConstant
 * Description: all application constants will be in this class
 */
public class GVOZFundConstant {
   
   //application id
   public static String ID = "GVOZFundExt";
   
   public static GvExchange DEFAULT_EXCHANGE_OZ = new GvExchange("ozfund", "OZ Fund");
}
