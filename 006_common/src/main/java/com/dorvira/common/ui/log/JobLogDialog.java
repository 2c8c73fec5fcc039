/*
 * Shows one job log record in a modal JFace dialog as read-only text fields in a two-column grid
 * of labels and values, with a button that sends an error report. The constructor only stores the
 * record. When the dialog opens, JFace calls createDialogArea, which builds the widgets through
 * addChildControls, and that method ends by calling initControls to fill them. The button bar
 * holds Report and Cancel. The Report listener reads the stored record and two log file paths and
 * passes them to SupportUtil.
 */
package com.dorvira.common.ui.log;

import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvJobLog;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.support.util.config.ConfigUtil;

import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** A dialog that presents the details of a <code>GvJobLog</code> object */

public class JobLogDialog extends Dialog {
	/**
	 * Button id for Report. It is not one of the IDialogConstants ids, so the default
	 * buttonPressed handling neither closes nor cancels the dialog when Report is pressed.
	 */
	public static int REPORT_ID = 89;      // for error report
	
	// resources for this package
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("GVCommonUIExt");
	
	// state
	private Text dateText  = null;
	/**
	 * May be null. Then every field stays blank and Report does nothing.
	 */
	private GvJobLog  log  = null;
	private Text descText  = null;
	private Text statusText  = null;
	private Text timeText  = null;
	private Text workText  = null;
	private StyledText detailsText  = null;
	
	/**
	 * A Dialog that presents information about a <code>GvJobLog</code> object
	 * @param parentShell
	 * @param log the object to present 
	 */
	public JobLogDialog(Shell parentShell, GvJobLog log) {
		super(parentShell);		
		this.log = log;
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		// The base class returns a Composite, and its layout is replaced here with a two-column
		// grid.
		Composite compo = (Composite) super.createDialogArea(parent);		
		compo.getShell().setText(ResourceBundleUtil.getResourceString(resourceBundle, "JobLogDialog.title"));
		
		// true makes both columns equal width, so labels and values each get half of the dialog.
		GridLayout layout = new GridLayout(2, true);
		compo.setLayout(layout);
		
		this.addChildControls(compo);
		
		return compo;
	}
	
	/**
	 * Create the labels and read-only fields and fill them from the log
	 * @param parent
	 */
	private void addChildControls(Composite parent) {
		// date
		Label dateLabel = new Label(parent, SWT.NONE);
		dateLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle, "JobLogDialog.date.label"));
		dateLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));		
		// Each label and its read-only field span one column each, so every pair fills exactly one
		// grid row.
		this.dateText = new Text(parent, SWT.READ_ONLY);
		this.dateText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
				
		// description
		Label descLabel = new Label(parent, SWT.NONE);
		descLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle, "JobLogDialog.desc.label"));
		descLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));		
		this.descText = new Text(parent, SWT.READ_ONLY);
		this.descText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		// status
		Label statusLabel = new Label(parent, SWT.NONE);
		statusLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle, "JobLogDialog.status.label"));
		statusLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));		
		this.statusText = new Text(parent, SWT.READ_ONLY);
		this.statusText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		// elapsed time
		Label timeLabel = new Label(parent, SWT.NONE);
		timeLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle, "JobLogDialog.elapsed.time.label"));
		timeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));		
		this.timeText = new Text(parent, SWT.READ_ONLY);
		this.timeText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		// work completed
		Label workLabel = new Label(parent, SWT.NONE);
		workLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle, "JobLogDialog.work.completed.label"));
		workLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));		
		this.workText = new Text(parent, SWT.READ_ONLY);
		this.workText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		
		// details
		Label summaryLabel = new Label(parent, SWT.NONE);
		summaryLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle, "JobLogDialog.details.label"));
		// Spans both columns, so the details heading sits on its own row above the text area.
		summaryLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		
		this.detailsText = new StyledText(parent, SWT.READ_ONLY | SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.WRAP);
		// FILL_BOTH lets the details area grow with the dialog, and the 300 by 300 hints set its
		// preferred starting size.
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		data.verticalSpan = 1;
		data.widthHint = 300;
		data.heightHint = 300;
		this.detailsText.setLayoutData(data);
		
		// Must come after every widget is created, because initControls writes into the Text
		// fields without checking them for null.
		this.initControls(this.log);
	}
	
	/**
	 * Display two buttons: Report, and Cancel
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {			
		// false keeps Report from being the default button, so pressing Enter does not send a
		// report.
		Button reportButton = createButton(parent, REPORT_ID, ResourceBundleUtil.getResourceString(resourceBundle, "JobLogDialog.report.text"), false);		
		reportButton.setToolTipText(ResourceBundleUtil.getResourceString(resourceBundle, "JobLogDialog.report.tooltip"));
		reportButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {						
				// Reads the dialog's log field, not an argument, so the record given to the
				// constructor is the one reported.
				if (log != null) {
					// Called outside the try block, so a failure here is not caught by the handler
					// below.
					String platformLog = ConfigUtil.getPlatformLogFilePath();											
					try {
						String appLog = PluginLogManager.getLogFilename();						
						// The platform log comes first and the plug-in log second in the
						// attachment list.
						String[] attachments = { platformLog, appLog };
						SupportUtil.sendErrorReport(
								log.getJobDescription(), 
								log.toString(), 
								attachments);	
					} catch (Throwable t) {
						// Any Throwable from building or sending the report is shown on the active
						// shell with a generic localized title and the throwable's own message.
						SupportUtil.handleReportableError(
								Display.getCurrent().getActiveShell(),
								ResourceBundleUtil.getResourceString(resourceBundle, "error.unknown"),
								t.getMessage(),
								t);
					}			
				}
			}
		});
		
		// Cancel is the only closing button. Its default handling closes the dialog with the
		// cancel return code.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);		
	}	
	
	/**
	 * Fill the fields with the values of the given log
	 * @param log
	 */
	private void initControls(GvJobLog log) {
		// A null record leaves all fields blank.
		if (log == null)
			return;
		
		if (log.getCompletionDetails() != null)
			this.detailsText.setText(log.getCompletionDetails());
		
		// Elapsed time is always set: StringBuffer.append turns whatever getElapsedTime returns
		// into text, so 42 is shown as "42".
		this.timeText.setText(new StringBuffer().append(log.getElapsedTime()).toString());
		
		if (log.getJobDescription() != null)
			this.descText.setText(log.getJobDescription());
		
		if (log.getLastupdate() != null)
			this.dateText.setText(log.getLastupdate().toString());
		
		// The null check is on getStatus, while the text shown comes from getLongStatus.
		if (log.getStatus() != null)
			this.statusText.setText(log.getLongStatus());		
		
		// Converted to text the same way as elapsed time and always set.
		this.workText.setText(new StringBuffer().append(log.getWorkCompleted()).toString());
	}
}
