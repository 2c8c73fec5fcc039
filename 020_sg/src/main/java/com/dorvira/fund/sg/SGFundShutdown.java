/*
 * Subclasses DefaultShutdown without adding or overriding any behaviour.
 */
package com.dorvira.fund.sg;

import com.dorvira.common.fund.DefaultShutdown;

public class SGFundShutdown extends DefaultShutdown {
}
