package com.dorvira.common.ui.binding.swt.adapter.selection;

import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

/**
 * SWT adapters for List, Table and Combo that flow selection changes to a ValueModel, where
 * it is assumed the selection is an Integer index, then update the selection
 * if the ValueModel changes.
 * 
 */
public class SelectionBindings {

	public static void adaptCombo(final Combo combo, final ValueModel selectionIndex) {
		// update selection when valueModel changes
		final WidgetSelectionUpdater wsu = new WidgetSelectionUpdater(combo);
		// do an initial update
		SelectionUtils.updateControlSelection(combo, selectionIndex);
		// add the control change listener
		final SelectionAdapter selectionAdapter = new SelectionUpdater(selectionIndex, wsu);
		combo.addSelectionListener(selectionAdapter);
		final DisposeListener disposeListener = new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				combo.removeDisposeListener(this);
				combo.removeSelectionListener(selectionAdapter);
				selectionIndex.removeValueChangeListener(wsu);
			}
		};
		combo.addDisposeListener(disposeListener);
		combo.setData("DisposeListener", disposeListener);
		// add the value change listener
		selectionIndex.addValueChangeListener(wsu);
	}

	public static void adaptTable(final Table table, final ValueModel selectionIndexHolder) {
		final WidgetSelectionUpdater wsu = new WidgetSelectionUpdater(table);
		// do an initial update
		SelectionUtils.updateControlSelection(table, selectionIndexHolder);
		// add the control change listener
		final SelectionAdapter selectionAdapter = new SelectionUpdater(selectionIndexHolder, wsu);

		table.addSelectionListener(selectionAdapter);
		final DisposeListener disposeListener = new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				table.removeDisposeListener(this);
				table.removeSelectionListener(selectionAdapter);
				selectionIndexHolder.removeValueChangeListener(wsu);
			}
		};
		table.addDisposeListener(disposeListener);
		// add the value change listener
		selectionIndexHolder.addValueChangeListener(wsu);
		table.setData("DisposeListener", disposeListener);
	}

	public static void adaptList(final List list, final ValueModel selectionIndexHolder) {
		final WidgetSelectionUpdater wsu = new WidgetSelectionUpdater(list);
		// do an initial update
		SelectionUtils.updateControlSelection(list, selectionIndexHolder);
		// add the control change listener

		final SelectionAdapter selectionAdapter = new SelectionUpdater(selectionIndexHolder, wsu);
		list.addSelectionListener(selectionAdapter);
		final DisposeListener disposeListener = new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				list.removeDisposeListener(this);
				list.removeSelectionListener(selectionAdapter);
				selectionIndexHolder.removeValueChangeListener(wsu);
			}
		};
		list.addDisposeListener(disposeListener);
		// add the value change listener
		selectionIndexHolder.addValueChangeListener(wsu);
		list.setData("DisposeListener", disposeListener);
	}

	/**
	 * Unadapt the control and value model. This removes the DisposeListener so
	 * if the caller is responsible for disposing the listener then they should
	 * remove it themselves.
	 */
	public static void unadapt(Control control, final ValueModel selectionIndexHolder) {
		if (!control.isDisposed()) {
			DisposeListener disposeListener = (DisposeListener)control.getData("DisposeListener");
			control.removeDisposeListener(disposeListener);
			// Here we remove the listeners and do anything traditionally done
			// during a disposal
			disposeListener.widgetDisposed(null);
		}
	}

	private static final class SelectionUpdater extends SelectionAdapter {
		private final ValueModel selection;
		private final WidgetSelectionUpdater wsu;

		SelectionUpdater(ValueModel selection, WidgetSelectionUpdater wsu) {
			this.selection = selection;
			this.wsu = wsu;
		}

		public void widgetSelected(final SelectionEvent se) {
			// once the value has been set by the control, we need to ignore the
			// value change update
			selection.removeValueChangeListener(wsu);
			int selectionIndex = SelectionUtils.getSelectionIndex((Widget)se.getSource());
			selection.setValue(new Integer(selectionIndex));
			selection.addValueChangeListener(wsu);
		}
	}

	private static final class WidgetSelectionUpdater implements PropertyChangeListener {
		private Widget _widget;

		WidgetSelectionUpdater(Widget widget) {
			_widget = widget;
		}

		public void propertyChange(final PropertyChangeEvent evt) {
			SelectionUtils.updateControlSelection(_widget, evt.getNewValue());
		}
	}

}
