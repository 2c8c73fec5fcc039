package com.dorvira.common.ui.binding.swt.adapter;

import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.ui.GVCommonUIConstant;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * This class is used as a kind of middle class between UI and Bindings. When using the bindings it is
 * necessary to recompose value model. It is used to avoid programmers to do it.
 * 
 */
public class SWTComponentFactory {

	/**
	 * constructor of {@link SWTComponentFactory}
	 */
	protected SWTComponentFactory() {
		// Not to be used
	}
	
	/**
	 * Creates a check box bound to {@link ValueModel} by calling
	 * {@link #createButton(Composite, ValueModel, String, int)}.
	 * 
	 * @param parent
	 *            the parent composite
	 * @param valueModel
	 *            the Boolean value model
	 * @param text
	 *            the check box's text
	 */
	public static Button createCheckBox(Composite parent, ValueModel valueModel, String text) {
		// The model value is expected to be a Boolean holding the checked state.
		return createButton(parent, valueModel, text, SWT.CHECK);
	}

	/**
	 * Returns a radio {@link Button} for the given {@link ValueModel}; enables
	 * the user to set a specified object. If the {@link ValueModel} changes its
	 * state away from <code>choice</code>, it will be unselected.
	 * 
	 * @param parent
	 *            the parent <code>Composite</code>
	 * @param valueModel
	 *            the radio's model
	 * @param choice
	 *            the model object associated with this radio
	 * @param text
	 *            the radio's text
	 * 
	 * @return a radio <code>Button</code> backed by a value model
	 */
	public static Button createRadio(Composite parent, final ValueModel valueModel, final Object choice, String text) {
		final Button radio = new Button(parent, SWT.RADIO);
		radio.setText(text);				

		// set the initial state
		radio.setSelection(choice.equals(valueModel.getValue()));

		// listen for model changes
		final PropertyChangeListener modelListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Any other value, null included, unselects this radio.
				radio.setSelection(choice.equals(evt.getNewValue()));				
			}
		};

	    // listen for radio state changes
		final SelectionAdapter selectionAdapter = new SelectionAdapter() {
	    	public void widgetSelected(SelectionEvent e) {
	    		if (radio.getSelection()) {
		    		// The model listener is detached while the choice is stored, so this radio is
		    		// not reselected by its own model update.
		    		valueModel.removeValueChangeListener(modelListener);
		    		valueModel.setValue(choice);
		    		valueModel.addValueChangeListener(modelListener);
	    		}
	    	}
	    };
		
	    radio.addSelectionListener(selectionAdapter);
		valueModel.addValueChangeListener(modelListener);

		// Detaching both listeners on dispose stops the model from calling setSelection on a
		// disposed widget, which SWT rejects with an exception.
		final DisposeListener disposeListener = new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				radio.removeSelectionListener(selectionAdapter);		    
			    valueModel.removeValueChangeListener(modelListener);				
			}
		};
		radio.addDisposeListener(disposeListener);

		// The dispose listener is stored under the same key the numeric and date fields use to
		// mark their widget as bound.
		radio.setData("DISPOSE_LISTENER_KEY", disposeListener);

		return radio;
		
	}

	// Helper Code ************************************************************
	/**
	 * Creates and answers a <code>Button</code> of the given type SWT.CHECK or
	 * SWT.RADIO bound to the given value model. The model value is expected
	 * to be a Boolean defining the button's state.
	 * 
	 * @param parent
	 *            the parent <code>Composite</code>
	 * @param valueModel
	 *            the button's model; a Boolean
	 * @param text
	 *            the button's text
	 * @param type
	 *            the button's widget style
	 * @return a <code>Button</code> of the given <code>type</code> backed by the
	 *         specified model
	 */
	private static Button createButton(Composite parent, ValueModel valueModel,
			String text, int type) {
		Button button = new Button(parent, type);
		SWTBindings.bind(button, valueModel);
		button.setText(text);
		return button;
	}

	/**
	 * Creates and answers a <code>Label</code> of the given style.
	 *
	 * @param parent
	 *            the parent <code>Composite</code>
	 * @param valueModel
	 *            holds the label text in its value property
	 * @param type
	 *            the label style
	 * @return a label bound to the given model and type
	 */
	public static Label createLabel(Composite parent, ValueModel valueModel, int type) {
		Label label = new Label(parent, type);
		SWTBindings.bind(label, valueModel);
		return label;
	}

	/**
	 * Creates and answers a <code>Label</code> of the given style.
	 *
	 * @param parent
	 *            the parent <code>Composite</code>
	 * @param valueModel
	 *            holds the label text in its value property
	 * @param type
	 *            the label style
	 * @param labelIfNull
	 *            the label that must be used when the value is null
	 * @return a label bound to the given model and type
	 */
	public static Label createLabel(Composite parent, ValueModel valueModel, int type, String labelIfNull) {
		Label label = new Label(parent, type);
		SWTBindings.bind(label, valueModel, labelIfNull);
		return label;
	}

	/**
	 * Creates and answers a <code>Label</code> with the default style.
	 *
	 * @param parent
	 *            the parent <code>Composite</code>
	 * @param valueModel
	 *            holds the label text in its value property
	 * @return a label bound to the given model
	 */
	public static Label createLabel(Composite parent, ValueModel valueModel) {
		return createLabel(parent, valueModel, 256);
	}

	/**
	 * Creates and answers a <code>Label</code> with the default style.
	 *
	 * @param parent
	 *            the parent <code>Composite</code>
	 * @param valueModel
	 *            holds the label text in its value property
	 * @param labelIfNull
	 *            the label that must be used when the value is null
	 * @return a label bound to the given model
	 */
	public static Label createLabel(Composite parent, ValueModel valueModel, String labelIfNull) {
		return createLabel(parent, valueModel, 256, labelIfNull);
	}

	/**
	 * Creates and answers a <code>Label</code> of the given style.
	 *
	 * @param parent
	 *            the parent <code>Composite</code>
	 * @param valueModel
	 *            the value model
	 * @param format
	 *            controls the way the value model value is formatted for the label
	 * @param type
	 *            the label style
	 * @return a label bound to the given model and type
	 * @see MessageFormat
	 */
	public static Label createLabel(Composite parent, ValueModel valueModel, Format format, int type) {
		// The label is bound to a converter wrapping the model, so it shows the formatted text,
		// not the raw value.
		return createLabel(parent, createStringConverter(valueModel, format), type);
	}

	/**
	 * Creates and answers a <code>Label</code> of the given style.
	 *
	 * @param parent
	 *            the parent <code>Composite</code>
	 * @param valueModel
	 *            the value model
	 * @param format
	 *            controls the way the value model value is formatted for the label
	 * @param type
	 *            the label style
	 * @param labelIfNull
	 *            the label that must be used when the value is null
	 * @return a label bound to the given model and type
	 * @see MessageFormat
	 */
	public static Label createLabel(Composite parent, ValueModel valueModel, Format format, int type, String labelIfNull) {
		return createLabel(parent, createStringConverter(valueModel, format), type, labelIfNull);
	}

	/**
	 * Returns a single-line text field.
	 *
	 * @param parent
	 *            the parent component
	 * @param valueModel
	 *            the text's underlying value model
	 * 
	 * @return a text field bound to the model with just one line
	 */
	public static Text createTextField(Composite parent, ValueModel valueModel) {
		return createTextField(parent, valueModel, SWT.SINGLE | SWT.BORDER);
	}

	/**
	 * Returns a text field of the given style.
	 *
	 * @param parent
	 *            the parent component
	 * @param valueModel
	 *            the text's underlying value model
	 * @param type
	 *            the textfield type; one of SWT.SINGLE, SWT.MULTI, or SWT.WRAP
	 * 
	 * @return a text field bound to the model
	 */
	public static Text createTextField(Composite parent, ValueModel valueModel, int type) {
		return createText(parent, valueModel, type, true);
	}

	/**
	 * Returns a single-line text field.
	 *
	 * @param parent
	 *            the parent component
	 * @param valueModel
	 *            the text's underlying value model
	 * @param commitOnFocusLost
	 *            tells if the model must be update only when focus changes
	 * 
	 * @return a text field bound to the model with just one line
	 */
	public static Text createTextField(Composite parent, ValueModel valueModel, final boolean commitOnFocusLost) {
		return createText(parent, valueModel, 0, commitOnFocusLost);
	}

	/**
	 * Returns a multi-line text area with word wrap.
	 *
	 * @param parent
	 *            the parent component
	 * @param valueModel
	 *            the text's underlying value model
	 * @return a multi-line SWT text field bound to the model with a vertical
	 *         scrollbar and word wrap
	 */
	public static Text createTextArea(Composite parent, ValueModel valueModel) {
		return createTextArea(parent, valueModel, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
	}

	/**
	 * Returns a multi-line text area with an additional style.
	 *
	 * @param parent
	 *            the parent component
	 * @param valueModel
	 *            the text's underlying value model
	 * @param additionalStyle
	 *            an additional style like SWT.WRAP
	 * @return a multi-line SWT text field bound to the model
	 */
	public static Text createTextArea(Composite parent, ValueModel valueModel, int additionalStyle) {
		return createText(parent, valueModel, SWT.MULTI | additionalStyle, true);
	}

	/**
	 * Returns a multi-line text area with word wrap.
	 *
	 * @param parent
	 *            the parent component
	 * @param valueModel
	 *            the text's underlying value model
	 * @param commitOnFocusLost
	 *            tells if the model must be update only when focus changes
	 * @return a multi-line SWT text field bound to the model with a vertical
	 *         scrollbar and word wrap
	 */
	public static Text createTextArea(Composite parent, ValueModel valueModel, final boolean commitOnFocusLost) {
		return createText(parent, valueModel, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP, commitOnFocusLost);
	}
	
	/**
	 * creates a {@link Text} widget given style parameters
	 * @param parent {@link Composite}: the parent component
	 * @param valueModel {@link ValueModel}:valueModel
	 * @param type int: style type
	 * @param commitOnFocusLost :tells if the model must be update only when focus changes
	 * @return {@link Text}
	 */
	public static Text createText(Composite parent, ValueModel valueModel, int type, boolean commitOnFocusLost) {
		Text textField = new Text(parent, type);
		SWTBindings.bind(textField, valueModel, commitOnFocusLost);
		return textField;
	}

	/**
	 * creates a {@link StyledText} widget given style parameters 
	 * @param parent {@link Composite}: the parent component
	 * @param valueModel {@link ValueModel}:valueModel
	 * @param type int: style type
	 * @param commitOnFocusLost boolean:tells if the model must be update only when focus changes
	 * @return {@link StyledText}
	 */
	public static StyledText createStyleText(Composite parent, ValueModel valueModel, int type, boolean commitOnFocusLost) {
		StyledText textField = new ExtendedStyledText(parent, type);
		SWTBindings.bind(textField, valueModel, commitOnFocusLost);
		return textField;
	}

	
	/**
	 * creates a {@link Text} widget for password input. it commit immediately
	 * @param parent {@link Composite}: the parent component
	 * @param valueModel {@link ValueModel}:valueModel
	 * @return {@link Text}
	 */
	public static Text createPasswordField(Composite parent, AbstractValueModel valueModel) {
		// This goes through createText with commitOnFocusLost set to true.
		Text passText = createTextField(parent, valueModel, SWT.SINGLE | SWT.BORDER);
		passText.setEchoChar('*');
		return passText;
	}
	
	/**
	 * creates a {@link Text} widget for date input given style parameters. it commit when focus changes
	 * @param parent {@link Composite}: the parent component
	 * @param valueModel {@link ValueModel}:valueModel
	 * @return {@link Text}
	 */
	public static Text createDateField(Composite parent, ValueModel valueModel) {
		return createDateField(parent, valueModel, GVCommonUIConstant.DEFAULT_DATE_FORMATTER, DateHelper.FRENCH);		
	}
	
	/**
	 * @param parent parent of the text field
	 * @param valueModel value model of the text field
	 * @param dateFormat format of the date
	 * @return the text field
	 */
	public static Text createDateField(Composite parent, ValueModel valueModel, DateFormat dateFormat) {
		return createDateField(parent, valueModel, dateFormat, null);		
	}
	
	/**
	 * creates a {@link Text} widget for date input given style parameters. it commit when focus changes
	 * @param parent {@link Composite}: the parent component
	 * @param valueModel {@link ValueModel}:valueModel
	 * @param dateFormat format of the date
	 * @param helper DateHelper: util to parse date
	 * @return {@link Text}
	 */
	public static Text createDateField(Composite parent, final ValueModel valueModel, final DateFormat dateFormat, final DateHelper helper) {
		// The null check runs after the Text is created. On a null model, the widget is already a
		// child of parent when the exception is thrown.
		final Text dateText = new Text(parent, SWT.SINGLE | SWT.BORDER);
		if (valueModel == null) {
			throw new NullPointerException("The value model must not be null.");
		}
		if (!SWTBindings.isBinded(dateText)) {

			// Format converted value to string
			if (valueModel.getValue() != null) {
				try {
					// DateFormat.format throws for values that are neither Date nor Number. The
					// error is logged and the field starts empty.
					dateText.setText(dateFormat.format(valueModel.getValue()));
				} catch (Exception e) {
					final Class<SWTComponentFactory> c = SWTComponentFactory.class;
					PluginLogManager.getLogger(c).error(e.getMessage(), e);
				}
			}
			// User edits are written to textModel, not directly to valueModel.
			final ValueModel textModel = SWTBindings.createCommitOnFocusLostModel(valueModel, dateText);

			// A one-element array lets modelListener, which is built first, reach the modify
			// listener assigned below, since an anonymous class can only capture final locals.
			@SuppressWarnings("unchecked")
			final ModifyListener[] componentListener = new ModifyListener[1];
			// Register model listener
			final PropertyChangeListener modelListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					String value = null;
					if (evt.getNewValue() instanceof Date) {
						final Date d = (Date) evt.getNewValue();
						value = dateFormat.format(d);
					}
					// The modify listener is detached while the text is rewritten from the model,
					// so this programmatic setText is not parsed and written back into the model.
					dateText.removeModifyListener(componentListener[0]);

					// Format converted value to string
					dateText.setText(value == null ? "" : value);
					dateText.addModifyListener(componentListener[0]);
				}
			};
			valueModel.addValueChangeListener(modelListener);

			// Register component listener
			componentListener[0] = new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					Date o = null;
					final String textDate = dateText.getText();
					// With a helper, the helper alone decides the date. Otherwise a parse failure
					// or a non-Date result is caught and sets null, so partial input such as
					// "12/0" sets the model to null while typing.
					if (helper != null) {
						o = helper.getDateFromString(textDate);
					} else {
						try {
							o = (Date) dateFormat.parseObject(textDate);			
						} catch (Exception e2) {
							o = null;
						}						
					}
					// Do not notify the delegate model listener
					valueModel.removeValueChangeListener(modelListener);
					textModel.setValue(o);
					valueModel.addValueChangeListener(modelListener);
				}
			};
			dateText.addModifyListener(componentListener[0]);

			// Register control to accept only digits and '/'
			final Listener verifyListener = new Listener() {
				// Only digits and '/' may be inserted. A paste containing any other character is
				// refused as a whole; for example, "12-05" is rejected. Deletions carry empty text
				// and always pass.
				public void handleEvent(Event e) {
					final String text = e.text;
					final char[] chars = new char[text.length()];
					text.getChars(0, chars.length, chars, 0);
					for (int i = 0; i < chars.length; i++) {
						if (!('0' <= chars[i] && chars[i] <= '9') && chars[i] != '/') {
							e.doit = false;
							return;
						}
					}
				}
			};
			dateText.addListener(SWT.Verify, verifyListener);

			// Register listener for disposing
			final DisposeListener disposeListener = new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					// Each dispose listener removes itself and every listener it added, so the
					// model holds no reference to the disposed text.
					dateText.removeDisposeListener(this);
					dateText.removeListener(SWT.Verify, verifyListener);
					dateText.removeModifyListener(componentListener[0]);
					valueModel.removeValueChangeListener(modelListener);
				}
			};
			dateText.addDisposeListener(disposeListener);

			// Mark the text field as bind to prevent further unexpected usage
			dateText.setData("DISPOSE_LISTENER_KEY", disposeListener);
		} else {
			throw new IllegalArgumentException("Text already binded !-" + dateText);
		}

		return dateText;
	}

	/**
	 * creates a {@link Text} widget for integer input given style parameters. it commit when focus changes
	 * @param parent {@link Composite}: the parent component
	 * @param valueModel {@link ValueModel}:valueModel
	 * @return {@link Text}
	 */
	public static Text createIntegerField(Composite parent, ValueModel valueModel) {
		return createIntegerField(parent, valueModel, false);
	}
	
	/**
	 * creates a {@link Text} widget for integer input given style parameters. it commit when focus changes
	 * @param parent {@link Composite}: the parent component
	 * @param valueModel {@link ValueModel}:valueModel
	 * @return {@link Text}
	 */
	public static Text createIntegerField(Composite parent, final ValueModel valueModel, final boolean nullable) {
		// The Text is already a child of parent when a null model makes this method throw.
		final Text intText = new Text(parent, SWT.SINGLE | SWT.BORDER);

		if (valueModel == null) {
			throw new NullPointerException("The value model must not be null.");
		}

		final ValueModel textModel = SWTBindings.createCommitOnFocusLostModel(valueModel, intText);

		@SuppressWarnings("unchecked")
		final ModifyListener[] componentListener = new ModifyListener[1];

		// Register model listener
		final PropertyChangeListener modelListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// The model must hold an Integer or null; any other type makes this cast throw
				// inside the listener.
				Integer integer = (Integer) evt.getNewValue();
				intText.removeModifyListener(componentListener[0]);

				// Format converted value to string
				intText.setText(integer != null ? integer.toString() : "");
				intText.addModifyListener(componentListener[0]);
			}
		};
		valueModel.addValueChangeListener(modelListener);

		// Register component listener
		componentListener[0] = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// The default is used when the text is empty or cannot be parsed: 0 if nullable is
				// false, null otherwise. A value outside the int range, such as "99999999999", is
				// logged and leaves this default.
				Integer o = nullable ? null	: new Integer(0);
				final String text = intText.getText();
				if (!text.equals("")) {
					try {
						o = Integer.valueOf(text);
					} catch (final Exception t) {
						final Class c = SWTComponentFactory.class;
						PluginLogManager.getLogger(c).error(t.getMessage(), t);
					}
				}
				// Do not notify the delegate model listener
				valueModel.removeValueChangeListener(modelListener);
				textModel.setValue(o);
				valueModel.addValueChangeListener(modelListener);
			}
		};

		intText.addModifyListener(componentListener[0]);

		// Register control to avoid non-numeric entries
		final Listener verifyListener = new Listener() {
			// Only digits are allowed, so a minus sign cannot be typed and negative values can
			// only come from the model.
			public void handleEvent(Event e) {
				final String text = e.text;
				final char[] chars = new char[text.length()];
				text.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if (!('0' <= chars[i] && chars[i] <= '9')) {
						e.doit = false;
						return;
					}
				}
			}
		};
		intText.addListener(SWT.Verify, verifyListener);

		// format converted value to String
		intText.setText(valueModel.getValue() != null ? valueModel.getValue().toString(): "");

		// Register listener for disposing
		final DisposeListener disposeListener = new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				intText.removeDisposeListener(this);
				intText.removeListener(SWT.Verify, verifyListener);
				intText.removeModifyListener(componentListener[0]);
				valueModel.removeValueChangeListener(modelListener);
			}
		};
		intText.addDisposeListener(disposeListener);

		// Mark the text field as bind to prevent further unexpected usage
		intText.setData("DISPOSE_LISTENER_KEY", disposeListener);

		return intText;
	}

	/**
	 * In case control use a long value model
	 * @param parent Composite parent of the text field
	 * @param valueModel ValueModel<Long>
	 * @return Text field
	 */
	public static Text createLongField(Composite parent, ValueModel valueModel) {
		return createLongField(parent, valueModel, false);
	}
	
	/**
	 * In case control use a long value model
	 * @param parent Composite parent of the text field
	 * @param valueModel ValueModel<Long>
	 * @return Text field
	 */
	public static Text createLongField(Composite parent, final ValueModel valueModel, final boolean nullable) {
		final Text longText = new Text(parent, SWT.SINGLE | SWT.BORDER);
		if (valueModel == null) {
			throw new NullPointerException("The value model must not be null.");
		}

		final ValueModel textModel = SWTBindings.createCommitOnFocusLostModel(valueModel, longText);

		@SuppressWarnings("unchecked")
		final ModifyListener[] componentListener = new ModifyListener[1];

		// Register model listener
		final PropertyChangeListener modelListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// The model must hold a Long or null, or this cast throws.
				Long longInt = (Long) evt.getNewValue();
				longText.removeModifyListener(componentListener[0]);

				// Format converted value to string
				longText.setText(longInt != null ? longInt.toString() : "");
				longText.addModifyListener(componentListener[0]);
			}
		};
		valueModel.addValueChangeListener(modelListener);
		// Format converted value to String
		longText.setText(valueModel.getValue() != null ? valueModel.getValue().toString(): "");

		// Register component listener
		componentListener[0] = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// As for integers, empty or unparsable text, such as more than 19 digits, gives 0
				// when nullable is false and null otherwise.
				Long o = nullable ? null	: new Long(0);
				final String text = longText.getText();
				if (!text.equals("")) {
					try {
						o = Long.valueOf(text);
					} catch (final Exception t) {
						final Class c = SWTComponentFactory.class;
						PluginLogManager.getLogger(c).error(t.getMessage(), t);
					}
				}
				// Do not notify the delegate model listener
				valueModel.removeValueChangeListener(modelListener);
				textModel.setValue(o);
				valueModel.addValueChangeListener(modelListener);
			}
		};
		longText.addModifyListener(componentListener[0]);

		// Register control to avoid non-numeric entries
		final Listener verifyListener = new Listener() {
			public void handleEvent(Event e) {
				final String text = e.text;
				final char[] chars = new char[text.length()];
				text.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if (!('0' <= chars[i] && chars[i] <= '9')) {
						e.doit = false;
						return;
					}
				}
			}
		};
		longText.addListener(SWT.Verify, verifyListener);

		// Register listener for disposing
		final DisposeListener disposeListener = new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				longText.removeDisposeListener(this);
				longText.removeListener(SWT.Verify, verifyListener);
				longText.removeModifyListener(componentListener[0]);
				valueModel.removeValueChangeListener(modelListener);
			}
		};
		longText.addDisposeListener(disposeListener);
		// Mark the text field as bind to prevent further unexpected usage
		longText.setData("DISPOSE_LISTENER_KEY", disposeListener);

		return longText;

	}

	/**
	 * In case control use a double value model
	 * @param parent Composite parent of the text field
	 * @param valueModel ValueModel<Double>
	 * @return Text field
	 */
	public static Text createDoubleField(Composite parent, ValueModel valueModel) {
		return createDoubleField(parent, valueModel, (DecimalFormat) DecimalFormat.getInstance());
	}

	/**
	 * In case control use a double value model
	 * @param parent		Composite 			parent of the text field
	 * @param valueModel	ValueModel<Double>	value model of the text field
	 * @param decimalFormat							number format to applay
	 * @return Text field
	 */
	public static Text createDoubleField(Composite parent, ValueModel valueModel, final DecimalFormat decimalFormat) {
		return createDoubleField(parent, valueModel, decimalFormat, SWT.SINGLE | SWT.BORDER);
	}

	/**
	 * In case control use a double value model
	 * @param parent		Composite 			parent of the text field
	 * @param valueModel	ValueModel<Double>	value model of the text field
	 * @param decimalFormat							number format to applay
	 * @param style
	 * @return Text field
	 */
	public static Text createDoubleField(Composite parent, ValueModel valueModel, final DecimalFormat decimalFormat, int style) {
		return createDoubleField(parent, valueModel, decimalFormat, style, false);
	}

	/**
	 * In case control use a double value model
	 * @param parent		Composite 			parent of the text field
	 * @param valueModel	ValueModel<Double>	value model of the text field
	 * @param decimalFormat							number format to applay
	 * @return Text field
	 */
	public static Text createDoubleField(Composite parent, final ValueModel	valueModel, final DecimalFormat decimalFormat, int style, final boolean nullable) {
		// The separator is read once here and used by both the parser and the verify listener.
		final char decimalSeparator	= decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();
		// SWT.SINGLE and SWT.BORDER are always added to the caller's style.
		final Text doubleText 		= new Text(parent, style | SWT.SINGLE | SWT.BORDER);
		if (valueModel == null) {
			throw new NullPointerException("The value model must not be null.");
		}

		final ValueModel textModel = SWTBindings.createCommitOnFocusLostModel(valueModel, doubleText);

		@SuppressWarnings("unchecked")
		final ModifyListener[] componentListener = new ModifyListener[1];

		// Register model listener
		final PropertyChangeListener modelListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// The model must hold a Double or null, or this cast throws.
				final Double value = (Double) evt.getNewValue();
				doubleText.removeModifyListener(componentListener[0]);

				// Format converted value to string
				doubleText.setText(value != null ? decimalFormat.format(value) : "");
				doubleText.addModifyListener(componentListener[0]);
			}
		};

		// Format converted value to String
		doubleText.setText(valueModel.getValue() != null ? decimalFormat.format(valueModel.getValue()) : "");

		valueModel.addValueChangeListener(modelListener);

		// Register component listener
		componentListener[0] = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Empty text, or text that fails to parse such as a lone minus sign, leaves 0.0
				// when nullable is false and null otherwise.
				Double o = nullable ? null	: new Double(0);
				final String text = doubleText.getText();
				if (!text.equals("")) {
					try {
						// Every '.' is turned into the format's decimal separator before parsing,
						// so "3.5" reads as 3.5 even where the separator is ','. Where '.' is the
						// grouping separator, "1.234" becomes "1,234" and parses as 1.234, not
						// 1234.
						o = new Double(decimalFormat.parse(text.replace('.', decimalSeparator)).doubleValue());
					} catch (final Exception err) {
						err.printStackTrace();
					}
				}
				// Do not notify the delegate model listener
				valueModel.removeValueChangeListener(modelListener);
				textModel.setValue(o);
				valueModel.addValueChangeListener(modelListener);
			}
		};
		doubleText.addModifyListener(componentListener[0]);

		// Register control to avoid non-numeric entries
		final Listener verifyListener = new Listener() {
			public void handleEvent(Event e) {
				final String text = e.text;
				final char[] chars = new char[text.length()];
				text.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					// Allowed characters are digits, '.', and the format's decimal separator,
					// grouping separator and minus sign. The minus sign is accepted at any
					// position.
					if (!(('0' <= chars[i] 
					  && chars[i] <= '9')) && (chars[i] != '.') 
					  && (chars[i] != decimalSeparator)
					  && (chars[i] != decimalFormat.getDecimalFormatSymbols().getGroupingSeparator())
					  && (chars[i] != decimalFormat.getDecimalFormatSymbols().getMinusSign())) {
						e.doit = false;
						return;
					}
				}
			}
		};
		doubleText.addListener(SWT.Verify, verifyListener);

		// Register listener for disposing
		final DisposeListener disposeListener = new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				doubleText.removeDisposeListener(this);
				doubleText.removeListener(SWT.Verify, verifyListener);
				doubleText.removeModifyListener(componentListener[0]);
				valueModel.removeValueChangeListener(modelListener);
			}
		};
		doubleText.addDisposeListener(disposeListener);
		// Mark the text field as bind to prevent further unexpected usage
		doubleText.setData("DISPOSE_LISTENER_KEY", disposeListener);

		return doubleText;

	}

	/**
	 * Creates a read-only drop-down combo bound to the given
	 * selection in list through a {@link ComboAdapter}.
	 * 
	 * @param parent parent of the combo
	 * @param selectionInList listModel holding the combo list
	 * @return the combo created
	 */
	public static Combo createCombo(Composite parent, SelectionInList selectionInList) {
		
		// READ_ONLY means the user can only pick an entry from the list, not type one.
		final Combo combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		new ComboAdapter(combo, selectionInList);
		return combo;
	}
	
	/**
	 * Build a value model for the converted subject value.
	 *
	 * @param subject the subject's ValueModel
	 * @param format controls the way the subject value is formatted as text 
	 * and how to parse the text to get a subject value
	 * @return a value model for the converted subject value
	 */
	private static ValueModel createStringConverter(
		ValueModel subject,
		Format	   format) {

		return new StringConverter(subject, format);
	}

	/** 
	 * Implements the conversion from subject value to label text.
	 */
	public static class StringConverter extends AbstractConverter {

		private final Format format;

		/**
		 * Constructs a StringConverter for the specified subject
		 * and label text format.
		 * 
		 * @param subject the subject's ValueModel
		 * @param format the label text format
		 * @throws NullPointerException if format is null
		 */
		private StringConverter(ValueModel subject, Format format) {
			// The subject is handed to the superclass first because Java requires super to come
			// before the null check on format.
			super(subject);
			if (format == null) {
				throw new NullPointerException("The format must not be null.");
			}
			this.format = format;
		}

		// Implementing the AbstractConverter ********************************

		/**
		 * Converts the subject value and returns a string
		 * by using the specified format.
		 *
		 * @param subjectValue   the subject's value
		 * @return the subject value converted to a string
		 */
		public Object convertFromSubject(Object subjectValue) {
			// NumberFormat and DateFormat throw on null, so a null value shows as an empty label.
			// Other formats still receive the null.
			if (subjectValue == null && (format instanceof NumberFormat || format instanceof DateFormat)) {
				return "";
			}
			// A single value is wrapped so that {0} refers to it. For example, "Total: {0}" with 5
			// gives "Total: 5". An Object[] is passed as the argument list itself.
			if ((format instanceof MessageFormat)
				&& !(subjectValue instanceof Object[])) {
				return format.format(new Object[] { subjectValue });
			}
			return format.format(subjectValue);
		}

		/**
		 * Sets the string as the new converted value
		 * which is parsed to get the new subject value.
		 *
		 * @param convertedValue the new converted value as a string
		 */
		public void setValue(Object convertedValue) {
			// convertedValue must be a String; any other type throws ClassCastException, which is
			// not caught here.
			try {
				if (format instanceof MessageFormat) {
					// MessageFormat parses to an argument array, and only its first element
					// becomes the subject value.
					subject.setValue(((Object[])
						format.parseObject((String) convertedValue))[0]);
				} else {
					subject.setValue(
						format.parseObject((String) convertedValue));
				}
			} catch (ParseException e) {
				// Be silent when a user input is invalid.
			}
		}
	}
}
