/*
 * Supplies the table columns and the item editor for a list of job log entries, on top of the
 * shared manager model. The columns are a blank leading column followed by date, description,
 * status and work-completed properties, with headers taken from the resource bundle. Editing opens
 * a job log dialog and reports whether it was cancelled, saving the active shell's bounds before
 * the dialog and applying them again afterwards.
 */
package com.dorvira.common.ui.binding.model;

import com.dorvira.common.model.GvJobLog;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.ui.binding.jface.utils.table.AbstractColumn;
import com.dorvira.common.ui.binding.jface.utils.table.PropertyColumn;
import com.dorvira.common.ui.log.JobLogDialog;

import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class JobLogManagerModel extends ManagerModel {

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("GVCommonUIExt");
	
	public JobLogManagerModel(IPaginableObjectManager objectManager) {
		super(objectManager);
	}

	public AbstractColumn[] getTableColumns() {
		AbstractColumn[] cols = {	
				new AbstractColumn("",20,false,false,null) {
					public Object getRendererValue(Object o) {
						return "";
					}					
				},
				new PropertyColumn(
						ResourceBundleUtil.getResourceString(resourceBundle,"joblog.date.label"),
						"lastupdate",180,true
						),				
				new PropertyColumn(
						ResourceBundleUtil.getResourceString(resourceBundle,"joblog.desc.label"),
						"jobDescription",200,true
						),
				new PropertyColumn(
						ResourceBundleUtil.getResourceString(resourceBundle,"joblog.status.label"),
						"longStatus",true
						),
				new PropertyColumn(
						ResourceBundleUtil.getResourceString(resourceBundle,"joblog.work.completed.label"),
						"workCompleted",true
						)	
		};
		return cols;
	}
	
	protected boolean openObjectEditor(Object obj) {
		// Starts as cancelled, so any object that is not a GvJobLog returns true and the caller
		// treats the edit as abandoned.
		boolean cancelled = true;
		if(obj instanceof GvJobLog) {
			GvJobLog log = (GvJobLog)obj;
			// With no display on the current thread the dialog is given a null parent.
			JobLogDialog dialog = new JobLogDialog(Display.getCurrent()!=null ? Display.getCurrent().getActiveShell() : null,log);							
			
			// Bounds are captured before the dialog opens and stay null when there is no display
			// or no active shell, which skips the restore below.
			Rectangle r = null;
			if(Display.getCurrent()!=null && Display.getCurrent().getActiveShell()!=null)
				r = Display.getCurrent().getActiveShell().getBounds();
			
			dialog.open();			
			
			// Only an OK return code counts as accepted; any other way of closing leaves cancelled
			// true.
			if(dialog.getReturnCode() == Dialog.OK) {
				cancelled = false;						
			}
			
			// restore the shell bounds the dialog may have changed
			if(r!=null) {
				Display.getCurrent().getActiveShell().setBounds(r);
			}			
		}
		return cancelled;
	}

}//end of class
