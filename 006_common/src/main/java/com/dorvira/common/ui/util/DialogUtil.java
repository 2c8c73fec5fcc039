package com.dorvira.common.ui.util;

import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.ui.support.SupportDialog;

import java.util.ResourceBundle;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * <code>DialogUtil</code> is a helper class that utilizes the JFace 
 * <code>MessageDialog</code> and <code>ErrorDialog</code> classes to display 
 * various types of dialogs.
 * 
 * Through <code>init</code>, <code>DialogUtil</code> can be initialized
 * by setting the current <code>Shell</code> that is to be used for all dialogs.
 * 
 * <code>openErrorWithToggle</code> displays the Error dialog with a toggle button.
 * By checking the toggle, the next time the error is encountered, the application will not 
 * warn the user.
 * 
 */
public class DialogUtil 
{	
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("GVCommonUIExt");
	
	private static Shell currentShell = null;
	private static boolean initialized = false;
	
	private static String infoTitle = ResourceBundleUtil.getResourceString(resourceBundle, "information.title"); 
	private static String errorTitle = ResourceBundleUtil.getResourceString(resourceBundle, "error.title");
	private static String questionTitle = ResourceBundleUtil.getResourceString(resourceBundle, "question.title");
	private static String confirmTitle = ResourceBundleUtil.getResourceString(resourceBundle, "confirmation.title");

	/** 
	 * Initialize the <code>DialogUtil</code> for all dialogs.  If not called, 
	 * the first dialog initializes it with the active Shell.
	 * 
	 * @param   shell - The current active Shell
	 */
    public static void init(Shell shell)
    {
        currentShell = shell;
        initialized = true;
    }

    /**
     * Determine whether this <code>DialogUtil</code> class is initialized.  If not, 
     * the active Shell of the current Display is set, or, if that fails, the active
     * Shell of the default Display.
     */
    public static boolean isInitialized()
    {
        if (!initialized)
        {
            try
            {
                // get the active shell of the current Display
                init(Display.getCurrent().getActiveShell());
            }
            catch (Throwable ex)
            {
                init(Display.getDefault().getActiveShell());
            }
            initialized = true;
        }
        return initialized;
    }

    /**
     * Opens a question dialog with Yes and No buttons.
     * 
     * @param message - The question message
     * @return boolean - true if the Yes button is selected, and false otherwise.
     */
    public static boolean openQuestion(String message)
    {
        boolean status = false;
        if (isInitialized() && currentShell != null && !currentShell.isDisposed())
        {
            status = MessageDialog.openQuestion(currentShell,questionTitle,message);    
        }
        else
            status = MessageDialog.openQuestion(Display.getCurrent().getActiveShell(),questionTitle,message);
        
        return status;
    }

    /**
     * Opens a confirm dialog with Yes and No buttons.
     * 
     * @param message - The question message
     * @return boolean - true if the Yes button is selected, and false otherwise.
     */
    public static boolean openConfirm(String message)
    {
        boolean status = false;
        if (isInitialized() && currentShell != null && !currentShell.isDisposed())
        {
            status = MessageDialog.openQuestion(currentShell,confirmTitle,message);    
        }
        else
            status = MessageDialog.openQuestion(Display.getCurrent().getActiveShell(),confirmTitle,message);
            
        return status;
    }

    /**
     * Open an information message box.
     * 
     * @param message
     */
    public static void openInformation(String message)
    {
        if (isInitialized() && currentShell != null && !currentShell.isDisposed())
        {
            MessageDialog.openInformation(currentShell,infoTitle,message);
        }
        else
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(),infoTitle,message);
    }

    /**
     * Open an error message box.  
     * 
     * @param message - The error message.
     * @param status - The <code>IStatus</code> status information.  
     * 
     * @return int - One of Window.OK
     *                      Window.CANCEL
     * 
     */
    public static int openError(String message, IStatus status)
    {
        int result = Window.OK;
        
        if (isInitialized() && currentShell != null && !currentShell.isDisposed())
        {
            result = ErrorDialog.openError(currentShell,errorTitle,message,status);
        }
        else 
        {
            Shell shell = Display.getCurrent().getActiveShell();
            if (shell == null || shell.isDisposed())
                shell = Display.getDefault().getActiveShell();
            result = ErrorDialog.openError(shell,errorTitle,message,status);
            PluginLogManager.getLogger(DialogUtil.class)
                    .error(new StringBuffer(String.valueOf(message)).append("\n").append(status.toString()).toString());
        }
        
        return result;
    }
        
    public static int openError(String pluginId, String message, String reason)
    {
            IStatus status = new Status(IStatus.ERROR, pluginId, 0, reason, null);
            return openError(message, status);
    }
        
    /** 
     * Open an error message box with a toggle.  The <code>IPreferenceStore</code> and preference key must be 
     * passed.
     * 
     * <pre>
     * If the toggle is checked, default preference is set to <true>
     *    else, the default preference is set to <false>
     * </pre>
     * 
     * @param parent - The parent <code>Shell</code>
     * @param message - The main message string.
     * @param details - The message details
     * @param toggleMessage - The message displayed with the toggle button
     * @param toggleState - The initial state of the toggle button
     * @param store - The <code>IPreferenceStore</code> where default behavior is stored for this toggle
     * @param key - The key value in <code>IPreferenceStore</code> where default behavior is stored.
     * 
     * @return <code>SupportDialog</code> - The support dialog.
     */
    public static SupportDialog openErrorWithToggle(Shell parent, String message, String details, 
                                                    String toggleMessage, boolean toggleState,
                                                    IPreferenceStore store, String key)
    {
        return SupportDialog.openError(parent, errorTitle, message, details, 
                                       toggleMessage, toggleState, store, key);
    }

}
