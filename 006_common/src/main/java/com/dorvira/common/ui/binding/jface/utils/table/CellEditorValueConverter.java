/*
 * Converts values between the form a JFace cell editor holds and the objects stored on beans. A
 * static map links each editor class to one shared converter instance, and get() looks up the
 * converter by the editor's exact runtime class. If no converter is registered, get() falls back
 * to a pass-through converter and logs an error. Since instances are shared, get() rebinds the
 * editor through setEditor on every call, so use the returned converter right away for that
 * editor.
 */
package com.dorvira.common.ui.binding.jface.utils.table;

import com.dorvira.common.log.PluginLogManager;

import java.lang.reflect.Constructor;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.TextCellEditor;

public abstract class CellEditorValueConverter {
	
	
	//impl this for any other cell editor you want
    //you need to add it to the EDITORS map
	public abstract Object editorValueToObject( Object value, Class destType ); 
	public abstract Object objectToEditorValue( Object value );
	public abstract void setEditor( CellEditor editor );

    /**
     * Control data key for the List whose positions are the combo's selection indexes; the combo
     * converter reads and writes values through it.
     */
    public static final String OBJECTS_ARRAY_KEY = "OBJECTS";
	
    //configure one converter per CellEditor you want to support
    
	private static final Map EDITORS;
	
    /**
     * Shared fallback that returns values unchanged and ignores setEditor.
     */
    public static final CellEditorValueConverter NOCONVERSION = new NoConversionConverter();
	
	static {
		EDITORS = new HashMap();
		
		registerConverter( ComboBoxCellEditor.class, new ComboCellEditorValueConverter());
		registerConverter( TextCellEditor.class	   , new TextCellEditorValueConverter());
		registerConverter( CheckboxCellEditor.class , new CheckboxCellEditorValueConverter());
	}
	
	public static CellEditorValueConverter get( CellEditor editor ){
		// The lookup matches the exact class only, so a subclass of TextCellEditor finds no entry
		// and gets NOCONVERSION.
		CellEditorValueConverter converter = (CellEditorValueConverter)EDITORS.get(editor.getClass()); 
		if ( converter == null ) {
			converter = NOCONVERSION;
		    PluginLogManager.getLogger(CellEditorValueConverter.class).error("CellEditorValueConverter : Unhandled CellEditor " + editor + " .Use default instead");
		}
		converter.setEditor( editor );
		return converter;
	}
	
	/**
	 * Registering a class that is already present replaces its converter.
	 */
	public static void registerConverter( Class clazz , CellEditorValueConverter converter ) {
		EDITORS.put(clazz, converter);
	}
	
	private static class TextCellEditorValueConverter extends CellEditorValueConverter {

		private TextCellEditor _textCellEditor;

		TextCellEditorValueConverter() {}	
		
		public Object editorValueToObject( Object value, Class destType )
		{
			if( destType == String.class ) {
				return value;
			} else {
				// Primitive types become their wrappers so a String constructor can be found, e.g.
				// int becomes Integer and "42" yields new Integer("42"); boolean, char and byte
				// stay primitive, fail the Number check and yield null.
				if ( destType.isPrimitive() ) {
					if ( destType == Integer.TYPE ) 
						destType = Integer.class;
					else if ( destType == Long.TYPE )
						destType = Long.class;
					else if ( destType == Double.TYPE )
						destType = Double.class;
					else if ( destType == Short.TYPE )
							destType = Short.class;
					else if ( destType == Float.TYPE )
						destType = Float.class;
					else if ( destType == Double.TYPE )
						destType = Double.class;
				}
				if ( Number.class.isAssignableFrom(destType ) ){
					//this will throw an IllegalArgumentException if the value is not a number
					{
						// The parse result is discarded; it only rejects text such as "abc". Text
						// like "12abc" passes, because parse stops at the first bad character, and
						// then fails in the constructor as an IllegalStateException.
						try {
							NumberFormat.getNumberInstance().parse((String)value);
						} catch (ParseException e) {
							throw new IllegalArgumentException(value + " is not a number");							
						}
					}
					Constructor constructor;
					try {
						constructor = destType.getConstructor( new Class[]{String.class});
					} catch (Exception e) {
						throw new IllegalStateException( "Unable to found a constructor for class: " + destType);
					} 
					try {
						return constructor.newInstance( new Object[]{ (String)value });
					} catch (Exception e) {
						throw new IllegalStateException("Unable to create a new: " + destType + " withargs :" + value);
					}
				} else {
				    PluginLogManager.getLogger(CellEditorValueConverter.class).error("TextCellEditorValueConverter.editorValueToObject() Unhandled conversion from String to:" + destType );
					return null;
				}
			
			}
		}

		public Object objectToEditorValue( Object value )
		{
			// Null becomes "" so the text editor always receives a String.
			return value == null ? "" : String.valueOf( value );
		}

		public void setEditor(CellEditor textCellEditor) {
			_textCellEditor = (TextCellEditor)textCellEditor;			
		}

	}
	
	
	private static class CheckboxCellEditorValueConverter extends CellEditorValueConverter {

		private CheckboxCellEditor _cellEditor;
		
		CheckboxCellEditorValueConverter() {}		
		
		public Object editorValueToObject( Object value, Class destType )
		{
			return value;
		}

		public Object objectToEditorValue( Object value )
		{
			return value;
		}

		public void setEditor(CellEditor editor) {
			_cellEditor = (CheckboxCellEditor)editor;			
		}

	}
	
	
	private static class ComboCellEditorValueConverter extends CellEditorValueConverter {

		private ComboBoxCellEditor _comboBoxCellEditor;
		
		ComboCellEditorValueConverter() {}
		
		public Object editorValueToObject(Object value, Class destType)
		{
			// The editor value is the combo's selection index, used directly as a position in the
			// attached list.
			return this.getArray().get( ((Number)value).intValue());

		}

		/**
		 * Returns the index of the first element equal to value; a null value or no match gives 0,
		 * which selects the first entry.
		 */
		public Object objectToEditorValue(Object value) 
		{
			if ( value != null ) {
				List objects = getArray();
				for ( int i=0; i<objects.size(); ++i ){
					if ( ( value == null) && ( objects.get(i) == value ) )
						return new Integer(i);
					else if ( value.equals(objects.get(i))) {
						return new Integer(i);
					}
				}
			}
			return new Integer(0);
		}
				
		private List getArray() {
			// The list is read from the combo control on every call, so setEditor must have bound
			// the editor first; a missing list throws.
			List objectList = (List)_comboBoxCellEditor.getControl().getData( OBJECTS_ARRAY_KEY );
			if ( objectList == null )
				throw new IllegalArgumentException("Object arrays must be attached to he Combo with key OBJECTS_ARRAY_KEY");
			return objectList;
		}

		public void setEditor(CellEditor comboBoxCellEditor) {
			_comboBoxCellEditor = (ComboBoxCellEditor)comboBoxCellEditor;
		}
	}
	
	private static class NoConversionConverter extends CellEditorValueConverter {

		NoConversionConverter() {}
		
		public Object editorValueToObject(Object value, Class destType)
		{
			return value;
		}

		public Object objectToEditorValue(Object value)
		{	
			return value;
		}

		public void setEditor(CellEditor editor) {		
		}


	}
}
