/*
 * Workbench action that runs a two-page setup wizard, for database and scheduler settings and then
 * for logging, and restarts the workbench if the wizard completes. setup finds the install paths
 * of the given plugin and of the ORM, scheduler and log plugins, and appends a sample file
 * location to each. If any path is missing, it throws with a localized message before any dialog
 * opens. It then shows a modal dialog and returns whether the wizard completed.
 */
package com.dorvira.common.fund.action;

import com.dorvira.common.fund.GVDefaultFundConstant;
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

public class FundSetupWizardAction extends Action implements IWorkbenchWindowActionDelegate {
	public static String SAMPLE_DIR 		 = "sample" + File.separator;
	/**
	 * Data folder under the osgi.install.area system property, computed once at class load; the
	 * database page uses it as its starting filter path.
	 */
	public static String DEFAULT_DATA_DIR    = ConfigUtil.preparePath(System.getProperty("osgi.install.area") + "data");
	
	/**
	 * Bundle shared by every instance for the localized titles and messages.
	 */
	private static ResourceBundle resourceBundle 
							 = ResourceBundle.getBundle(GVDefaultFundConstant.ID);
	
	/**
	 * Plugin whose sample folder setup uses; set by the constructor.
	 */
	private String pluginID   = null;
	
	public FundSetupWizardAction(String id) {
		this.pluginID = id;
	}
	
	public void run(IAction action) {
		try {
			// The restart happens only when setup reports that the wizard completed; a cancelled
			// wizard returns false, and nothing more happens.
			if(setup(pluginID)) {
				DialogUtil.openInformation(
								ResourceBundleUtil.getResourceString(resourceBundle,
										"FundSetupWizardAction.info.restart"));
				PlatformUI.getWorkbench().restart();
			}			
		}
		catch(Throwable e) {
			// Failures from setup, such as a missing plugin path, are shown in an error dialog on
			// the active shell.
			SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
							ResourceBundleUtil.getResourceString(resourceBundle,
											"FundSetupWizardAction.error.setup"),
							e.getMessage(), e);
		}
	}

	public static boolean setup(String id) throws Exception {
		GVWizard wizard = new GVWizard();
		wizard.setWindowTitle(ResourceBundleUtil.getResourceString(resourceBundle, 
							"FundSetupWizardAction.title"));	
		wizard.setNeedsProgressMonitor(true);

		String sampleDir      			= ConfigUtil.getPluginPath(id);
		String sampleDBConfigPath 		= ConfigUtil.getPluginPath(GVORMConstant.ID);
		String sampleSchedulerConfigPath= ConfigUtil.getPluginPath(GVSchedulerConstant.ID);
		String sampleLogConfigPath 		= ConfigUtil.getPluginPath(GVLogConstant.ID);
		
		// Each path is checked before anything is appended to it, because in Java adding a string
		// to null gives text that starts with "null" instead of failing.
		if(sampleDir==null) 
			throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle, 
					"FundSetupWizardAction.error.sampleNotFound"));
		
		// Appends "sample" and the platform separator to the plugin path.
		sampleDir = sampleDir + SAMPLE_DIR;
				
		if(sampleDBConfigPath==null) {
			// The identifier of the missing plugin fills the message argument.
			String[] args = new String[] { GVORMConstant.ID};
			
			throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle, 
			"FundSetupWizardAction.error.pluginNotFound", args));
		}
			
		sampleDBConfigPath = sampleDBConfigPath 
							+ GVORMConstant.CUSTOM_CONFIG_DIR 
							+ File.separator 
							+ GVORMConstant.SAMPLE_CONFIG_FILENAME;
		
		if(sampleSchedulerConfigPath==null) {
			String[] args = new String[] { GVSchedulerConstant.ID};
			
			throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle, 
			"FundSetupWizardAction.error.pluginNotFound", args));
		}	
			
		sampleSchedulerConfigPath = sampleSchedulerConfigPath 
							+ SchedulerUtil.CUSTOM_CONFIG_DIR 
							+ File.separator 
							+ SchedulerUtil.SAMPLE_CONFIG_FILENAME;	
		
		if(sampleLogConfigPath==null) {
			String[] args = new String[] { GVLogConstant.ID};
			
			throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle, 
					"FundSetupWizardAction.error.pluginNotFound", args));
		}
			
		sampleLogConfigPath = sampleLogConfigPath 
							+ PluginLogManager.CONFIG_DIR_CLIENT_CUSTOM 
							+ File.separator 
							+ PluginLogManager.CONFIG_FILENAME_CLIENT_SAMPLE;

		// Logs the four resolved paths, separated by "|".
		PluginLogManager.getLogger(FundSetupWizardAction.class)
			.info(".. setup config :"
					+ sampleDir
					+ "|"
					+ sampleDBConfigPath
					+ "|"
					+ sampleSchedulerConfigPath
					+ "|"
					+ sampleLogConfigPath
					);							
		
		// The database page also gets the scheduler sample config path.
		DefaultDBSetupWizardPage dbSetupPage = 
			new DefaultDBSetupWizardPage(
					sampleDir, 
					sampleDBConfigPath,
					sampleSchedulerConfigPath);		
		dbSetupPage.setFilterPath(DEFAULT_DATA_DIR);
		DefaultLogSetupWizardPage logSetupPage = 
			new DefaultLogSetupWizardPage(
					sampleLogConfigPath);			
		
		// The array order is the page order: database first, then logging.
		GVWizardPage[] pages = new GVWizardPage[] {
				dbSetupPage,
				logSetupPage
		};
		wizard.addPages(pages);
		
		WizardDialog dialog = 
					new WizardDialog(Display.getDefault().getActiveShell(),
							wizard);
		// With blocking on, open returns only after the dialog closes, so isCompleted is read
		// after the user finishes or cancels.
		dialog.setBlockOnOpen(true);
		dialog.open();

		return wizard.isCompleted();
    }
		
	/**
	 * The lifecycle methods are empty, so this action keeps no window or selection state.
	 */
	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void selectionChanged(
			IAction action,
			ISelection selection) {
	}
}
