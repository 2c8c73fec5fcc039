package com.dorvira.fund.fr;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the FR app: runs the shutdown procedure when the
 * plug-in stops.
 */
public class GVFRFundExtPlugin extends AbstractUIPlugin {

	public void stop(BundleContext context) throws Exception {
		FRFundShutdown.getInstance().shutdown();
		super.stop(context);
	}
}
