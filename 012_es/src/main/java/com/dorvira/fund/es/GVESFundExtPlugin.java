package com.dorvira.fund.es;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the ES app: runs the shutdown procedure when the
 * plug-in stops.
 */
public class GVESFundExtPlugin extends AbstractUIPlugin {

	public void stop(BundleContext context) throws Exception {
		ESFundShutdown.getInstance().shutdown();
		super.stop(context);
	}
}
