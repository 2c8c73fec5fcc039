package com.dorvira.fund.oz;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the OZ app: runs the shutdown procedure when the
 * plug-in stops.
 */
public class GVOZFundExtPlugin extends AbstractUIPlugin {

	public void stop(BundleContext context) throws Exception {
		OZFundShutdown.getInstance().shutdown();
		super.stop(context);
	}
}
