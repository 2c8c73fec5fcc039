package com.dorvira.fund.be;

import com.dorvira.common.fund.DefaultShutdown;

/**
 * Shutdown handler that keeps the default behaviour.
 */
public class BEFundShutdown extends DefaultShutdown {
}
