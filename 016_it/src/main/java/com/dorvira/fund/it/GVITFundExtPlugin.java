package com.dorvira.fund.it;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the IT app: runs the shutdown procedure when the
 * plug-in stops.
 */
public class GVITFundExtPlugin extends AbstractUIPlugin {

	public void stop(BundleContext context) throws Exception {
		ITFundShutdown.getInstance().shutdown();
		super.stop(context);
	}
}
