/*
 * Binds SWT buttons, labels, texts and styled texts to JGoodies ValueModels so that widget and
 * model stay in step. Each Button or Label binding registers a DisposeListener and stores it on
 * the control under DISPOSE_LISTENER_DATA_KEY. That listener detaches the added listeners when the
 * widget is disposed, or when unbind calls it directly. isBinded tests that key, so each bind
 * method refuses a control that already has one. The Text and StyledText variants can route edits
 * through a buffered model that commits on focus loss, which stores its own cleanup listener under
 * the second key.
 */
package com.dorvira.common.ui.binding.swt.adapter;

import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.Trigger;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class SWTBindings
{
	/**
	 * Control data key holding the cleanup DisposeListener of a Button or Label binding; a
	 * non-null value here is what isBinded treats as bound.
	 */
	static final String DISPOSE_LISTENER_DATA_KEY = "DISPOSE_LISTENER_KEY";
	/**
	 * Second data key, written only by createCommitOnFocusLostModel, so the focus-out cleanup can
	 * sit beside the primary binding listener without overwriting it.
	 */
	static final String DISPOSE_LISTENER_DATA_KEY_2 = "DISPOSE_LISTENER_DATA_KEY_2";
	
    
    /**
     * Pushes model value changes into the check box; paired with a ButtonListener that carries
     * changes in the other direction.
     */
    static final class BeanListener implements PropertyChangeListener
    {
        final Button checkBox;

        private final SelectionAdapter buttonSelectionListener;

        BeanListener(Button button, SelectionAdapter buttonSelectionListener)
        {
            this.checkBox = button;
            this.buttonSelectionListener = buttonSelectionListener;
        }

        public void propertyChange(final PropertyChangeEvent evt)
        {
            // syncExec runs the update on the display thread and blocks until it finishes, so
            // model changes fired from another thread can still touch the widget.
            checkBox.getDisplay().syncExec(new Runnable()
            {

                @Override
                public void run()
                {
                    // The ButtonListener is detached while the selection is set and a Selection
                    // event is fired, so other selection listeners hear of the change but it is
                    // not written back to the model; it is re-added afterwards.
                    checkBox.removeSelectionListener(buttonSelectionListener);
                    Boolean nv = (Boolean) evt.getNewValue();
                    // A null model value shows the box unchecked; any non-Boolean value fails the
                    // cast with a ClassCastException.
                    checkBox.setSelection(nv != null ? nv.booleanValue() : false);
                    checkBox.notifyListeners(SWT.Selection, null);
                    checkBox.addSelectionListener(buttonSelectionListener);
                }
            });
        }
    }

    /**
     * Writes the button state into the model with the bean listener detached, so the model's
     * change event does not loop back into the button.
     */
    private static final class ButtonListener extends SelectionAdapter
    {
        private ValueModel                          valueModel;
        private PropertyChangeListener _changeListener;
        
        ButtonListener(ValueModel valueModel, PropertyChangeListener listener)
        {
            this.valueModel = valueModel;
            _changeListener = listener;
        }

        public void widgetSelected(SelectionEvent e)
        {
            valueModel.removeValueChangeListener(_changeListener);
            valueModel.setValue(((Button) e.getSource()).getSelection());
            valueModel.addValueChangeListener(_changeListener);
        }

        public PropertyChangeListener getChangeListener()
        {
            return _changeListener;
        }

        public void setChangeListener(PropertyChangeListener changeListener)
        {
            _changeListener = changeListener;
        }
    }

    /**
     * remove all widget automatic binding to model
     * object
     * @param ctrl the control.
     */
    public static void unbind(Control ctrl)
    {
        // Only when the primary key is set is the second key checked, so a focus-lost model on an
        // otherwise unbound control is left alone here.
        if (isBinded(ctrl))
        {
            DisposeListener dl = (DisposeListener) ctrl.getData(DISPOSE_LISTENER_DATA_KEY);
            // The stored listeners never read the event, so passing null is enough to run their
            // cleanup outside a real dispose.
            dl.widgetDisposed(null);
            // Clearing the key makes isBinded return false, so the control can be bound again.
            ctrl.setData(DISPOSE_LISTENER_DATA_KEY, null);
            if(ctrl.getData(DISPOSE_LISTENER_DATA_KEY_2) != null)
            {
                dl = (DisposeListener) ctrl.getData(DISPOSE_LISTENER_DATA_KEY_2);
                dl.widgetDisposed(null);
                ctrl.setData(DISPOSE_LISTENER_DATA_KEY_2, null);
            }
        }
    }

    public static boolean isBinded(Control ctrl)
    {
        if (ctrl.getData(DISPOSE_LISTENER_DATA_KEY) != null)
        {
            return true;
        }
        return false;
    }

    public static void bind(final Button button, final ValueModel valueModel)
    {
        if(isBinded(button))
        {
            throw new IllegalArgumentException("Button already binded !-"+button);//$NON-NLS-1$
        }
        // Initial state comes from the model: null shows unchecked, and a non-Boolean value fails
        // the cast.
        Object bool = valueModel.getValue();
        button.setSelection(bool != null ? ((Boolean) bool).booleanValue() : false);
        // The two listeners refer to each other, so the ButtonListener starts with no change
        // listener and the cycle is closed by setChangeListener below, before the model listener
        // is registered.
        final ButtonListener buttonSelectionListener = new ButtonListener(valueModel, null);
        button.addSelectionListener(buttonSelectionListener);
        final PropertyChangeListener beanListener = new BeanListener(button,buttonSelectionListener);
        buttonSelectionListener.setChangeListener(beanListener);
        valueModel.addValueChangeListener(beanListener);

        DisposeListener disposeListener = new DisposeListener()
        {

            @Override
            public void widgetDisposed(DisposeEvent e)
            {
                // The listener also removes itself, so running it through unbind leaves nothing on
                // the button.
                button.removeDisposeListener(this);
                button.removeSelectionListener(buttonSelectionListener);
                valueModel.removeValueChangeListener(beanListener);
            }
        };

        button.addDisposeListener(disposeListener);
        button.setData(DISPOSE_LISTENER_DATA_KEY, disposeListener);
    }

    public static void bind(final Label label, final ValueModel valueModel)
    {
        bind(label, valueModel, "");//$NON-NLS-1$
    }

    public static void bind(final Label label, final ValueModel valueModel, final String labelIfNull)
    {
        if(isBinded(label))
        {
            throw new IllegalArgumentException("Label already binded !-"+label);//$NON-NLS-1$
        }
        
        // The label shows toString of the value, or labelIfNull when the value is null; with the
        // two-argument bind that is an empty string.
        label.setText(valueModel.getValue() != null ? valueModel.getValue().toString() : labelIfNull);
        PropertyChangeListener propChangeListener = 
            new PropertyChangeListener() {
        		public void propertyChange(PropertyChangeEvent evt) {
        			label.setText(evt.getNewValue() != null ? evt.getNewValue().toString() : labelIfNull);
        		}
        	};
        valueModel.addValueChangeListener(propChangeListener);
        
        DisposeListener disposeListener = new DisposeListener()
        {

            @Override
            public void widgetDisposed(DisposeEvent e)
            {
                label.removeDisposeListener(this);
                valueModel.removeValueChangeListener(propChangeListener);
            }
        };
        label.addDisposeListener(disposeListener);
        label.setData(DISPOSE_LISTENER_DATA_KEY, disposeListener);
    }
    
    /**
     * Throws NullPointerException for a null model and IllegalArgumentException when the primary
     * key is already set. The returned TextAdapter carries the binding between text and model.
     */
    public static TextAdapter bind(
        final Text textComponent, 
        final ValueModel valueModel,
        final boolean commitOnFocusLost)
    {
        if (valueModel == null)
        {
            throw new NullPointerException("The value model must not be null.");
        }
        if(isBinded(textComponent))
        {
            throw new IllegalArgumentException("Text already binded !-"+textComponent);//$NON-NLS-1$
        }

        // With commitOnFocusLost true, typing reaches a buffer and valueModel is updated only when
        // the widget loses focus; with false, the adapter works on valueModel directly.
        ValueModel textModel = commitOnFocusLost
            ? createCommitOnFocusLostModel(valueModel, textComponent)
            : valueModel;
        
        TextAdapter adapter = new TextAdapter(textComponent, textModel);
        return adapter;
    }
    
    public static StyledTextAdapter bind(
        final StyledText styleTextComponent, 
        final ValueModel valueModel,
        final boolean commitOnFocusLost)
    {
        if (valueModel == null)
        {
            throw new NullPointerException("The value model must not be null.");
        }
        if(isBinded(styleTextComponent))
        {
            throw new IllegalArgumentException("Text already binded !-"+styleTextComponent);//$NON-NLS-1$
        }

        // Same choice as for Text: a buffered model that commits on focus loss, or the given model
        // itself.
        ValueModel textModel = commitOnFocusLost
            ? createCommitOnFocusLostModel(valueModel, styleTextComponent)
            : valueModel;
        
        StyledTextAdapter adapter = new StyledTextAdapter(styleTextComponent, textModel);
        return adapter;
    }
    
    /**
     * Creates and returns a model that listens to changes of the given model
     * but will buffer the changes in it's internal state. A focus-out listener on the
     * given widget commits the buffer to the original model when the widget
     * loses the focus.
     * 
     * @param valueModel ValueModel to be wrapped
     * @param widget the widget to add the focus listener to
     * @return a buffered valueModel
     * @throws NullPointerException if valueModel is null
     */
    public static ValueModel createCommitOnFocusLostModel(ValueModel valueModel, final Widget widget)
    {
        if (valueModel == null)
        {
            throw new NullPointerException("The value model must not be null.");
        }

        // The trigger is shared by the buffer and the focus handler; triggerCommit copies the
        // buffered value into valueModel.
        final Trigger trigger = new Trigger();
        final ValueModel model = new BufferedValueModel(valueModel, trigger);

        Listener focusLostHandler = new Listener()
        {
            public void handleEvent(Event event)
            {
                trigger.triggerCommit();
            }
        };

        // Each FocusOut event commits whatever is buffered at that moment, including a value that
        // has not changed.
        widget.addListener(SWT.FocusOut, focusLostHandler);
        DisposeListener disposeListener = new DisposeListener()
        {

            @Override
            public void widgetDisposed(DisposeEvent e)
            {
                // Removing both the dispose and focus listeners lets unbind run this cleanup
                // before disposal without leaving handlers behind.
                widget.removeDisposeListener(this);
                widget.removeListener(SWT.FocusOut, focusLostHandler);
            }
        };
        widget.addDisposeListener(disposeListener);
        widget.setData(DISPOSE_LISTENER_DATA_KEY_2, disposeListener);

        return model;
    }
    
}
