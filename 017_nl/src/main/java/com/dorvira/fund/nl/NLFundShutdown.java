/*
 * A shutdown type that keeps DefaultShutdown's behaviour unchanged.
 */
package com.dorvira.fund.nl;

import com.dorvira.common.fund.DefaultShutdown;

public class NLFundShutdown extends DefaultShutdown {

	public NLFundShutdown() {
		super();
	}
}
