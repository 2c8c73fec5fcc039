package com.dorvira.fund.nl;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the NL app: runs the shutdown procedure when the
 * plug-in stops.
 */
public class GVNLFundExtPlugin extends AbstractUIPlugin {

	public void stop(BundleContext context) throws Exception {
		NLFundShutdown.getInstance().shutdown();
		super.stop(context);
	}
}
