package com.dorvira.fund.tw;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the TW app: runs the shutdown procedure when the
 * plug-in stops.
 */
public class GVTWFundExtPlugin extends AbstractUIPlugin {

	public void stop(BundleContext context) throws Exception {
		TWFundShutdown.getInstance().shutdown();
		super.stop(context);
	}
}
