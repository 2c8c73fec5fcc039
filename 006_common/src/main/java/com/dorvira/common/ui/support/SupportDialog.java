/*
 * An error dialog with a toggle checkbox, plus a Details button that shows or hides a multi-line
 * text area holding extra detail text. createDialogArea adds the details area, hidden and taking
 * no layout space, and records the dialog's initial size in oldPoint. createButtonsForButtonBar
 * maps the standard labels to JFace button IDs and appends the Details button, whose listener
 * relies on both detailsText and oldPoint being set. openError sets the toggle from a preference
 * value, attaches the store and key, and opens the dialog. close saves that store if it has
 * unsaved changes.
 */
package com.dorvira.common.ui.support;

import com.dorvira.common.log.PluginLogManager;

import java.io.IOException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SupportDialog extends MessageDialogWithToggle {
	
	private Shell parentShell = null;
	private String details = null;
	/**
	 * Initial dialog size from createDialogArea; the Details handler derives both the expanded and
	 * collapsed heights from its y value.
	 */
	private Point oldPoint = null;
	
	private StyledText detailsText = null;

	public SupportDialog(Shell parentShell, String dialogTitle,
			Image dialogTitleImage, String dialogMessage,
			String details, int dialogImageType, String[] dialogButtonLabels,
			int defaultIndex, String toggleMessage, boolean toggleState) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,
				dialogImageType, dialogButtonLabels, defaultIndex, toggleMessage,
				toggleState);		

		this.parentShell = parentShell;
		this.details = details;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		String[] buttonLabels = getButtonLabels();
		// One slot more than the label count, for the extra Details button.
		Button[] buttons = new Button[buttonLabels.length + 1];
		int defaultButtonIndex = getDefaultButtonIndex();

		for (int i = 0; i < buttonLabels.length; i++) {
			// A label that matches none of the standard labels below keeps its array index as its
			// button ID.
			int id = i;
			String label = buttonLabels[i];

			if (IDialogConstants.OK_LABEL.equals(label)) {
				id = IDialogConstants.OK_ID;
			} else if (IDialogConstants.YES_LABEL.equals(label)) {
				id = IDialogConstants.YES_ID;
			} else if (IDialogConstants.NO_LABEL.equals(label)) {
				id = IDialogConstants.NO_ID;
			} else if (IDialogConstants.CANCEL_LABEL.equals(label)) {
				id = IDialogConstants.CANCEL_ID;
			} else if (IDialogConstants.YES_TO_ALL_LABEL.equals(label)) {
				id = IDialogConstants.YES_TO_ALL_ID;
			} else if (IDialogConstants.SKIP_LABEL.equals(label)) {
				id = IDialogConstants.SKIP_ID;
			} else if (IDialogConstants.STOP_LABEL.equals(label)) {
				id = IDialogConstants.STOP_ID;
			} else if (IDialogConstants.ABORT_LABEL.equals(label)) {
				id = IDialogConstants.ABORT_ID;
			} else if (IDialogConstants.RETRY_LABEL.equals(label)) {
				id = IDialogConstants.RETRY_ID;
			} else if (IDialogConstants.IGNORE_LABEL.equals(label)) {
				id = IDialogConstants.IGNORE_ID;
			} else if (IDialogConstants.PROCEED_LABEL.equals(label)) {
				id = IDialogConstants.PROCEED_ID;
			} else if (IDialogConstants.OPEN_LABEL.equals(label)) {
				id = IDialogConstants.OPEN_ID;
			} else if (IDialogConstants.CLOSE_LABEL.equals(label)) {
				id = IDialogConstants.CLOSE_ID;
			} else if (IDialogConstants.BACK_LABEL.equals(label)) {
				id = IDialogConstants.BACK_ID;
			} else if (IDialogConstants.NEXT_LABEL.equals(label)) {
				id = IDialogConstants.NEXT_ID;
			} else if (IDialogConstants.FINISH_LABEL.equals(label)) {
				id = IDialogConstants.FINISH_ID;
			} else if (IDialogConstants.HELP_LABEL.equals(label)) {
				id = IDialogConstants.HELP_ID;
			} else if (IDialogConstants.NO_TO_ALL_LABEL.equals(label)) {
				id = IDialogConstants.NO_TO_ALL_ID;
			}
			
			// Only the button whose index equals the default index becomes the default button.
			Button button =  createButton(parent, id, 
										  label,
										  defaultButtonIndex == i);
			buttons[i] = button; 
		}
		
		((GridLayout) parent.getLayout()).numColumns++;
		
		// The Details button is built directly rather than through createButton, so the column
		// count is raised by hand first, keeping one grid column per button on a single row.
		Button button =  new Button(parent, 
					   				SWT.PUSH);
		button.setText("Details");
		button.setFont(JFaceResources.getDialogFont());
		setButtonLayoutData(button);
		buttons[buttonLabels.length] = button;
		
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The details text is reassigned on every click, both when opening and when
				// closing.
				detailsText.setText(details);
				
				GridData data = (GridData) detailsText.getLayoutData();
				// Flipping exclude removes the hidden text from the grid's size calculations, so
				// collapsing also gives its space back.
				data.exclude = !data.exclude;
				detailsText.setLayoutData(data);
				detailsText.setVisible(!data.exclude);
				detailsText.getParent().layout();
				
				// The active shell is resized, which is taken to be this dialog while it has
				// focus.
				Shell shell = Display.getCurrent().getActiveShell();
				Rectangle rec = shell.getBounds();
				
				// Heights are computed from the initial height, not the current one: with an
				// initial height of 200, showing details gives 400 and hiding them gives 260.
				if (detailsText.getVisible()) {
					rec.height = oldPoint.y * 2;
				} else {
					rec.height = (int) (oldPoint.y * 1.3);
				}
				
				shell.setBounds(rec);				
			}
		});
		
		setButtons(buttons);		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite dialogAreaComposite = (Composite) super.createDialogArea(parent);
		
		// Add the details text field
		createDetailsText(dialogAreaComposite);
		
		// Taken after the details text exists but while it is still excluded, so the recorded size
		// is that of the collapsed dialog.
		oldPoint = getInitialSize();
		
		return dialogAreaComposite;
	}
	
	/**
	 * Creates a scrolled text area for details
	 * 
	 * @param parent
	 */
	protected void createDetailsText(Composite parent) {
		detailsText = new StyledText(parent, SWT.MULTI |
											 SWT.WRAP |
											 SWT.H_SCROLL |
											 SWT.V_SCROLL |
											 SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH |
									 GridData.GRAB_HORIZONTAL |
									 GridData.GRAB_VERTICAL |
									 GridData.VERTICAL_ALIGN_FILL);
		// Starts excluded and invisible; the Details button's listener toggles both flags
		// together.
		data.exclude = true;
		detailsText.setLayoutData(data);
		detailsText.setVisible(false);
		parent.layout();

		if (parentShell != null) {
			// Repacks the parent shell passed in, when there is one, after the new control has
			// been laid out.
			parentShell.pack();
		}
	}
	
	public static SupportDialog openError(Shell parent, 
									  String title,									  
									  String message,
									  String details,
									  String toggleMessage,
									  boolean toggleState,
									  IPreferenceStore store,
									  String key) {
		
		// Lets see if this preference is set to always
		String preferedToggleState = store.getString(key);
		// Only the stored value "always" (any case) forces the toggle on; any other value keeps
		// the caller's toggleState.
		if (preferedToggleState != null &&
			preferedToggleState.equalsIgnoreCase("always")) {
			toggleState = true;
		}

		SupportDialog dialog = new SupportDialog(parent,
										 title,
										 null,
									     message,
										 details,
										 MessageDialog.ERROR,
			                             new String[] { IDialogConstants.OK_LABEL },
			                             0,
				                         toggleMessage,
				                         toggleState);
		
		// The inherited toggle behaviour uses this store and key; close saves the same store.
		dialog.setPrefStore(store);
		dialog.setPrefKey(key);
		
		dialog.open();

		// The dialog is returned once open() returns, so callers can read its return code or
		// toggle state.
		return dialog;	
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.MessageDialogWithToggle#close()
	 */
	public boolean close() {
		// Save the preference store if it has unsaved changes
		IPreferenceStore store = this.getPrefStore();
		
		// Writes to disk only when the store reports pending changes; a failed save is logged and
		// the dialog still closes.
		if (store.needsSaving()) {
			try {
				((PreferenceStore) store).save();
			} catch (IOException e1) {
				PluginLogManager.getLogger(SupportDialog.class).error(e1.getMessage(), e1);
			}
		}

		return super.close();
	}
}
