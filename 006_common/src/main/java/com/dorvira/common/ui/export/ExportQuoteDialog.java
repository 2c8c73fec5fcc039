/*
 * Builds a modal SWT dialog that writes quotes to a delimited text file, using a saved export
 * format. The quotes come either as an array or through a paginator. The user picks a stored
 * format from an editable combo or types a new name, moves fields between two lists and orders
 * them, sets a separator and a date pattern, and may mark one format as the default. Formats are
 * Properties kept in an ExportFormatStore and mirrored in the props array, which is kept aligned
 * so that props[i] backs combo item i; currentProp holds the format the export button will use.
 * Exporting passes currentProp and a FileWriter to an ExportQuoteJob run under a progress dialog,
 * then saves the output path back into the format.
 */
package com.dorvira.common.ui.export;

import com.dorvira.common.exporter.DefaultExporter;
import com.dorvira.common.exporter.ExportFormat;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.paging.IPaginator;
import com.dorvira.common.ui.util.DialogUtil;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A Dialog to export quotes.  
 * <p>
 * Allows the user to specify quotes to be exported along with date format and field delimiters.  Also allows for storing 
 * some of these settings for quick access to a frequent configuration.
 *
 */
public class ExportQuoteDialog extends Dialog {

	/* UI resource bundle. */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("GVCommonUIExt");

	/* Allows for storing and retrieving export formats. */
	private ExportFormatStore store = null;

	/**
	 * Date patterns parallel to dateFormatCombo's items: combo item i shows a sample date
	 * formatted with dateFormats[i], so a save recovers the pattern by the combo's selection
	 * index.
	 */
	private String []dateFormats = null;
	/* Export format directory. */
	private String formatDirectory = null;
	/* Export format files. */
	private Properties [] props = null;
	/* Selected export format. */
	private Properties currentProp = null;
	/* List of existing formats. */
	private Combo formatsCombo = null;
	/* List of selected fields. */
	private List selectedFieldsList = null;
	/* List of available fields. */
	private List availableFieldsList = null;
	/* Text field for field separator. */
	private Text fieldSeparatorText = null;
	/* Combo for dateFormat. */
	private Combo dateFormatCombo = null;
	/* Checked if the current export format is the default. */
	private Button defaultButton = null;
	/**
	 * Enabled by initControls once a stored format is loaded into the controls, and disabled again
	 * after a deletion.
	 */
	private Button deleteButton = null;
	/* File to store the export. */
	private Text exportFileText = null;
	/* Quotes to export. */
	private Object [] quotes = null;
	
	/**
	 * Second quote source; each constructor sets only one of quotes and paginator, and the export
	 * button builds its job from whichever is non-null.
	 */
	private IPaginator paginator = null;

	/**
	 * Constructor.
	 * <p>
	 */
	public ExportQuoteDialog(Shell shell, Object [] quotes) {
		// The store is created empty here; its directory comes later through
		// setExportFormatDirectory.
		super(shell);
		this.quotes = quotes;
		store = new ExportFormatStore();
	}

	/**
	 * Constructor.
	 * <p>
	 */
	public ExportQuoteDialog(Shell shell, IPaginator paginator) {
		// Same as the array constructor, but the export job will fetch quotes through the
		// paginator.
		super(shell);
		this.paginator = paginator;
		store = new ExportFormatStore();
	}

