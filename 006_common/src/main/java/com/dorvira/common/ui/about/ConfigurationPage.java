/*
 * Shows the platform configuration in a read-only scrolling box, with a button that copies it to
 * the clipboard. The text is captured once, at construction, by having ConfigUtil print into a
 * PrintWriter over a StringWriter. That one captured string feeds both the box and the button, so
 * the page shows a snapshot that is never refreshed.
 */
package com.dorvira.common.ui.about;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.config.ConfigUtil;
import com.dorvira.common.ui.util.UIUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ConfigurationPage extends Composite
{

    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle("GVCommonUIExt");

    private StyledText configText = null;

    private Button clipboardButton = null;

    private String configurations = null;

    /**
     * Declares Exception because building the controls passes on whatever the configuration
     * capture throws; AboutDialog catches it.
     */
    public ConfigurationPage(Composite parent, int style) throws Exception
    {
        super(parent, style);
        GridLayout layout = new GridLayout(1, false);
        setLayout(layout);
        addChildControls(this);

    }

    private void addChildControls(Composite parent) throws Exception
    {
        configText = new StyledText(parent, SWT.H_SCROLL | SWT.V_SCROLL
                | SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.READ_ONLY);
        // FILL_BOTH lets the box take the spare space. The 300×300 hints give it a usable initial
        // size, and longer text scrolls.
        GridData data = new GridData(GridData.FILL_BOTH);
        data.widthHint = 300;
        data.heightHint = 300;
        configText.setLayoutData(data);

        StringWriter buffer = new StringWriter();
        // A PrintWriter built on a Writer writes straight through, so buffer.toString sees all
        // printed output without a flush.
        PrintWriter out = new PrintWriter(buffer);

        ConfigUtil.printPlatformConfiguration(out);
        
        configurations = buffer.toString();

        if (configurations != null)
        {
            configText.setText(configurations);
        }

        clipboardButton = new Button(parent, SWT.NONE);
        clipboardButton.setText(ResourceBundleUtil.getResourceString(
                resourceBundle, "ConfigurationsPage.copyToClipboardButton.text"));
        clipboardButton.setLayoutData(new GridData(SWT.CENTER,
                SWT.CENTER, false, false, 1, 1));
        // Copies the captured string rather than reading the widget, which is read-only and holds
        // the same text.
        clipboardButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                if (configurations != null)
                {
                    UIUtil.copyContentToClipboard(configurations);
                }

            }
        });

    }

}
