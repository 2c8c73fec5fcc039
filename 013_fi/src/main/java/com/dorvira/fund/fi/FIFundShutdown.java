/*
 * Shutdown handling that inherits all of its behavior unchanged from DefaultShutdown.
 */
package com.dorvira.fund.fi;

import com.dorvira.common.fund.DefaultShutdown;

public class FIFundShutdown extends DefaultShutdown {


}