	/**
	 * Set the Export Format directory.
	 * <p>
	 * @param dir the directory where export formats are stored/retrieved.
	 */
	public void setExportFormatDirectory(String dir) {
		// Must be called before the dialog is opened, because createContents loads the stored
		// formats from the store at the end of building the controls.
		formatDirectory = dir;
		store.setDirectory(dir);
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected Control createContents(Composite parent) {
		// Builds three stacked groups: format choice on top, field and layout options in the
		// middle, target file and the export and cancel buttons at the bottom. Stored formats are
		// loaded and listeners for the format combo and delete button are attached last, after
		// every control they touch exists.
		getShell().setText(ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.title"));
		Composite compo = new Composite(parent, SWT.NONE);
		compo.setLayoutData(new GridData(GridData.FILL_BOTH));
		compo.setLayout(new GridLayout(1, true));

		// Top group with help and existing formats.
		//
		Composite topCompo = new Composite(compo, SWT.NONE);
		GridLayout topLayout = new GridLayout(1, true);
		topLayout.horizontalSpacing = 10;
		topCompo.setLayout(topLayout);
		topCompo.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label helpLabel = new Label(topCompo, SWT.WRAP);
		helpLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.help"));
		helpLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 2, 1));

		Label separator = new Label(topCompo, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label formatsLabel = new Label(topCompo, SWT.NONE);
		formatsLabel.setText("\n" + ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.existingFormats.label"));
		formatsLabel.setLayoutData(new GridData(SWT.FILL));


		// Created without READ_ONLY, so the user can type a new name here; a save with no selected
		// item treats that text as the name of a new format.
		formatsCombo = new Combo(topCompo, SWT.NONE);
		formatsCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Middle group that lets the user select some fields and some layout details.
		//
		Composite midCompo = new Composite(compo, SWT.NONE);
		midCompo.setLayout(new GridLayout(3, true));
		midCompo.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label availableFieldsLabel = new Label(midCompo, SWT.NONE);
		availableFieldsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1));		
		availableFieldsLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.availableFields.label"));

		Label selectedFieldsLabel = new Label(midCompo, SWT.NONE);
		selectedFieldsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 2, 1));		
		selectedFieldsLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.selectedFields.label"));

		availableFieldsList = new List(midCompo, SWT.BORDER | SWT.SINGLE);
		availableFieldsList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Starts with every exportable field; fields move out of this list when they are added to
		// the selected list.
		availableFieldsList.setItems(DefaultExporter.getAllExportFields());

		Composite buttonsCompo = new Composite(midCompo, SWT.NONE);
		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		rowLayout.fill = true;
		buttonsCompo.setLayout(rowLayout);
		buttonsCompo.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1));		
	
		Button addFieldButton = new Button(buttonsCompo, SWT.NONE);
		addFieldButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.addButton.text"));
		addFieldButton.setToolTipText(ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.addButton.tooltip"));
		Button removeFieldButton = new Button(buttonsCompo, SWT.NONE);
		removeFieldButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.removeButton.text"));
		removeFieldButton.setToolTipText(ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.removeButton.tooltip"));
		Button moveFieldUpButton = new Button(buttonsCompo, SWT.NONE);
		moveFieldUpButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.upButton.text"));
		moveFieldUpButton.setToolTipText(ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.upButton.tooltip"));
		Button moveFieldDownButton = new Button(buttonsCompo, SWT.NONE);
		moveFieldDownButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.downButton.text"));
		moveFieldDownButton.setToolTipText(ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.downButton.tooltip"));
		
		selectedFieldsList = new List(midCompo, SWT.BORDER | SWT.SINGLE);
		selectedFieldsList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Selecting in one list clears the other, so only one list holds a selection at a time and
		// the add and remove buttons act on one list only.
		availableFieldsList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				if (availableFieldsList.getSelectionIndex() > -1) {
					selectedFieldsList.deselectAll();
				}
			}
		});
		selectedFieldsList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				if (selectedFieldsList.getSelectionIndex() > -1) {
					availableFieldsList.deselectAll();
				}
			}
		});
		
		// Moves the selected available field to the end of the selected list; with nothing
		// selected it shows a message and changes nothing.
		addFieldButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				if (availableFieldsList.getSelectionIndex() < 0) {
					DialogUtil.openInformation(ResourceBundleUtil.getResourceString(resourceBundle, 
							"ExportDialog.addButton.error"));
					return;
				}
				String item = availableFieldsList.getItem(availableFieldsList.getSelectionIndex());
				selectedFieldsList.add(item);
				availableFieldsList.remove(availableFieldsList.getSelectionIndex());
			}
		});

		// The removed field goes to the end of the available list, so the original field order
		// there returns only when clearControls or initControls rebuilds it.
		removeFieldButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				if (selectedFieldsList.getSelectionIndex() < 0) {
					DialogUtil.openInformation(ResourceBundleUtil.getResourceString(resourceBundle, 
							"ExportDialog.removeButton.error"));
					return;
				}
				String item = selectedFieldsList.getItem(selectedFieldsList.getSelectionIndex());
				availableFieldsList.add(item);
				selectedFieldsList.remove(selectedFieldsList.getSelectionIndex());
			}
		});

		// The first item cannot go higher, so index 0 returns silently; -1 (no selection) gets a
		// message. Otherwise, for example, index 2 is removed, reinserted at 1 and selected at 1,
		// so repeated clicks keep moving the same field.
		moveFieldUpButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				if (selectedFieldsList.getSelectionIndex() == 0) {
					return;
				}
				if (selectedFieldsList.getSelectionIndex() < 0) {
					DialogUtil.openInformation(ResourceBundleUtil.getResourceString(resourceBundle, 
							"ExportDialog.upButton.error"));
					return;
				}
				int index = selectedFieldsList.getSelectionIndex();
				String item = selectedFieldsList.getItem(index);
				selectedFieldsList.remove(index);
				selectedFieldsList.add(item, index - 1);
				selectedFieldsList.setSelection(index - 1);
			}
		});

		// The last item cannot go lower. When the list is empty, the selection -1 equals itemCount
		// - 1, so this first check returns before the no-selection message is shown.
		moveFieldDownButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				if (selectedFieldsList.getSelectionIndex() == selectedFieldsList.getItemCount() - 1) {
					return;
				}
				if (selectedFieldsList.getSelectionIndex() < 0) {
					DialogUtil.openInformation(ResourceBundleUtil.getResourceString(resourceBundle, 
							"ExportDialog.downButton.error"));
					return;
				}
				int index = selectedFieldsList.getSelectionIndex();
				String item = selectedFieldsList.getItem(index);
				selectedFieldsList.remove(index);
				selectedFieldsList.add(item, index + 1);
				selectedFieldsList.setSelection(index + 1);
			}
		});
		
		Composite formatCompo = new Composite(midCompo, SWT.NONE);
		RowLayout formatLayout = new RowLayout();
		formatLayout.spacing = 20;
		formatCompo.setLayout(formatLayout);
		formatCompo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 3, 1));

		Composite separatorCompo = new Composite(formatCompo, SWT.NONE);
		separatorCompo.setLayout(new RowLayout());
		Label fieldSeparatorLabel = new Label(separatorCompo, SWT.NONE);
		fieldSeparatorLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.field.separator.label"));
		fieldSeparatorText = new Text(separatorCompo, SWT.BORDER);
		// Starts from the exporter's default separator; the RowData asks for a width of 15 pixels
		// and leaves the height at its default (-1).
		fieldSeparatorText.setText(DefaultExporter.DEFAULT_SEPARATOR);
		fieldSeparatorText.setLayoutData(new RowData(15, -1));

		Composite dateFormatCompo = new Composite(formatCompo, SWT.NONE);
		dateFormatCompo.setLayout(new RowLayout());
		Label dateFormatLabel = new Label(dateFormatCompo, SWT.NONE);
		dateFormatLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.date.format.label"));
		// Read-only, so its selection index always points into dateFormats; no selection saves a
		// null date pattern.
		dateFormatCombo = new Combo(dateFormatCompo, SWT.BORDER | SWT.READ_ONLY);
		dateFormats = DefaultExporter.getAllDateFormats();
		// Sample date used to show each available format in the combo.
		GregorianCalendar cal = new GregorianCalendar(2005,11,23);
		for (int i = 0; i < dateFormats.length; i++) {
			// Each entry shows the fixed sample date rendered with that pattern, so the user sees
			// the result rather than the pattern text.
			dateFormatCombo.add(new SimpleDateFormat(dateFormats[i]).format(cal.getTime()));
		}
		
		Composite defaultCompo = new Composite(formatCompo, SWT.NONE);
		defaultCompo.setLayout(new RowLayout());
		defaultButton = new Button(defaultCompo, SWT.CHECK);
		defaultButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "defaultButton.text"));
		
		Composite midButtonsCompo = new Composite(midCompo, SWT.NONE);
		FillLayout midButtonsLayout = new FillLayout();
		midButtonsLayout.spacing = 10;
		midButtonsCompo.setLayout(midButtonsLayout);
		midButtonsCompo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 4, 1));
		
		Button saveButton = new Button(midButtonsCompo, SWT.NONE);
		saveButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "saveButton.text"));
		// Needs either a selected stored format or a typed name. A typed name creates a new format
		// whose id is the current time in milliseconds and whose file name comes from the store. A
		// selected format keeps its stored id, file name and name, and is overwritten with the
		// current control values.
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				if (formatsCombo.getSelectionIndex() < 0 && (formatsCombo.getText() == null || formatsCombo.getText().length() <= 0)) {
					DialogUtil.openError("GVCommonUIExt", ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.error.invalidExportFormatName"),
							ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.reason.emptyName"));
					formatsCombo.setFocus();
					return;
				}
				String name = null;
				long id = 0l;
				boolean defaut = false;
				String filename = null;
				try {
					if (formatsCombo.getSelectionIndex() < 0) {
						id = new Date().getTime();
						filename = store.createFilename(id);
						name = formatsCombo.getText();
					} else {
						// Read from props at the combo index, which relies on props[i] matching
						// combo item i.
						id = Long.parseLong(props[formatsCombo.getSelectionIndex()].getProperty(DefaultExporter.ID_PROP_NAME));
						filename = props[formatsCombo.getSelectionIndex()].getProperty(DefaultExporter.FILENAME_PROP_NAME);
						name = props[formatsCombo.getSelectionIndex()].getProperty(DefaultExporter.NAME_PROP_NAME);
					}
					if (defaultButton.getSelection()) { 
						defaut = true;
					}

					ExportFormat format = new ExportFormat();
					format.setDateformat((dateFormatCombo.getSelectionIndex() > -1 ? dateFormats[dateFormatCombo.getSelectionIndex()] : null));
					format.setId(id);
					format.setFilename(filename);
					format.setName(name);
					format.setDefault(defaut);
					format.setSelectedFields(selectedFieldsList.getItems());
					format.setSeparator(fieldSeparatorText.getText());

					Properties prop = DefaultExporter.convert(format);
					// The saved format becomes the one the export button will use, even though
					// clearControls below deselects the combo.
					currentProp = prop;		
					store.store(prop);
					
					// Keeps props aligned with the combo. The first format creates a one-element
					// array; a new format is appended to both. For example, with two stored
					// formats a new one goes into a three-element array at index 2, matching the
					// combo item just added at position 2. An existing format replaces its own
					// slot.
					if (props == null) {
						formatsCombo.add(prop.getProperty(DefaultExporter.NAME_PROP_NAME));
						props = new Properties[1];
						props[0] = prop;
					} else {
						if (formatsCombo.getSelectionIndex() < 0) {
							formatsCombo.add(prop.getProperty(DefaultExporter.NAME_PROP_NAME));
							Properties [] newProps = new Properties[props.length + 1];
							System.arraycopy(props, 0, newProps, 0, props.length);
							newProps[props.length] = prop;
							props = null;
							props = newProps;
						} else {
							props[formatsCombo.getSelectionIndex()] = prop;
						}
					}	
					
					// Only one format can be the default: reset the flag on the others.
					if (defaut && props != null) {	
						for (int i = 0; i < props.length; i++) {
							if (!props[i].getProperty(DefaultExporter.ID_PROP_NAME).equals(prop.getProperty(DefaultExporter.ID_PROP_NAME)) && 
									props[i].getProperty(DefaultExporter.DEFAULT_PROP_NAME).equals(Boolean.TRUE.toString())) {
								props[i].setProperty(DefaultExporter.DEFAULT_PROP_NAME, Boolean.FALSE.toString());
								store.store(props[i]);
							}
						}
					}
					
					String [] args = { name };
					DialogUtil.openInformation(ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.info.exportFormatSaved", args ));
					// Resets the controls for a fresh format: the combo loses its selection, so
					// the next save creates a new entry unless the user picks one again.
					clearControls();
				} catch (Throwable t) {
					String [] args = { name };
					SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(), ResourceBundleUtil.getResourceString(resourceBundle, 
							"ExportDialog.error.savingExportFormat", args), t.getMessage(), t);
				}
				
			}
		});
		
		deleteButton = new Button(midButtonsCompo, SWT.NONE);
		deleteButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "deleteButton.text"));
		
		Label separator2 = new Label(compo, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Bottom group with the file name.
		//
		Composite bottomCompo = new Composite(compo, SWT.NONE);
		bottomCompo.setLayoutData(new GridData(GridData.FILL_BOTH));
		bottomCompo.setLayout(new GridLayout(1, true));
		
		Composite exportCompo = new Composite(bottomCompo, SWT.NONE);
		exportCompo.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, true, 1, 1));
		GridLayout exportLayout = new GridLayout(4, true);
		exportCompo.setLayout(exportLayout);
		Label exportFileLabel = new Label(exportCompo, SWT.NONE);
		exportFileLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.exportFile.label"));
		exportFileLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		exportFileText = new Text(exportCompo, SWT.BORDER);
		exportFileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Button exportAsButton = new Button(exportCompo, SWT.NONE);
		exportAsButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "exportAsButton.text"));
		exportAsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				// A SAVE dialog lets the user name a file that does not exist yet; open returns
				// null on cancel, which leaves the text unchanged.
				FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
				String selected = dialog.open();
				if (selected != null && selected.length() > 0) {
					exportFileText.setText(selected);
				}
			}
		});
		
		Composite bottomButtonsCompo = new Composite(bottomCompo, SWT.NONE);
		FillLayout bottomButtonsLayout = new FillLayout();
		bottomButtonsLayout.spacing = 15;
		bottomButtonsCompo.setLayout(bottomButtonsLayout);
		bottomButtonsCompo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		
		Button exportButton = new Button(bottomButtonsCompo, SWT.NONE);
		exportButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "exportButton.text"));
		// Checks the path and, for an existing file, asks before overwriting. The FileWriter is
		// only created after a format is known to be available, so declining or having no format
		// leaves the file untouched.
		exportButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				if (exportFileText.getText() == null || exportFileText.getText().length() <= 0) {
					DialogUtil.openError("GVCommonUIExt", ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.error.exportQuote"), 
							ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.reason.noFileSpecified"));
					return;
				}
				File file = null;
				file = new File(exportFileText.getText());
				if (file.exists()) {
					String [] args = { exportFileText.getText() };
					boolean confirm = DialogUtil.openConfirm(ResourceBundleUtil.getResourceString(resourceBundle, "confirmation.overwrite", args));
					if (!confirm) {
						return;
					}
				}
				
				FileWriter writer = null;
				try {
					if (currentProp != null) {
						writer = new FileWriter(file);
						IRunnableWithProgress op = null;
						
						if (quotes != null) {
							// When both sources were non-null the paginator job would replace this
							// one, but each constructor sets only one of them.
							op = new ExportQuoteJob(quotes, currentProp, writer);
						} 
						
						if (paginator != null) {
							op = new ExportQuoteJob(paginator, currentProp, writer);
						}
						
						// Runs the job forked and cancelable under a modal progress dialog, which
						// blocks here until the job finishes.
						new ProgressMonitorDialog(Display.getCurrent().getActiveShell()).run(true, true, op);

						if (currentProp != null) {
							// Records where this format was last exported and saves it, so
							// selecting the format later fills the file field through
							// initControls.
							currentProp.setProperty(DefaultExporter.EXPORT_FILENAME_PROP_NAME, exportFileText.getText());
							store.store(currentProp);
						}
					} else {
						DialogUtil.openError("GVCommonUIExt", ResourceBundleUtil.getResourceString(resourceBundle, 
								"ExportDialog.error.exportQuote"), ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.reason.noFormatSelected"));
						formatsCombo.setFocus();
						return;
					}
				} catch (Throwable t) {
					SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(), 
							ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.error.exportQuote"), t.getMessage(), t);
				} finally {
					// Flushes and closes the writer whether the export finished or failed; errors
					// during close are ignored.
					if (writer != null) {
						try {
							writer.flush();
							writer.close();
						} catch (Throwable t) {}
					}
				}
				// The dialog closes after any export attempt that got this far, including one
				// whose error was already reported.
				close();
			}
		});

		Button cancelButton = new Button(bottomButtonsCompo, SWT.NONE);
		cancelButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "cancelButton.text"));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				close();
			}
		});

		try {
			// Loads the stored formats into props and the combo in the same order. Each format
			// marked as default is selected and loaded into the controls; if several are marked,
			// the last one wins because each select replaces the previous one.
			props = store.load();
			if (props != null) {
				for (int i = 0; i < props.length; i++) {
					formatsCombo.add(props[i].getProperty(DefaultExporter.NAME_PROP_NAME));
					if (props[i].getProperty(DefaultExporter.DEFAULT_PROP_NAME) != null && props[i].getProperty(DefaultExporter.DEFAULT_PROP_NAME).equals(Boolean.TRUE.toString())) {
						formatsCombo.select(i);
						initControls();
					}
				}
			}
		} catch (Throwable t) {
			SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(), ResourceBundleUtil.getResourceString(resourceBundle, 
					"ExportDialog.error.loadingExportFormat"), t.getMessage(), t);
		}
		
		// Attached after the initial load, so choosing a format in the combo reloads all controls
		// and currentProp from props at the new index.
		formatsCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				initControls();
			}
		});
		
		// Deletes the stored file of the selected format after confirmation. The finally block
		// then drops the same index from props and from the combo, so for example props of length
		// 3 with index 1 selected becomes a two-element array holding the old entries 0 and 2.
		deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				if (formatsCombo.getSelectionIndex() < 0) { 
					String [] args = { "" };
					DialogUtil.openError("GVCommonUIExt", ResourceBundleUtil.getResourceString(resourceBundle, 
							"ExportDialog.error.deletingExportFormat", args ), 
							ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.reason.noFormatSelected"));
					formatsCombo.setFocus();
					return;
				}
				if (!DialogUtil.openConfirm(ResourceBundleUtil.getResourceString(resourceBundle, "confirmation.deletion"))) {
					return;
				}
				
				Properties prop = null;
				try {
					prop = props[formatsCombo.getSelectionIndex()];
					if (prop != null && prop.getProperty(DefaultExporter.FILENAME_PROP_NAME) != null) {
						File file = new File(prop.getProperty(DefaultExporter.FILENAME_PROP_NAME));
						file.delete();
					}
				} catch (Throwable t) {
					String [] args = { prop.getProperty(DefaultExporter.NAME_PROP_NAME) };
					SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(), 
							ResourceBundleUtil.getResourceString(resourceBundle, "ExportDialog.error.deletingExportFormat", args), t.getMessage(), t);
				} finally {
					Properties [] newProps = new Properties [props.length -1 ];
					int counter = 0;
					for (int i = 0; i < props.length; i++) {
						if (i != formatsCombo.getSelectionIndex()) {
							newProps[counter] = props[i];
							counter++;
						}
					}					
					props = null;
					props = newProps;
					formatsCombo.remove(formatsCombo.getSelectionIndex());
					clearControls();
					deleteButton.setEnabled(false);
				}
			}
		});
		
		return compo;
	}

	/**
	 * Restores the field lists, separator, date pattern and default flag to their starting values
	 * and deselects the format. The export file text and currentProp are left as they are.
	 */
	protected void clearControls() {
		formatsCombo.select(-1);
		selectedFieldsList.removeAll();
		availableFieldsList.removeAll();
		availableFieldsList.setItems(DefaultExporter.getAllExportFields());
		fieldSeparatorText.setText(DefaultExporter.DEFAULT_SEPARATOR);
		dateFormatCombo.select(-1);
		defaultButton.setSelection(false);
	}
	
	/**
	 * Initialize controls based on the selected format.
	 */
	protected void initControls() {

		// Does nothing when no format is selected. If the stored Properties cannot be converted,
		// the error is reported and the controls keep their previous values.
		if (formatsCombo.getSelectionIndex() > -1) {
			ExportFormat format = null;
			try {
				currentProp = props[formatsCombo.getSelectionIndex()];
				format = DefaultExporter.convert(currentProp);
			} catch (Throwable t) {
				SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(), ResourceBundleUtil.getResourceString(resourceBundle,
						"ExportDialog.error.loadingExportFormat"), t.getMessage(), t);
				return;
			}
			String [] selectedFields = format.getSelectedFields();
			
			selectedFieldsList.removeAll();
			selectedFieldsList.setItems(selectedFields);
			
			// Rebuilds the full field list, then removes the first match for each selected field.
			// For example, all fields A, B, C with C and A selected leaves only B available.
			availableFieldsList.setItems(DefaultExporter.getAllExportFields());
			for (int i = 0; i < selectedFields.length; i++) {
				for (int j = 0; j < availableFieldsList.getItemCount(); j++) {
					if (availableFieldsList.getItem(j).equals(selectedFields[i])) {
						availableFieldsList.remove(j);
						break;
					}
				}
			}
			
			if (format.isDefault()) {
				defaultButton.setSelection(true);
			} else {
				defaultButton.setSelection(false);
			}
			
			if (format.getExportFilename() != null) {
				exportFileText.setText(format.getExportFilename());
			} else {
				exportFileText.setText("");
			}
			
			deleteButton.setEnabled(true);
			
			selectedFieldsList.setItems(format.getSelectedFields());
			fieldSeparatorText.setText(format.getSeparator());
			
			// Selects the combo entry whose pattern equals the stored one; if no pattern is stored
			// or none matches, the combo keeps its current selection.
			if (format.getDateformat() != null) {
				for (int i = 0; i < dateFormats.length; i++) {
					if (format.getDateformat().equals(dateFormats[i])) {
						dateFormatCombo.select(i);
						break;
					}
				}
			}
		}
	}
}
