package com.dorvira.common.ui.about;

import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;

import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.HyperlinkGroup;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class AboutPage extends Composite
{
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("GVCommonUIExt");
    
    private Label productLabel = null;
    
	private Label versionLabel = null;
	
    private Label buildLabel = null;
    
    private Label copyrightLabel = null;
        
    private FormText contactText = null;
    
    
	public AboutPage(Composite parent, int style)
	{
		super(parent, style);
		// A single column stacks the children vertically in creation order.
		GridLayout layout = new GridLayout(1, false);
		setLayout(layout);
		addChildControls(this);
	}

	private void addChildControls(Composite parent)
	{      
        productLabel = new Label(parent, SWT.NONE);
		// The GridData grabs no extra space, so each label keeps its preferred size and is centred
		// in its cell.
		productLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        productLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle,
                "AboutPage.productName.label"));  
		
		versionLabel = new Label(parent, SWT.NONE);
		versionLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        versionLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle,
                "AboutPage.version.label"));
                		
		buildLabel = new Label(parent, SWT.NONE);
		buildLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        buildLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle,
                "AboutPage.build.label"));    
        
        copyrightLabel = new Label(parent, SWT.NONE);
		copyrightLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        copyrightLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle,
                "AboutPage.copyright.label")); 
        
        // FormText needs a form body to sit in. A TableWrapLayout on the body lets the text wrap
        // inside the form.
        FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        Form form = toolkit.createForm(parent);
        form.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        form.getBody().setLayout(new TableWrapLayout());
		// The second argument asks the toolkit to track focus on the text.
		contactText = toolkit.createFormText(form.getBody(), true);
        HyperlinkGroup group = new HyperlinkGroup(form.getDisplay());
        // Normal and hover colours are both blue, so a link keeps its colour while the pointer is
        // over it.
        group.setForeground(form.getDisplay().getSystemColor(SWT.COLOR_BLUE));
        group.setActiveForeground(form.getDisplay().getSystemColor(SWT.COLOR_BLUE));
        contactText.setHyperlinkSettings(group);        
        // With parseTags false and expandURLs true, the string is shown as plain text and only
        // URLs inside it become links.
        contactText.setText(ResourceBundleUtil.getResourceString(resourceBundle,
                "AboutPage.contact.label"), false, true);
        contactText.addHyperlinkListener(new HyperlinkAdapter()
        {
            public void linkActivated(HyperlinkEvent e)
            {
                try
                {
                    // getHref returns an Object; String.valueOf turns it into text, and a null
                    // href becomes the text "null". The catch handles only errors that are thrown.
                    org.eclipse.swt.program.Program.launch(String.valueOf(e.getHref()));

                }
                catch (Throwable t)
                {
                    SupportUtil.handleReportableError(Display.getDefault()
                            .getActiveShell(), ResourceBundleUtil
                            .getResourceString(resourceBundle,
                                    "AboutPage.error.launchingBrowser"), t
                            .getMessage(), t);
                }
            }
        });
    }
}
