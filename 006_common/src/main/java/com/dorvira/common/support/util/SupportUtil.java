/*
 * Builds error reports from exceptions, shows them in a dialog and, when the dialog's toggle is
 * left unchecked, mails them with log file paths as attachments. The SQL and throwable entry
 * points turn their input into stack-trace text and hand it, with a preference store and key, to
 * one private handler. That handler builds a short dialog message and a longer details text, logs
 * it, shows the dialog, stores the toggle choice and sends the mail. If sending fails, the report
 * goes to the clipboard and an error dialog names the recipient. The static resource bundle and
 * date formatter are shared by every path.
 */
package com.dorvira.common.support.util;

import com.dorvira.common.download.util.IPUtil;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.pref.PreferenceUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.GVSupportConstant;
import com.dorvira.common.support.SendingMailJob;
import com.dorvira.common.support.SendingMailThread;
import com.dorvira.common.support.util.config.ConfigUtil;
import com.dorvira.common.ui.support.SupportDialog;
import com.dorvira.common.ui.util.DialogUtil;
import com.dorvira.common.ui.util.UIUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 common plugin
 support util
 */
public class SupportUtil
{
    /**
     * Loaded when the class is initialized, so a missing bundle makes the class unusable rather
     * than failing later.
     */
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle("GVCommonUIExt");
    /**
     * Timestamp pattern for mail subjects: two-digit year, month, day, 24-hour time and zone name.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat(
            "yy/MM/dd HH:mm z");

    /**
     * @param t
     */
    public static void handleSQLError(Shell parent, SQLException t)
    {
        String reason = null;
        if (t != null)
        {
            // Only the first chained exception's message becomes the reason; deeper links appear
            // only in the stack-trace text built by the next method.
            SQLException next = t.getNextException();
            if (next != null)
            {
                reason = next.getMessage();
            }
        }
        handleReportableError(parent, t.getMessage(), reason, t);
    }

    /**
     * @param t
     */
    public static void handleReportableError(Shell parent, String message,
            String reason, Throwable t)
    {
        StringWriter buffer = null;
        PrintWriter out = null;
        buffer = new StringWriter();
        out = new PrintWriter(buffer);

        if (t != null)
        {
            // The throwable's stack trace becomes the description passed on as desc.
            t.printStackTrace(out);
            if (t instanceof SQLException)
            {
                SQLException e = (SQLException) t;
                // Walks the getNextException chain until it ends, so a chain A→B→C prints the
                // traces of A, B and C in that order.
                while (e.getNextException() != null)
                {
                    e.getNextException().printStackTrace(out);
                    e = e.getNextException();
                }
            }
        }

        // The key from the bundle names the preference entry that records the toggle choice in the
        // default store.
        String key = ResourceBundleUtil.getResourceString(resourceBundle,
                "property.donotReportError");
        IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();
        handleReportableError(parent, message, reason, buffer.toString(), store, key);

    }

    public static void handleReportableError(Shell parent, String message,
            String reason, String desc)
    {
        // Same key and store as the throwable variant; here the caller supplies the description
        // text directly.
        String key = ResourceBundleUtil.getResourceString(resourceBundle,
            "property.donotReportError");
        IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();
        handleReportableError(parent, message, reason, desc, store, key);
    }

