package com.dorvira.fund.fr;

/**
 * Constants used throughout the plugin.
 */
public class GVFRFundConstant {
    /** the plugin ID */
    public static String ID = "GVFRFundExt"; //$NON-NLS-1$
}
