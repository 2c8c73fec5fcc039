package com.dorvira.common.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;

/**
 * A <code>ProgressMonitorDialog</code> without the Cancel button.
 * Used for operations that the user must not interrupt, e.g. the
 * startup of the application.
 * <p>
 * Usage:
 * <pre>
 *   ProgressMonitorDialogWithoutButton dlg = new ProgressMonitorDialogWithoutButton(shell);
 *   dlg.run(true, false, runnable);
 * </pre>
 */
public class ProgressMonitorDialogWithoutButton extends ProgressMonitorDialog
{
    /**
     * @param parent the parent shell, or null to create a top-level shell
     */
    public ProgressMonitorDialogWithoutButton(Shell parent)
    {
        super(parent);
    }

    /**
     * No Cancel button: an empty button bar that takes no room.
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected Control createButtonBar(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(0, true);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        composite.setLayout(layout);
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END);
        data.horizontalSpan = 2;
        data.heightHint = 0;
        data.widthHint = 0;
        composite.setLayoutData(data);
        composite.setFont(parent.getFont());
        return composite;
    }

    /**
     * No Cancel button is created.
     * 
     * @see org.eclipse.jface.dialogs.ProgressMonitorDialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    protected void createButtonsForButtonBar(Composite parent)
    {
    }

    /**
     * There is no Cancel button, the operation can't be canceled
     * (e.g. by the Escape key).
     * 
     * @see org.eclipse.jface.dialogs.ProgressMonitorDialog#cancelPressed()
     */
    protected void cancelPressed()
    {
    }
}
