/*
 * Opens a dialog holding a single LicensePage, built from the license file name and product key
 * given to the constructor, plus an OK button. JFace calls createDialogArea on open; it sets the
 * title and a one-column layout, then adds the page. An error while building the page is reported
 * instead of thrown, which leaves the content area empty.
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

/**
 * Dialog showing the license page
 *
 */
public class LicenseDialog extends Dialog
{
	protected static ResourceBundle resourceBundle = ResourceBundle
	.getBundle("GVCommonUIExt");

	private String licenseFilename = null;
	private ProductKey key = null;
	
	
	/**
	 * Only stores the arguments; the page is built later, when JFace calls createDialogArea.
	 */
	public LicenseDialog(Shell parentShell, String licenseFilename, ProductKey key)
	{
		super(parentShell);
		this.licenseFilename = licenseFilename;
		this.key = key;
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite compo = (Composite) super.createDialogArea(parent);
		compo.getShell().setText(ResourceBundleUtil.getResourceString(
				resourceBundle, "LicenseDialog.title"));
		GridLayout layout = new GridLayout(1, true);
		compo.setLayout(layout);
		addChildControls(compo);
		return compo;
	}

	private void addChildControls(Composite parent)
	{
		try
		{
            // The page is kept in no field. It is parented to the dialog area, so it is disposed
            // together with the dialog.
            new LicensePage(parent, SWT.NONE, licenseFilename, key);   
		}
		catch (Throwable e)
		{
			// The error's own message is used as the reason, under a license-specific title.
			SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
					ResourceBundleUtil.getResourceString(resourceBundle,
							"LicenseDialog.error.creatingLicense"), e.getMessage(),
					e);
		}
	}

	/**
	 * Replaces the default OK/Cancel pair with a single OK button that is also the default button.
	 */
	protected void createButtonsForButtonBar(Composite parent)
	{
		// create OK button
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
	}
}
