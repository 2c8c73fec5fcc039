/*
 * A dialog that lets the user pick a directory and run one of four database maintenance actions:
 * backup, restore, checkup or compress. The chosen directory lives in the dir field, which starts
 * from the constructor argument or the preference store. setDirectory mirrors it into the text box
 * and the folder chooser, and close writes it back to the store. Backup and restore first read the
 * text box into dir, check the directory, may ask for confirmation, then run BackupJob or
 * RestoreJob under a cancelable ProgressMonitorDialog. Checkup and compress run directly on the UI
 * thread against the ORM session's connection, and every action reports failures through
 * SupportUtil.handleReportableError.
 */
package com.dorvira.common.ui.support;

import com.dorvira.common.db.DBUtil;
import com.dorvira.common.exporter.DefaultExporter;
import com.dorvira.common.loader.DefaultLoader;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.pref.PreferenceUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.util.DialogUtil;
import com.dorvira.common.util.FileUtil;

import java.io.IOException;
import java.sql.Connection;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MaintenanceDialog extends Dialog
{
  // property name for directory 
  public static String DIRECTORY_PROPERTY_NAME = "maintenance.directory";
  
  // button ids
  public static int BACKUP_ID = 99;
  public static int RESTORE_ID = 98;
  public static int CHECKUP_ID = 97;
  public static int COMPRESS_ID = 96;
  
  // resource bundle
  private static ResourceBundle resourceBundle =
    ResourceBundle.getBundle ("GVCommonUIExt");
  
  /**
   * Current directory; null until given by the constructor, the store or setDirectory. Text typed
   * into the box only reaches this field when Backup or Restore is clicked.
   */
  private String dir = null;
  private Text text = null;
  /**
   * Stays null until Browse is first pressed; setDirectory then keeps its filter path in step with
   * dir.
   */
  private DirectoryDialog dlg = null;
  
  /**
   * Static, so one loader and one exporter are shared by every instance of this dialog. Here the
   * exporter only checks for existing files, and the loader only counts lines to estimate restore
   * time.
   */
  private static DefaultLoader loader = new DefaultLoader();
  private static DefaultExporter exporter = new DefaultExporter();

  // preference store
  private static PreferenceStore store = 
    (PreferenceStore)PreferenceUtil.getDefaultPreferenceStore();
  

  /**
   * dir may be null; addChildControls then falls back to the value in the preference store.
   */
  public MaintenanceDialog(Shell parentShell, String dir)
  {
    super(parentShell);
    
    this.dir = dir;
  }
  
  /**
   * Create contents of the dialog.
   * @param parent
   */
  protected Control createDialogArea(Composite parent)
  {
    // create default composite
    Composite compo = (Composite)super.createDialogArea(parent);
    
    // set title
    compo.getShell().setText(
      ResourceBundleUtil.getResourceString(resourceBundle, "MaintenanceDialog.dialog.title"));
    
    // One column holds the directory row; further rows would stack beneath it.
    GridLayout layout = new GridLayout(1, true);
    compo.setLayout(layout);

    // add any child controls to default composite
    addChildControls(compo);

    return compo;
  }
  
  /**
   * Add child controls to parent
   * @param parent
   */
  private void addChildControls(Composite parent) 
  {
    Composite dirCompo = new Composite(parent, SWT.NULL);
    dirCompo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // Six columns fit one row: the label takes 1, the text box spans 4 and the Browse button takes
    // 1.
    dirCompo.setLayout(new GridLayout(6, false));
    
    // create label
    Label label = new Label(dirCompo, SWT.NULL);
    label.setText(
        ResourceBundleUtil.getResourceString(resourceBundle, "MaintenanceDialog.directory.label"));

    // create text
    text = new Text(dirCompo, SWT.BORDER);
    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    data.horizontalSpan = 4;
    text.setLayoutData(data);
   
    // create browse button
    Button brwButton = new Button(dirCompo, SWT.PUSH);
    brwButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "MaintenanceDialog.browse.text"));
    brwButton.addSelectionListener( new SelectionAdapter() {
      public void widgetSelected( SelectionEvent event )
      {
        dlg = new org.eclipse.swt.widgets.DirectoryDialog(
              org.eclipse.swt.widgets.Display.getCurrent().getActiveShell());
        // Starts the folder chooser at whatever is currently typed in the box.
        dlg.setFilterPath(text.getText());
        dlg.setText(ResourceBundleUtil.getResourceString(resourceBundle, 
          "MaintenanceDialog.browse.title"));
        // This local dir shadows the field. open returns null on cancel, and a folder that is not
        // writable is ignored without any message.
        String dir = dlg.open();
        if (dir != null && FileUtil.isWritableDirectory(dir))
        {
          setDirectory(dir);
        }
      }
    });
    
    // The store is consulted only when no directory was passed in. This must run after the text
    // box exists, because setDirectory writes into it.
    if (dir == null && store != null)
    {
      // check preference store for previous directory
      dir = store.getString(DIRECTORY_PROPERTY_NAME);
    }
    
    if (dir != null) setDirectory(dir);
  }
  
  /**
   * @see org.eclipse.jface.dialogs.Dialog#close()
   * 
   * Override close method to save directory in pref store
   */
  public boolean close()
  {
    // Only a non-empty dir is saved. Text typed but never used by Backup or Restore is not what
    // gets stored here.
    if (dir != null && dir.length() > 0 && store != null)
    {
      store.setValue(DIRECTORY_PROPERTY_NAME, dir);
    }
    
    // needsSaving skips the disk write when nothing changed. An IOException is only logged, so the
    // dialog still closes.
    if (store != null && store.needsSaving())
    {
      // persist pref store
      try
      {
        store.save();
      }
      catch (IOException e)
      {
        // log error
        PluginLogManager.getLogger(
          SupportDialog.class).error(e.getMessage(), e);
      }
    }
    return super.close();
  }
  
  /**
   * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
   * 
   * Override to add backup, restore, checkup and compress buttons
   */
  protected void createButtonsForButtonBar(Composite parent)
  {
    // backup button
    Button backupButton = 
      createButton(parent, BACKUP_ID, 
          ResourceBundleUtil.getResourceString(resourceBundle, "MaintenanceDialog.backup.text"),
          false);
    backupButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e)
      {
        // copy dir global
        copyDirectory();
        
        // If the directory is not writable, the click does nothing and no message is shown.
        if (FileUtil.isWritableDirectory(dir))
        {
          // When export files already exist in dir, the user must confirm the overwrite; declining
          // leaves the files untouched.
          if (exporter.isFilesExist(dir))
          {
            // confirm overwrite
            String confirm = ResourceBundleUtil.getResourceString(resourceBundle, 
              "MaintenanceDialog.confirmation.overwrite", new String[] {dir});
            boolean overwrite = DialogUtil.openConfirm(confirm);
            if (!overwrite) return; // do nothing
          }
          
          IRunnableWithProgress op = new BackupJob(dir);
          try
          {
            // With fork set to true the job runs off the UI thread, and with cancelable set to
            // true Cancel is enabled, which BackupJob polls for. Failures reach this catch wrapped
            // in InvocationTargetException.
            new ProgressMonitorDialog(
              Display.getDefault().getActiveShell()).run(true, true, op);
          }
          catch (Throwable t)
          {
            SupportUtil.handleReportableError(
                org.eclipse.swt.widgets.Display.getCurrent().getActiveShell(), 
                ResourceBundleUtil.getResourceString(resourceBundle, "MaintenanceDialog.error.backup"), 
                t.getMessage(), t); 
          }
        }
      }
     });
    
    // restore button
    Button restoreButton = 
      createButton(parent, RESTORE_ID, 
          ResourceBundleUtil.getResourceString(resourceBundle, "MaintenanceDialog.restore.text"),
          false);
    restoreButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e)
      {
        // copy dir global
        copyDirectory();
    
        // Restore only needs a readable directory, while backup needs a writable one.
        if (FileUtil.isReadableDirectory(dir))
        {
          int total = 0;
          try
          {
            // Lines are counted before anything is restored; if the count fails, the error is
            // reported and the restore is skipped.
            total = loader.getTotalLines(dir);
          }
          catch (Throwable t)
          {
            // error, do not restore without confirmation
            SupportUtil.handleReportableError(
              org.eclipse.swt.widgets.Display.getCurrent().getActiveShell(), 
              ResourceBundleUtil.getResourceString(resourceBundle, "MaintenanceDialog.error.restore"), 
              t.toString(), t);
            return;
          }
          
          // A total of 0 skips the confirmation and goes straight to the restore job.
          if (total > 0)
          {
            // confirm restore, estimated minutes at 0.1 second per line
            int mins = (int)((total * 0.1)/ 60.0);
            String confirm = ResourceBundleUtil.getResourceString(resourceBundle, 
              "MaintenanceDialog.confirmation.restore", new String[] {Integer.toString(mins)});
            boolean overwrite = DialogUtil.openConfirm(confirm);
            if (!overwrite) return; // do nothing
          }
          
          // run job
          IRunnableWithProgress op = new RestoreJob(dir);
          try
          {
            new ProgressMonitorDialog(
              Display.getDefault().getActiveShell()).run(true, true, op);
          }
          catch (Throwable t)
          {
            // error
            SupportUtil.handleReportableError(
              org.eclipse.swt.widgets.Display.getCurrent().getActiveShell(), 
              ResourceBundleUtil.getResourceString(resourceBundle, "MaintenanceDialog.error.restore"), 
              t.toString(), t);
          }
        }
      }
     });
    
    // checkup button
    Button checkupButton = 
      createButton(parent, CHECKUP_ID, 
          ResourceBundleUtil.getResourceString(resourceBundle, "MaintenanceDialog.checkup.text"),
          false);
    checkupButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e)
      {
        // checkup db
        Connection conn = null;
    
        try
        {
          // checkup db
          conn = ORMUtil.getSession().connection();
          DBUtil.checkDB(conn);
          DialogUtil.openInformation(ResourceBundleUtil.getResourceString(resourceBundle, "MaintenanceDialog.message.checkup"));
        }
        catch (Throwable t)
        {
          SupportUtil.handleReportableError(
            org.eclipse.swt.widgets.Display.getCurrent().getActiveShell(), 
            ResourceBundleUtil.getResourceString(resourceBundle, "MaintenanceDialog.error.checkup"), 
            t.toString(), t);
        } 
      }
     });

    // compress button
    Button compressButton = 
      createButton(parent, COMPRESS_ID, 
          ResourceBundleUtil.getResourceString(resourceBundle, "MaintenanceDialog.compress.text"),
          false);
    compressButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e)
      {
        // compress db
        Connection conn = null;
    
        try
        {
          // compress db
          conn = ORMUtil.getSession().connection();
          // Like checkup, this runs on the UI thread, and the information message appears only
          // after compressTables returns without throwing.
          DBUtil.compressTables(conn);
          DialogUtil.openInformation(ResourceBundleUtil.getResourceString(resourceBundle, "MaintenanceDialog.message.compress"));
        }
        catch (Throwable t)
        {
          SupportUtil.handleReportableError(
            org.eclipse.swt.widgets.Display.getCurrent().getActiveShell(), 
            ResourceBundleUtil.getResourceString(resourceBundle, "MaintenanceDialog.error.compress"), 
            t.toString(), t);
        } 
      }
     });

    // cancel button
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  /**
   * Copies dialog value to global parm
   */
  private void copyDirectory()
  {
    // copy dir global
    String temp = text.getText();
    // This overwrites dir even when the box is empty; the directory checks that follow then reject
    // the value.
    dir = temp;
  }

  /**
   * Set directory
   * @param dir
   */
  public void setDirectory(String dir)
  {
    // Both guards allow this to be called before the controls exist or before Browse has ever
    // created the chooser.
    if (text != null) text.setText(dir);
    if (dlg != null) dlg.setFilterPath(dir);
    this.dir = dir;
  }
}
