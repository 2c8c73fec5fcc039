/*
 * Shutdown class for this plugin that keeps DefaultShutdown's behaviour unchanged.
 */
package com.dorvira.fund.tw;

import com.dorvira.common.fund.DefaultShutdown;

public class TWFundShutdown extends DefaultShutdown {
}
