package com.dorvira.fund.no;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the NO app: runs the shutdown procedure when the
 * plug-in stops.
 */
public class GVNOFundExtPlugin extends AbstractUIPlugin {

	public void stop(BundleContext context) throws Exception {
		NOFundShutdown.getInstance().shutdown();
		super.stop(context);
	}
}
