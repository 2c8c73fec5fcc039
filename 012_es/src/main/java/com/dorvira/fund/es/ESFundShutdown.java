/*
 * Shutdown handling for this fund extension, inherited unchanged from DefaultShutdown.
 */
package com.dorvira.fund.es;

import com.dorvira.common.fund.DefaultShutdown;

public class ESFundShutdown extends DefaultShutdown {
}
