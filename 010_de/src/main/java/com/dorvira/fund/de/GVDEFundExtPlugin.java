package com.dorvira.fund.de;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the DE app: runs the shutdown procedure when the
 * plug-in stops.
 */
public class GVDEFundExtPlugin extends AbstractUIPlugin {

	public void stop(BundleContext context) throws Exception {
		DEFundShutdown.getInstance().shutdown();
		super.stop(context);
	}
}