    private static void handleReportableError(Shell parent, String message,
            String reason, String desc, IPreferenceStore store, String key)
    {

        SendingMailThread thread = null;
        StringWriter buffer = null;
        PrintWriter out = null;
        Rectangle originalSize = null;

        //store original shell size, this will be set back
        //at the end
        if (Display.getDefault() != null
            && Display.getDefault().getActiveShell() != null)
        {
            // Bounds of the active shell are saved so the finally block can put them back after
            // the dialogs.
            originalSize = Display.getDefault().getActiveShell().getBounds();
        }
        try
        {
            buffer = new StringWriter();
            out = new PrintWriter(buffer);
            if (message != null)
            {
                out.println(message);
                out.println("");
            }
            if (reason != null)
            {
                out.println(ResourceBundleUtil.getResourceString(
                    resourceBundle, "reason.title"));
                out.println(reason);
                out.println("");
            }
            // Taken before desc is appended, so the dialog's short message holds only the message
            // and reason.
            String dialogMessage = buffer.toString();
            if (desc != null)
            {
                out.println(desc);
                out.println("");
            }

            // The logged text includes the description but not the platform configuration, which
            // is appended afterwards.
            PluginLogManager.getLogger(SupportUtil.class).error(buffer.toString());

            ConfigUtil.printPlatformConfiguration(out);

            // attach platform and application log
            String platformLog = ConfigUtil.getPlatformLogFilePath();

            String appLog = PluginLogManager.getLogFilename();
            out.println("\n\nAttachments:");
            if (platformLog != null)
            {
                out.println(platformLog);
            }
            if (appLog != null)
            {
                out.println(appLog);
            }
            // Flushed before the buffer is read so the details hold everything written so far.
            out.flush();

            String details = buffer.toString();

            // The toggle starts unchecked and is tied to the given store and key.
            SupportDialog dialog = DialogUtil.openErrorWithToggle(parent,
                dialogMessage, details, ResourceBundleUtil.getResourceString(
                    resourceBundle, "checkbox.donotReportError"), false, store,
                key);
            // An unchecked toggle stores "never" under the key; the same state later triggers
            // sending.
            if (!dialog.getToggleState())
            {
                store.putValue(key, "never");
            }
            if (store.needsSaving())
            {

                // Only a PreferenceStore is saved here; other IPreferenceStore implementations
                // keep the change in memory.
                if (store instanceof PreferenceStore)
                {
                    ((PreferenceStore) store).save();
                }
            }

            if (!dialog.getToggleState())
            {
                // Entries stay null when a log path was not found.
                String[] attachments = new String[]
                    { platformLog, appLog};
                String separator = "+++";
                // Subject is IP, message and time joined by "+++", e.g. "<ip>+++Query
                // failed+++<time>"; a null IP or message appears as the text "null".
                String subject = new StringBuffer(String.valueOf(IPUtil.getIP()))
                    .append(separator).append(message).append(separator)
                    .append(formatter.format(new Date())).toString();

                thread = new SendingMailThread(subject, details, attachments);
                IRunnableWithProgress op = new SendingMailJob(thread);
                // Runs the mail job forked and cancelable; the call returns only when the job is
                // done, so the thread's result can be read next.
                new ProgressMonitorDialog(Display.getDefault()
                    .getActiveShell()).run(true, true, op);

                // Send failures are recorded on the thread instead of being thrown.
                Throwable err = thread.getThrowable();
                if (err != null)
                {
                    // copy to clipboard...
                    StringBuffer buff = new StringBuffer();
                    // Clipboard text lists recipient, subject and body, so the user can send the
                    // report by hand.
                    buff.append(ResourceBundleUtil.getResourceString(
                        resourceBundle, "label.recipient"));
                    buff.append(MailUtil.DEFAULT_RECIPIENT);
                    buff.append("\n");
                    buff.append(ResourceBundleUtil.getResourceString(
                        resourceBundle, "label.subject"));
                    buff.append(subject);
                    buff.append("\n");
                    buff.append(ResourceBundleUtil.getResourceString(
                        resourceBundle, "label.body"));
                    buff.append("\n");
                    buff.append(details);
                    buff.append("\n");

                    DialogUtil.init(parent);
                    UIUtil.copyContentToClipboard(buff.toString());
                    String[] args = new String[]
                        { MailUtil.DEFAULT_RECIPIENT};
                    // The recipient fills the message's argument; the detail shows only the
                    // failure's message, unlike sendErrorReport, which shows the full stack trace.
                    DialogUtil
                        .openError(
                            GVSupportConstant.ID,
                            ResourceBundleUtil.getResourceString(
                                resourceBundle, "error.sendingMail", args),
                            err.getMessage());
                }
            }
        }
        catch (Throwable e)
        {
            // Any failure inside the report flow is logged here and not passed back to the caller.
            PluginLogManager.getLogger(SupportUtil.class).error(e.getMessage(), e);
        }
        finally
        {
            if (out != null)
                out.close();

            buffer = null;
            // Bounds go back onto whichever shell is active at this point.
            if (originalSize != null)
                Display.getDefault().getActiveShell().setBounds(originalSize);
        }

    }

    /**
     * @param t
     * @return
     */
    public static String printThrowable(Throwable t)
    {
        String message = "";
        if (t == null)
        {
            // A null throwable gives an empty string instead of a trace.
            return "";
        }
        StringWriter buffer = new StringWriter();
        PrintWriter writer = new PrintWriter(buffer);
        t.printStackTrace(writer);
        // Flushed so the buffer holds the whole trace before it is read.
        writer.flush();
        message = buffer.toString();
        return message;
    }


    /**
     * Does the same mail step as the handler without any dialog or preference handling; the
     * progress dialog's exceptions reach the caller.
     */
    public static void sendErrorReport(String message, String details,
            String[] attachments) throws InvocationTargetException,
            InterruptedException, UnknownHostException, Exception
    {
        String separator = "+++";
        String subject = new StringBuffer(String.valueOf(IPUtil.getIP()))
            .append(separator).append(message).append(separator).append(
                formatter.format(new Date())).toString();

        SendingMailThread thread = new SendingMailThread(subject, details,
            attachments);
        IRunnableWithProgress op = new SendingMailJob(thread);
        new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(
            true, true, op);

        Throwable err = thread.getThrowable();

        if (err != null)
        {
            // copy to clipboard...
            StringBuffer buff = new StringBuffer();
            buff.append(ResourceBundleUtil.getResourceString(resourceBundle,
                "label.recipient"));
            buff.append(MailUtil.DEFAULT_RECIPIENT);
            buff.append("\n");
            buff.append(ResourceBundleUtil.getResourceString(resourceBundle,
                "label.subject"));
            buff.append(subject);
            buff.append("\n");
            buff.append(ResourceBundleUtil.getResourceString(resourceBundle,
                "label.body"));
            buff.append("\n");
            buff.append(details);
            buff.append("\n");
            // The active shell is used because this method has no parent shell parameter.
            DialogUtil.init(Display.getDefault().getActiveShell());
            UIUtil.copyContentToClipboard(buff.toString());

            String[] args = new String[]
                { MailUtil.DEFAULT_RECIPIENT};
            DialogUtil.openError(GVSupportConstant.ID, ResourceBundleUtil
                .getResourceString(resourceBundle, "error.sendingMail", args),
                printThrowable(err));
        }
    }

}
