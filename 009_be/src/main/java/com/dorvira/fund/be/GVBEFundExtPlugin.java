package com.dorvira.fund.be;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the BE app: runs the shutdown procedure when the
 * plug-in stops.
 */
public class GVBEFundExtPlugin extends AbstractUIPlugin {

	public void stop(BundleContext context) throws Exception {
		BEFundShutdown.getInstance().shutdown();
		super.stop(context);
	}
}
