package com.dorvira.fund.fi;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the FI app: runs the shutdown procedure when the
 * plug-in stops.
 */
public class GVFIFundExtPlugin extends AbstractUIPlugin {

	public void stop(BundleContext context) throws Exception {
		FIFundShutdown.getInstance().shutdown();
		super.stop(context);
	}
}
