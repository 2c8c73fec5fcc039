/*
 * Builds an about dialog with three tabs (about text, platform configuration, license details) and
 * a single OK button. JFace calls createDialogArea when the dialog opens. That method titles the
 * shell, gives the area a one-column layout and fills it with a tab folder whose pages are
 * AboutPage, ConfigurationPage and LicensePage. The license file name and product key given to the
 * constructor are kept only to be passed on to LicensePage.
 */
package com.dorvira.common.ui.about;

import com.dorvira.common.license.ProductKey;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;

import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Base class for about dialog block
 *
 */
public class AboutDialog extends Dialog
{
	protected static ResourceBundle resourceBundle = ResourceBundle
	.getBundle("GVCommonUIExt");

	private String licenseFilename = null;
	private ProductKey key = null;
	
	private TabItem licenseTab = null;

	private TabFolder tabFolder = null;

	private TabItem aboutTab = null;
	
	private TabItem configTab = null;
	
	/**
	 * Only stores the arguments; no widgets exist until JFace opens the dialog and calls
	 * createDialogArea.
	 */
	public AboutDialog(Shell parentShell, String licenseFilename, ProductKey key)
	{
		super(parentShell);
		this.licenseFilename = licenseFilename;
		this.key = key;
	}

	protected Control createDialogArea(Composite parent)
	{
		// The base class creates the content composite, and the shell is reached through that
		// composite so it can be titled.
		Composite compo = (Composite) super.createDialogArea(parent);
		compo.getShell().setText(ResourceBundleUtil.getResourceString(
				resourceBundle, "AboutDialog.title"));
		GridLayout layout = new GridLayout(1, true);
		compo.setLayout(layout);
		addChildControls(compo);
		return compo;
	}

	private void addChildControls(Composite parent)
	{
		// ConfigurationPage declares a checked Exception, so building the tabs is wrapped. Any
		// failure is reported instead of propagating, and the dialog still opens with whichever
		// tabs were created before the failure.
		try
		{
			tabFolder = new TabFolder(parent, SWT.TOP);
            
            // Tabs appear in creation order: about, configuration, license.
            aboutTab = new TabItem(tabFolder, SWT.NONE);
			aboutTab.setText(ResourceBundleUtil.getResourceString(resourceBundle, "AboutDialog.title"));
			AboutPage aboutPage = new AboutPage(tabFolder, SWT.NONE);
			aboutTab.setControl(aboutPage);
            
            configTab = new TabItem(tabFolder, SWT.NONE);
            configTab.setText(ResourceBundleUtil.getResourceString(resourceBundle, "AboutDialog.configurationTab.text"));
            ConfigurationPage configPage = new ConfigurationPage(tabFolder, SWT.NONE);
            configTab.setControl(configPage);
            
			licenseTab = new TabItem(tabFolder, SWT.NONE);
			licenseTab.setText(ResourceBundleUtil.getResourceString(resourceBundle, "AboutDialog.licenseTab.text"));
			LicensePage licensePage = new LicensePage(tabFolder, SWT.NONE, licenseFilename, key);	
			licenseTab.setControl(licensePage);

		}
		catch (Throwable e)
		{
			SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
					ResourceBundleUtil.getResourceString(resourceBundle,
							"AboutPage.error.creatingAbout"), e.getMessage(),
					e);
		}
	}

	/**
	 * Replaces the default OK/Cancel pair with a single OK button. The true argument makes it the
	 * default button, so pressing Enter closes the dialog.
	 */
	protected void createButtonsForButtonBar(Composite parent)
	{
		// create OK button
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
	}
}
