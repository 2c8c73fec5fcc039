package com.dorvira.fund.oz;

import com.dorvira.common.fund.DefaultShutdown;

/**
 * Title: OZFundShutdown
 * Description: All shutdown procedure 
 *
 */
public class OZFundShutdown extends DefaultShutdown {    
}
