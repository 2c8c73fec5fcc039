package com.dorvira.common.wizard;

import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.util.DialogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DefaultLogSetupWizardPage extends GVWizardPage {

	public static String PORT_PLACEHOLDER = "%%PORT%%";
	
	private static ResourceBundle resourceBundle =
		ResourceBundle.getBundle("GVCommonUIExt");


	// used to confirm if post-user data entry processing succeeded
	private Boolean postStatus = new Boolean(false);
	
	// user OPTIONAL INPUT (defaults are provided)
	private Text portText = null;
	
	// transient var needed for custom log config file creation
	private String sampleLogConfigFullPath = null;
	
	// condition for attempting post-user data entry processing
	// (i.e. started only when user enters data into an input field
	//		 and thus will start processing LATER when the 'finish' btn is enabled)
	private boolean doPostDataEntryProcessing = false;
	
	///////////////////////////////////
	// various config values
	//
	private int defaultPort = 9999;
	private int minPort = 1025;
	
	// user INPUTS (if any); value is written into the custom log config file
	private String port = null;
	
	///////////////////////////////////
	//
	// base contruction info for the page
	public DefaultLogSetupWizardPage(String sampleLogConfigFullPath) {
		
		super("DefaultLogSetup");
		this.sampleLogConfigFullPath = sampleLogConfigFullPath;
		
		setTitle(ResourceBundleUtil.getResourceString(
				resourceBundle, "DefaultLogSetupWizard.title"));
		setDescription(ResourceBundleUtil.getResourceString(
				resourceBundle, "DefaultLogSetupWizard.desc"));

		setPageComplete(false);
	}
		
	///////////////////////////////////
	//
	// create controls (fields and headers) on the page
	public void createControl(Composite parent) {

		try {

			////////////////////////////////////
			//
			// set main composite tag
			Composite compo = new Composite(parent, SWT.NONE);
			GridLayout gl = new GridLayout(4, false);
			compo.setLayout(gl);

			////////////////////////////////////
			//
			// custom port

			Label portLabel = new Label(compo, SWT.NONE);
			portLabel.setText(ResourceBundleUtil.getResourceString(
					resourceBundle, "DefaultLogSetupWizard.port.label"));

			portText = new Text(compo, SWT.BORDER);

			VerifyListener verifyListener = new VerifyListener() {

			    public void verifyText(VerifyEvent e) {
			    	
			    	// allow only data matching pattern (i.e. numerics and dash)
			    	e.doit = e.text.matches("[\\-0-9]*");
			    	
			    	if (!e.doit) {
			    		
			    		DialogUtil.openError("GVCommonUIExt",
								ResourceBundleUtil.getResourceString(
										resourceBundle,"error.InvalidPort"),
								ResourceBundleUtil.getResourceString(
										resourceBundle,"reason.InvalidPortInput"));
			    		
			    	} else {

			    		// enable finish btn
			    		setPageComplete(true);
			    		
			    		doPostDataEntryProcessing = true;
			    	}
			    }
			};
			
			portText.addVerifyListener(verifyListener);

		    GridData data = new GridData(GridData.CENTER, GridData.CENTER, false, false, 1, 1);
		    portText.setLayoutData(data);
		    
			// provide 'next available' port # as literal default;
			// if none is available, fall back to defaultPort + 1
			// and inform the user
			try {
				
				portText.setText(Integer.toString(getAvailablePort()));
				
			} catch (Throwable t) {
			
				portText.setText(Integer.toString(defaultPort + 1));
				
				DialogUtil.openInformation(t.getMessage());
			}
						
			// set page control
		    setControl(compo);

		} catch (final Throwable e) {
			
			SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
					ResourceBundleUtil.getResourceString(
							resourceBundle, "DefaultLogSetupWizard.error.setup"),
							e.getMessage(), e);
		}
	}

	public boolean performCancel() {

		PluginLogManager.getLogger(
				DefaultLogSetupWizardPage.class).info("... performing cancellation ops");

		if (!super.performCancel()) return false;
		
		// cause custom log config file to be removed
		removeCustomLogConfig(sampleLogConfigFullPath);
		
		return true;
	}
	
	public boolean performFinish() {
		
		boolean status = false;
		
		PluginLogManager.getLogger(
				DefaultLogSetupWizardPage.class).info("... performing setup");
		
		if (doPostDataEntryProcessing) {
			
			Display.getDefault().syncExec(new Runnable() {

				public void run() {

					port = portText.getText();

					if (postDataEntryProcessing(port)) {

						// mark processing as successful
						postStatus = new Boolean(true);
						
					} else {  // disable finish btn

						setPageComplete(false);
					}
				}
			});
		}
		
		// check if post user-input processing was ok
		if (postStatus != null && !postStatus.booleanValue()) return postStatus.booleanValue();
		
		try {

			if (!createCustomLogConfig(Integer.parseInt(port), sampleLogConfigFullPath)) return false;
			
			status = true;
			
		} catch (final Throwable e) {
			
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {

					SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
							ResourceBundleUtil.getResourceString(
									resourceBundle, "DefaultLogSetupWizard.error.setup"),
									e.getMessage(), e);
				}
			});
		}
		
		return status;
	}
	
	private boolean createCustomLogConfig(int port, String sampleLogConfigFullPath) {
		
		boolean proceed = true;
		
		FileInputStream in = null;
		FileOutputStream out = null;

		final File sample = new File(sampleLogConfigFullPath);
		if (!sample.exists()) {

			Display.getDefault().syncExec(new Runnable() {
				
				public void run() {

					String[] args = new String[1];
					args[0] = sample.getAbsolutePath();
					
					Exception e = new Exception(ResourceBundleUtil.getResourceString(
							resourceBundle,"reason.fileNotFound", args));
					
					SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
							ResourceBundleUtil.getResourceString(resourceBundle,
									"DefaultLogSetupWizardPage.error.createCustomLogConfigFailure"),
										ResourceBundleUtil.getResourceString(resourceBundle,
												"reason.fileNotFound", args), e);
				}
			});
			
			proceed = false;
		
		} else {
			
			String customLogConfigFile = new StringBuffer(
					FilenameUtils.getFullPath(sampleLogConfigFullPath)).append(
							PluginLogManager.CONFIG_FILENAME_CLIENT_CUSTOM).toString();
			
			try {
				
				in = new FileInputStream(sampleLogConfigFullPath);
				out = new FileOutputStream(customLogConfigFile);
					
				// read the file
				List list = IOUtils.readLines(in);
				
				// attempt to replace needed custom values in pertinent fields
				String line = null;
				
				for (int i=0; i<list.size(); i++) {

					line = (String)list.get(i);

					// substitute pertinent values as needed
					if (line.indexOf(PORT_PLACEHOLDER) > -1) {
					
						line = line.replaceAll(PORT_PLACEHOLDER, Integer.toString(port));
						list.set(i, line);
						break;
					}					
				}
					
				// save contents to the custom config file
				IOUtils.writeLines(list, "\n", out);
				
			} catch (final Throwable e) {
				
				Display.getDefault().syncExec(new Runnable() {
					
					public void run() {

						SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
								ResourceBundleUtil.getResourceString(resourceBundle,
										"DefaultLogSetupWizardPage.error.createCustomLogConfigFailure"),
											e.getMessage(), e);
					}
				});

			} finally {

				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}			
		}
		
		return proceed;
	}
		
	private boolean postDataEntryProcessing(String port) {
		
		// reset flag
		doPostDataEntryProcessing = false;

		boolean proceed = true;

		try {

			if (isPortUsed(Integer.parseInt(port))) {

				proceed = false;
			}
			
		} catch (final Throwable e) {

			proceed = false;

			Display.getDefault().syncExec(new Runnable() {
				
				public void run() {
		
					SupportUtil.handleReportableError(Display.getDefault().getActiveShell(),
							ResourceBundleUtil.getResourceString(resourceBundle,
							"DefaultLogSetupWizard.error.setup"),
							e.getMessage(), e);
				}
			});
			
		}
			
		return proceed;
	}
		
	private int getAvailablePort() throws Exception {
	
		int port = -1;
		
		for (int i=defaultPort; i>=minPort; i--) {
			
			PluginLogManager.getLogger(
					DefaultLogSetupWizardPage.class).info(
							new StringBuffer().append(i).toString());
			
			if (!isPortUsed(i)) {
				
				port = i;
		
				break;
			}		
		}
		
		if (port == -1) {

			String[] args = new String[1];
			args[0] = Integer.toString(defaultPort);
			
			throw new Exception(ResourceBundleUtil.getResourceString(
					resourceBundle, "DefaultLogSetupWizardPage.error.noPortAvailable", args));
		}
		
		return port;
	}
	
	private boolean isPortUsed(int port) throws Exception {
		
		// assume port NOT safe to use
		boolean used = true;
		
		try {
			
			ServerSocket serverSocket = new ServerSocket(port);

			// if code gets here, then port was safe to use 
			used = false;

			// release the port again so it stays available
			serverSocket.close();
			
		} catch (IOException ioe) { }
		
		return used;
	}
	
	private String getCustomLogConfigFilename(String sampleLogConfigFullPath) {
		
		if (sampleLogConfigFullPath == null) return null;
			
		return new StringBuffer(
				FilenameUtils.getFullPath(sampleLogConfigFullPath)).append(
						PluginLogManager.CONFIG_FILENAME_CLIENT_CUSTOM).toString();
	}
	
	private void removeCustomLogConfig(final String sampleLogConfigFullPath) {
		
		// get name of custom log config file
		final String customFile = getCustomLogConfigFilename(sampleLogConfigFullPath);
		if (customFile == null) return;
		
		File file = new File(customFile);
		if (file.exists()) {
			
			file.delete();
			file.deleteOnExit();
		}
	}
}
