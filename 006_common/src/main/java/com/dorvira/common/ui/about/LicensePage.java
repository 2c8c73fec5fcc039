/*
 * Builds an SWT panel that shows the current license status and a button for registering a product
 * key. The constructor stores the license file name and key, then lays out a wrapping status label
 * and the register button. Clicking the button asks the license manager to handle licensing. If a
 * license file already exists, the new license goes to a side file and is copied over the
 * original. Whatever the outcome, the label is then refreshed from the manager's status.
 */
package com.dorvira.common.ui.about;

import com.dorvira.common.license.DefaultLicenseManager;
import com.dorvira.common.license.ProductKey;
import com.dorvira.common.license.exception.CancellationException;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;

import java.io.File;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class LicensePage extends Composite {

	/**
	 * One bundle shared by every instance; it supplies the button text and the registration error
	 * title.
	 */
	private static ResourceBundle resourceBundle = 
		ResourceBundle.getBundle("GVCommonUIExt");	

	private String licenseFilename = null;
	private ProductKey key = null;
	
	private Label statusText = null;

	private boolean registered = false;
	
	private Button registerButton = null;
	

	public LicensePage(Composite parent, int style, 
			String licenseFilename, ProductKey key) throws Exception {
		super(parent, style);
		
		this.licenseFilename = licenseFilename;
		this.key = key;
		
		// create the composite content
		GridLayout layout = new GridLayout(1, false);
        setLayout(layout);
        GridData data = new GridData();
        // Size hints of 220 by 180 pixels for this page within its parent's layout.
        data.heightHint = 180;
        data.widthHint = 220;
        setLayoutData(data);
        
        addChildControls(this);
	}
	
	private void addChildControls(Composite parent) throws Exception{
		// add the license status label
		statusText = new Label(parent, SWT.WRAP);
		// The status is looked up while the page is built, so a failing lookup makes the
		// constructor throw.
		displayLicenseStatus(statusText, licenseFilename, key);
		statusText.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
                true, true, 1, 2));
		
		// add the register button
		registerButton = new Button(parent, SWT.NONE);
		registerButton.setText(ResourceBundleUtil.getResourceString(
				resourceBundle, "LicensePage.registerButton.text"));
		registerButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
                true, true, 1, 1));
		registerButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				File file = null, newFile = null;
				// For example, "app.lic" becomes "app.lic-new"; String.valueOf turns a null name
				// into "null-new".
				String newFilename = 
					new StringBuffer(String.valueOf(licenseFilename)).append("-new").toString();
				try {
					file = new File(licenseFilename);
					// An existing license is only overwritten once the handler has actually
					// written the side file.
					if (file.exists()) {
						new DefaultLicenseManager().handleLicensing(
								newFilename, key);
						newFile = new File(newFilename);
						if (newFile.exists()) {
							FileUtils.copyFile(newFile, file);
							// The side file stays until the JVM exits, after its content has been
							// copied.
							newFile.deleteOnExit();
						}
					} else {
						DefaultLicenseManager.getIntance().handleLicensing(licenseFilename, key);
					}
				} catch (CancellationException e1) {
					
				} catch (Throwable t) {
					// A cancellation is caught above and ends quietly; any other failure is
					// reported under the registration error title.
					SupportUtil.handleReportableError(
							Display.getCurrent().getActiveShell(), 
							ResourceBundleUtil.getResourceString(
							resourceBundle, "LicensePage.error.registration"), 
							t.getMessage(), t);
				} finally {
					try {
						// Runs in finally so the label matches the result even after a cancel or
						// an error; a failure here is reported instead of escaping the listener.
						displayLicenseStatus(statusText, licenseFilename, key);
					} catch (Throwable t) {
						SupportUtil.handleReportableError(
								Display.getCurrent().getActiveShell(), 
								ResourceBundleUtil.getResourceString(
								resourceBundle, "LicensePage.error.registration"), 
								t.getMessage(), t);
					}
				}
			}
		});
	}

	/**
	 * Also returns the status text; with a null label it only queries the manager.
	 */
	private String displayLicenseStatus(Label statusText, 
			String filename,
			ProductKey key) throws Exception {
		String status = DefaultLicenseManager.getIntance().getLicenseStatus(filename, key);
		if (statusText != null) {
			statusText.setText(status);
		}
		return status;
		
	}
}
