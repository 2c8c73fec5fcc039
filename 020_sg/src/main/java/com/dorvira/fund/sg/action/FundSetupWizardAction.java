/*
 * A workbench menu action that opens a modal setup wizard built from sample configuration files
 * held in this plugin and in the ORM, scheduler and log plugins, then restarts the workbench if
 * the wizard completes. run delegates to setup, which resolves each plugin's install path, appends
 * the sample folder or file name, and hands the results to a database page and a log page. A
 * missing plugin raises an Exception, and run reports anything thrown through one error dialog.
 * The selection, dispose and init callbacks do nothing.
 */
package com.dorvira.fund.sg.action;

import com.dorvira.common.log.GVLogConstant;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.orm.GVORMConstant;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.common.scheduler.SchedulerUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.support.util.config.ConfigUtil;
import com.dorvira.common.ui.util.DialogUtil;
import com.dorvira.common.wizard.DefaultDBSetupWizardPage;
import com.dorvira.common.wizard.DefaultLogSetupWizardPage;
import com.dorvira.common.wizard.GVWizard;
import com.dorvira.common.wizard.GVWizardPage;
import com.dorvira.fund.sg.GVSGFundConstant;

import java.io.File;
import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Setup action invoked when first time setup is invoked from menu
 * Launches a wizard to enable setup of the system (database config, scheduler config, etc.)
 * 
 */
public class FundSetupWizardAction extends Action implements IWorkbenchWindowActionDelegate {
	// setup property name and the directory that contains default "sample" files
	public static String SETUP_PROP_NAME = "fund.downloader.sg.setup";
	/**
	 * Ends with the file separator (for example "sample/" on Unix), so appending it to a plugin
	 * path gives a directory prefix.
	 */
	public static String SAMPLE_DIR = new StringBuffer("sample").append(File.separator).toString();

	/**
	 * String.valueOf turns a missing osgi.install.area property into the text "null" instead of
	 * throwing, and "data" is appended with no separator in between; the result becomes the
	 * database page's default browse location.
	 */
	public static String DEFAULT_DATA_DIR = ConfigUtil.preparePath(new StringBuffer(String.valueOf(System.getProperty(
			"osgi.install.area"))).append("data").toString());
	/**
	 * Loaded once at class initialisation; if no bundle exists for GVSGFundConstant.ID, getBundle
	 * throws and the class fails to load.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(GVSGFundConstant.ID);
	
	public FundSetupWizardAction() {
		super();
	}

	/**
	 * Show the dialog
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// Throwable is caught so that a failure in setup or in the restart reaches the user as a
		// reportable error under the active shell rather than escaping the action.
		try {
			// A cancelled wizard returns false here and leaves the workbench running; the user is
			// only told about the restart when one follows.
			if (setup()) {
				DialogUtil.openInformation(ResourceBundleUtil.getResourceString(resourceBundle,
						"FundSetupWizardAction.info.restart"));

				PlatformUI.getWorkbench().restart();
			}
		}
		catch (Throwable e) {
			SupportUtil.handleReportableError(Display.getDefault().getActiveShell(), ResourceBundleUtil.getResourceString(
					resourceBundle, "error.setup"), e.getMessage(), e);
		}
	}

	/**
	 * Opens the setup wizard with the database and log setup pages
	 * 
	 * @return true if the wizard was completed
	 */
	public static boolean setup() throws Exception {
		GVWizard wizard = new GVWizard();
		wizard.setWindowTitle(ResourceBundleUtil.getResourceString(resourceBundle, "FundSetupWizardAction.title"));
		// Lets the dialog reserve a progress area for pages that run long operations.
		wizard.setNeedsProgressMonitor(true);

		// Each of the four lookups is checked for null below before any text is appended, so a
		// missing plugin fails with a message naming its ID.
		String sampleDir = ConfigUtil.getPluginPath(GVSGFundConstant.ID);
		String sampleDBConfigPath = ConfigUtil.getPluginPath(GVORMConstant.ID);
		String sampleSchedulerConfigPath = ConfigUtil.getPluginPath(GVSchedulerConstant.ID);
		String sampleLogConfigPath = ConfigUtil.getPluginPath(GVLogConstant.ID);

		// shouldn't happen, obviously this action is already running in this plugin
		if (sampleDir == null) {
			throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle,
					"FundSetupWizardAction.error.sampleNotFound"));
		}
		// The sample folder is appended directly to the plugin path, with no separator added
		// between them.
		sampleDir = new StringBuffer(sampleDir).append(SAMPLE_DIR).toString();

		if (sampleDBConfigPath == null) {
			throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle,
					"FundSetupWizardAction.error.pluginNotFound", new String[] { GVORMConstant.ID }));
		}
		// Plugin path, then the custom config directory, a separator and the sample file name; the
		// scheduler and log paths below follow the same pattern.
		sampleDBConfigPath = new StringBuffer(sampleDBConfigPath).append(GVORMConstant.CUSTOM_CONFIG_DIR)
				.append(File.separator).append(GVORMConstant.SAMPLE_CONFIG_FILENAME).toString();

		if (sampleSchedulerConfigPath == null) {
			throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle,
					"FundSetupWizardAction.error.pluginNotFound", new String[] { GVSchedulerConstant.ID }));
		}
		sampleSchedulerConfigPath = new StringBuffer(sampleSchedulerConfigPath).append(SchedulerUtil.CUSTOM_CONFIG_DIR)
				.append(File.separator).append(SchedulerUtil.SAMPLE_CONFIG_FILENAME).toString();

		if (sampleLogConfigPath == null) {
			throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle,
					"FundSetupWizardAction.error.pluginNotFound", new String[] { GVLogConstant.ID }));
		}
		sampleLogConfigPath = new StringBuffer(sampleLogConfigPath).append(PluginLogManager.CONFIG_DIR_CLIENT_CUSTOM)
				.append(File.separator).append(PluginLogManager.CONFIG_FILENAME_CLIENT_SAMPLE).toString();

		// Logs all four resolved paths joined by "|" so the files the pages read can be traced.
		PluginLogManager.getLogger(FundSetupWizardAction.class).info(
				new StringBuffer(".. setup config :").append(sampleDir).append("|").append(sampleDBConfigPath).append(
						"|").append(sampleSchedulerConfigPath).append("|").append(sampleLogConfigPath).toString());

		// The database page also receives the scheduler sample, so both configurations are set up
		// from one page.
		DefaultDBSetupWizardPage dbSetupPage = new DefaultDBSetupWizardPage(sampleDir, sampleDBConfigPath,
				sampleSchedulerConfigPath);
		dbSetupPage.setFilterPath(DEFAULT_DATA_DIR);

		DefaultLogSetupWizardPage logSetupPage = new DefaultLogSetupWizardPage(sampleLogConfigPath);

		// Pages are shown in array order: database first, then log.
		wizard.addPages(new GVWizardPage[] { dbSetupPage, logSetupPage });

		WizardDialog dialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard);
		// With blocking on, open() returns only after the dialog closes, so isCompleted below
		// reflects the user's final choice.
		dialog.setBlockOnOpen(true);
		dialog.open();

		return wizard.isCompleted();
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
	}

}
