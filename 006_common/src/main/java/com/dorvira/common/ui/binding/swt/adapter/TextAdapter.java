package com.dorvira.common.ui.binding.swt.adapter;

import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Synchronizes a Text component and a ValueModel.<br>
 *
 * The registered listeners remove the listener,
 * perform the update and register the listener again.<br>
 *
 */
public class TextAdapter {

    // Fields ******************************************************

    private Text           _textComponent;
    private ValueModel _valueModel;

    // Listener Management ****************************************

    /**Observes changes in the text component and propagates
     * them to the ValueModel.<p>
     *
     * Nothing is propagated while both the model value and the text are empty.<p>
     *
     */
    private ModifyListener _componentListener = new ModifyListener() {
        /**
         * Updates the value model.
         */
        public void modifyText(ModifyEvent e) {
            String text = _textComponent.getText();

            if ( (_valueModel.getValue() == null  || _valueModel.getValue().toString() == null)
                    && (text.length() == 0)) {
                return;
            }

            _valueModel.removeValueChangeListener(_modelListener);
            _valueModel.setValue(text);
            _valueModel.addValueChangeListener(_modelListener);
        }
    };

    /**
     * Observes changes made in the model and updates the text component.
     */
    private PropertyChangeListener _modelListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (_textComponent.isDisposed()) {
                unadapt();
                return;
            }
            _textComponent.removeModifyListener(_componentListener);
            _textComponent.setText((evt.getNewValue() != null) ? evt.getNewValue().toString() : "");
            _textComponent.addModifyListener(_componentListener);
        }
    };

    // Instance Creation **********************************************

    /**
     * Constructor for TextAdapter. Handle basic text using valueModel
     */
    public TextAdapter(Text textComponent, ValueModel valueModel) {
        _textComponent = textComponent;
        _valueModel   = valueModel;
        _textComponent.setText((valueModel.getValue() != null) ? valueModel.getValue().toString() : "");
        _valueModel.addValueChangeListener(_modelListener);
        _textComponent.addModifyListener(_componentListener);
        DisposeListener disposeListener = new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent e)
            {
                unadapt();
            }
        };
        _textComponent.addDisposeListener(disposeListener);
        _textComponent.setData("DISPOSE_LISTENER_KEY", disposeListener);
    }

    TextAdapter() {
    }


    // Cleanup ************************************************

    /**
     * Uninstalls the listener from the model and component.
     */
    public void unadapt() {
        _textComponent.removeModifyListener(_componentListener);
        _valueModel.removeValueChangeListener(_modelListener);
    }
}
