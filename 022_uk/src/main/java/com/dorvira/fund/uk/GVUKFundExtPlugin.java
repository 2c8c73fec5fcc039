package com.dorvira.fund.uk;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the UK app: runs the shutdown procedure when the
 * plug-in stops.
 */
public class GVUKFundExtPlugin extends AbstractUIPlugin {

	public void stop(BundleContext context) throws Exception {
		UKFundShutdown.getInstance().shutdown();
		super.stop(context);
	}
}
