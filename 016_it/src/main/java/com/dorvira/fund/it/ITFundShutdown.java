/*
 * Has no added members, so it behaves exactly as DefaultShutdown.
 */
package com.dorvira.fund.it;

import com.dorvira.common.fund.DefaultShutdown;

public class ITFundShutdown extends DefaultShutdown {

}
