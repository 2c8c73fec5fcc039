package com.dorvira.common.ui.binding.jface.utils.table;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;

public abstract class AbstractColumn {
	
	String 		_title;
	String 		_beanPropertyName;
	boolean 	_editable;
	boolean 	_reorderable;
	CellEditor 	_editor;
	int     	_width;
	

	public AbstractColumn(String title){
		this( title, 100 , false, false, null );
	}
	
	public AbstractColumn(String title, int width ){
		this( title, width , false, false, null );
	}	
	
	public AbstractColumn(String title, String beanPropertyName, int width)	{
		this( title, beanPropertyName, width, false,false, null );
	}	
	
	public AbstractColumn(String title, boolean editable){
		this( title, 100 , editable, false, null );
	}	
	
	public AbstractColumn(	String 	 		title, 
							int 	 		width, 
							boolean 		editable,
							boolean 		reorderable,
							CellEditor 		editor ) {
		this._title 		= title;
		this._width		    = width;
		this._editable 		= editable;
		this._reorderable 	= reorderable;
		this._editor 		= editor;
	}

	public AbstractColumn(	String 			title, 
							String 			beanPropertyName,
							int 	 		width, 
							boolean 		editable,
							boolean 		reorderable,
							CellEditor 		editor  ) {
		this._title 		= title;
		this._beanPropertyName = beanPropertyName;
		this._width		    = width;
		this._editable 		= editable;
		this._reorderable 	= reorderable;
		this._editor 		= editor;
	}
	
	public abstract Object getRendererValue(Object element);
	
	/**
	 * impl this to allow editing  
	 * @param element
	 * @param value
	 */
	public void setValue( Object element, Object value ) {
		
	}
	
	/**
	 * impl this to enable editing and format editor value
	 * @param element
	 */
	public Object getEditorValue( Object element){
		return getRendererValue( element );
	}
	
	/**
	 * @return Returns the editable.
	 */
	public boolean isEditable() {
		return _editable;
	}
	/**
	 * @param editable The editable to set.
	 */
	public void setEditable(boolean editable) {
		this._editable = editable;
	}
	/**
	 * @return Returns the reorderable.
	 */
	public boolean isReorderable() {
		return _reorderable;
	}
	/**
	 * @param reorderable The reorderable to set.
	 */
	public void setReorderable(boolean reorderable) {
		this._reorderable = reorderable;
	}
	/**
	 * @return Returns the title.
	 */
	public String getTitle() {
		return _title;
	}
	/**
	 * @param title The title to set.
	 */
	public void setTitle(String title) {
		this._title = title;
	}
	/**
	 * @return Returns the beanPropertyName.
	 */
	public String getBeanPropertyName() {
		return _beanPropertyName;
	}

	/**
	 * @param name The beanPropertyName to set.
	 */
	public void setBeanPropertyName( String name ) {
		_beanPropertyName = name ;
	}

	/**
	 * @return Create a default editor if null
	 */
	public CellEditor getEditor( Table parent ) {
		
		if( ( isEditable() ) && ( _editor == null ) ) {
			_editor = new TextCellEditor( parent );
		}
		return _editor;
	}	
	
	/**
	 * @return Returns the editor or null if not already configured
	 */
	public CellEditor getEditor() {
		return _editor;
	}  
	
	/**
	 * Sets the editor.
	 * @param editor The editor to set.
	 */
	public void setEditor(CellEditor editor) {
		_editor = editor;
	}
	
	/**
	 * @return Returns the width.
	 */
	public int getWidth() {
		return _width;
	}
	
	/**
	 * @param width The width to set.
	 */
	public void setWidth(int width) {
		_width = width;
	}
	
	public Image getRendererImage(Object element) {
		return null;
	}
}
