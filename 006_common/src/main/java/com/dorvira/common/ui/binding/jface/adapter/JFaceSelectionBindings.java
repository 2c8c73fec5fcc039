/*
 * Forwards selection binding between a JFace viewer and a selection index ValueModel to the
 * SWT-level SelectionBindings, by extracting the widget that each viewer type wraps.
 * SelectionInListProvider calls these methods on every input change to attach and detach the
 * model's selection.
 */
package com.dorvira.common.ui.binding.jface.adapter;

import com.dorvira.common.ui.binding.swt.adapter.selection.SelectionBindings;
import com.jgoodies.binding.value.ValueModel;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

public class JFaceSelectionBindings {


	public static void adaptViewer( Viewer viewer , ValueModel selectionIndexHolder ) {
		// CheckboxTableViewer is a subclass of TableViewer, so checkbox tables are handled by this
		// branch.
		if( viewer instanceof TableViewer ){
			TableViewer tableViewer = (TableViewer)viewer;
			SelectionBindings.adaptTable(tableViewer.getTable(), selectionIndexHolder);
		} else if( viewer instanceof ListViewer ){
			ListViewer listViewer = (ListViewer)viewer;
			SelectionBindings.adaptList(listViewer.getList(), selectionIndexHolder);
		} else if ( viewer instanceof ComboViewer ) {
			ComboViewer comboViewer = (ComboViewer)viewer;
			SelectionBindings.adaptCombo(comboViewer.getCombo(), selectionIndexHolder );
		} else
			new IllegalArgumentException("Not yet handled viewer:" + viewer.getClass());
	}
	
	public static void unadaptViewer( Viewer viewer , ValueModel selectionIndexHolder ) {
		// Unbinding works on the generic control, so it needs no dispatch on the viewer type.
		SelectionBindings.unadapt( viewer.getControl(), selectionIndexHolder ); 
	
	}
	
}
