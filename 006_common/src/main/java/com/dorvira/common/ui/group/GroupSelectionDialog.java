/*
 * Lets the user pick a saved group from a combo box and, on OK, downloads data for that group's
 * symbols under a progress dialog. The combo's selection listener turns the chosen entry's
 * properties into a Group and keeps it and its symbols in fields, which open() reads once the
 * dialog closes. If nothing usable was selected, OK starts no download.
 */
package com.dorvira.common.ui.group;

import com.dorvira.common.download.DefaultDownloadJob;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.download.SelectiveDownloadJobMonitor;
import com.dorvira.common.ui.util.UIUtil;

import java.util.Properties;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class GroupSelectionDialog extends MessageDialog {
	
	/**
	 * Loaded once per class; supplies the title, the message and the error texts.
	 */
	private static ResourceBundle resourceBundle = 
		ResourceBundle.getBundle("GVCommonUIExt");
	
	private Combo groupsCombo = null;
	private Properties[] props = null;
	private String[] symbols = null;
	private Group currentGroup = null;
	private DefaultDownloadJob job = null;

	public GroupSelectionDialog(DefaultDownloadJob job) {
		// Labels are OK then Cancel, with OK (index 0) as the default button, so open() returns 0
		// for OK.
		super(Display.getCurrent().getActiveShell(), 
				ResourceBundleUtil.getResourceString(resourceBundle, "GroupSelectionDialog.title"), 
				null, 
				ResourceBundleUtil.getResourceString(resourceBundle, "GroupSelectionDialog.message"), 
				MessageDialog.NONE, 
				new String[]{IDialogConstants.OK_LABEL,IDialogConstants.CANCEL_LABEL}, 
				0);		
		this.job = job;
	}
	
	protected Control createDialogArea(Composite parent) {		
		Composite dialogAreaComposite = 
			(Composite) super.createDialogArea(parent);
		
		groupsCombo = new Combo(dialogAreaComposite, 0);
		groupsCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Cleared first so that a failed conversion leaves no earlier group behind, and OK
				// then does nothing.
				currentGroup = null;
				if (groupsCombo.getSelectionIndex() > -1) {					
					try {						
						// The selection index is used directly into props, so props must hold one
						// entry per combo item, in the same order.
						currentGroup = GroupUtil.convert(props[groupsCombo.getSelectionIndex()]);							
						symbols = UIUtil.copySetToArray(currentGroup.getSymbols());
					}
					catch (Throwable e1) {
						SupportUtil.handleReportableError(
								Display.getCurrent().getActiveShell(), 
								ResourceBundleUtil.getResourceString(
										resourceBundle, "error.unknown"),
								e1.toString(), e1);
					}
				}
			}
		});		
		// Fills the combo items and returns the matching properties array used by the listener.
		props = GroupDialog.initGroupCombo(groupsCombo);
		
		return dialogAreaComposite;
	}	
	
	public int open() {
		int answer = super.open();
		if (answer == 0) { // OK
			if (currentGroup != null) {
				IRunnableWithProgress op = 
					new SelectiveDownloadJobMonitor(job, currentGroup.getName(), symbols);
				ProgressMonitorDialog dlg = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());							
				try {
					// Runs the download on a separate thread with a Cancel button; failures and
					// interruptions go to the error handler.
					dlg.run(true, true, op);
				} catch (Throwable e1) {
					SupportUtil.handleReportableError(
							Display.getCurrent().getActiveShell(), 
							ResourceBundleUtil.getResourceString(
									resourceBundle, "error.downloading"),
							e1.toString(), e1);						
				}
			}
		}
		// Returns the pressed button's index whether or not a download ran or succeeded.
		return answer;
	}	

}
