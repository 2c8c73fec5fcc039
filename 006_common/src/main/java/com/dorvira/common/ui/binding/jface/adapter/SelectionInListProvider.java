/*
 * Supplies a structured viewer's elements from a SelectionInList and keeps the viewer current as
 * that list changes. inputChanged attaches to the new model: it binds the viewer's selection to
 * the model's selection index and registers a list-data listener. The same method detaches all of
 * this from the previous model. The listener turns Swing list events into JFace add and refresh
 * calls on the display thread. A dispose listener on the control removes the list listener when
 * the widget goes away.
 */
package com.dorvira.common.ui.binding.jface.adapter;

import com.jgoodies.binding.list.SelectionInList;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.eclipse.jface.viewers.AbstractListViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;

final class SelectionInListProvider implements IStructuredContentProvider {
	
	
	/**
	 * Both fields are set in inputChanged; _model is null before the first input, after dispose,
	 * or when the input is null.
	 */
	StructuredViewer _viewer;
	SelectionInList _model;

    // Keeps the viewer in sync with changes of the model's list.
    final class ViewerUpdater implements ListDataListener {
    	
    
		public void contentsChanged( final ListDataEvent e) {
			// syncExec runs the update on the display thread and blocks the caller until it
			// finishes, so the model may fire events from other threads.
			_viewer.getControl().getDisplay().syncExec(new Runnable(){
				public void run() {
					// A range is refreshed element by element; for example, indices 2 to 4 refresh
					// elements 2, 3 and 4. The boolean also updates their labels.
					if ( e.getIndex0() != e.getIndex1() )
					{						
						for ( int i=e.getIndex0(); i<=e.getIndex1(); ++i ) {
							_viewer.refresh( _model.getElementAt(i) , true);
						}
					} else
						_viewer.refresh(_model.getElementAt(e.getIndex0()), true );
				}
			});
		}
		
		public void intervalAdded( final ListDataEvent e) {
			_viewer.getControl().getDisplay().syncExec(new Runnable(){
				public void run() {
					if ( e.getIndex0() != e.getIndex1() )
					{						
						// The capacity equals the inclusive range size; for example, indices 3 to
						// 5 give 3 elements.
						List objects = new ArrayList( e.getIndex1() - e.getIndex0() + 1);
						for ( int i=e.getIndex0(); i<=e.getIndex1(); ++i ) {
							objects.add(_model.getElementAt(i));
						}
						// ComboViewer and ListViewer both derive from AbstractListViewer, so this
						// branch covers both.
						if ( _viewer instanceof AbstractListViewer )
							((AbstractListViewer)_viewer).add(objects.toArray());
						else if ( _viewer instanceof TableViewer )
							((TableViewer)_viewer).add(objects.toArray());
						else
							throw new IllegalArgumentException("Viewer not supported :" + _viewer);
		
					} else {
						if ( _viewer instanceof AbstractListViewer)
							((AbstractListViewer)_viewer).add(_model.getElementAt(e.getIndex0()));
						else if ( _viewer instanceof TableViewer)
							((TableViewer)_viewer).add(_model.getElementAt(e.getIndex0()));
						else 
							throw new IllegalArgumentException("Viewer not supported :" + _viewer);	
					}
				}
			});
		}

		public void intervalRemoved(ListDataEvent e) {
			_viewer.getControl().getDisplay().syncExec(new Runnable(){
				public void run() {
					// Removed elements can no longer be read from the model by index, so the whole
					// viewer is refreshed instead.
					_viewer.refresh(true);
				}
			});
		}
    }
	
	/**
	 * A single listener instance is kept so that the same object can later be removed from the
	 * model.
	 */
	ListDataListener _viewerUpdater = new ViewerUpdater();

	
	public Object[] getElements(Object inputElement) {
		if ( _model != null ) {
			// The viewer's input argument is ignored; a fresh array is built from the cached model
			// on every call.
			Object[] array = new Object[_model.getSize()];
			for ( int i = 0 ; i < array.length ; i++ )
				array[i] = _model.getElementAt(i);
			return array;
		}
		else return null;
	}
	
	public void dispose() {
		// Only the reference is cleared here; unsubscribing is left to the dispose listener and
		// inputChanged.
		_model = null;
	}
	

	/**
	 * When the control is disposed, the provider stops listening to the model, so later model
	 * events never reach a destroyed widget.
	 */
	private DisposeListener _disposeListener = new DisposeListener(){
		public void widgetDisposed(DisposeEvent e) {
			((Control)e.getSource()).removeDisposeListener(this);
			if ( _model != null )
				_model.removeListDataListener( _viewerUpdater );
		}		
	};
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		
		// The old model is detached first, so a later switch never leaves the previous list
		// driving this viewer.
		if ( _model != null ){
			_viewer.getControl().removeDisposeListener( _disposeListener );
			_model.removeListDataListener(_viewerUpdater);
			JFaceSelectionBindings.unadaptViewer( viewer , _model.getSelectionIndexHolder()); 
		}
		
		// Any viewer that is not a StructuredViewer fails on this cast.
		_viewer = (StructuredViewer)viewer;
		_viewer.getControl().addDisposeListener( _disposeListener );
		
		_model = (SelectionInList)newInput;
		// A null new input leaves the viewer unbound, and getElements then returns null.
		if ( _model != null ) {	
			JFaceSelectionBindings.adaptViewer( viewer , _model.getSelectionIndexHolder()); 
			_model.addListDataListener(_viewerUpdater);
		}
	}
}
