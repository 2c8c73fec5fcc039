/*
 * Shutdown handler that adds nothing to the inherited default shutdown behaviour.
 */
package com.dorvira.fund.no;

import com.dorvira.common.fund.DefaultShutdown;

public class NOFundShutdown extends DefaultShutdown {

	public NOFundShutdown() {
		super();
	}

}
