/*
 * Adds nothing to DefaultShutdown; its constructor only calls the superclass constructor.
 */
package com.dorvira.fund.fr;

import com.dorvira.common.fund.DefaultShutdown;

/**
 * A specific shutdown hook.
 */
public class FRFundShutdown extends DefaultShutdown {
    
    public FRFundShutdown() {
        super();
    }

}
