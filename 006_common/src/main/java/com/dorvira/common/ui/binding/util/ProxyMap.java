/*
 * Makes a dynamic proxy act as a map-backed bean. Setter calls store their first argument under a
 * property name taken from the method name and fire a change event. Getter calls read that value
 * back. Listener add and remove calls go to a PropertyChangeSupport that is created on first use.
 * Any other method is invoked reflectively on the handler itself. The support keeps the proxy from
 * its first use as the event source.
 */
package com.dorvira.common.ui.binding.util;

import com.dorvira.common.log.PluginLogManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ProxyMap implements InvocationHandler{

	/**
	 * Keyed by derived property name; a getter returns null both for a property never set and for
	 * one set to null.
	 */
	private Map values = new HashMap();
	private PropertyChangeSupport _support = null;

	public Object invoke(Object obj, Method method, Object[] arg) {

		String methodName = method.getName();

		if ( methodName.startsWith("set") ) {

			String property = getPropertyName( methodName );

			Object value = null;
			// A setter called without arguments stores null.
			if ( arg != null && arg.length >= 1 )
				value = arg[0];

			Object oldValue = values.get( property );
			values.put( property, value );

			// PropertyChangeSupport sends no event when the old and new values are equal and
			// non-null.
			getSupport( obj ).firePropertyChange( property, oldValue, value );

			return null;
		}

		if ( methodName.startsWith("get") ) {

			String property = getPropertyName( methodName );
			return values.get( property );
		}

		if ( "addPropertyChangeListener".equals( methodName ) ) {

			try {
				Class<?> supportClass = PropertyChangeSupport.class;
				Method addListener = supportClass.getMethod(
						"addPropertyChangeListener",
						new Class[] { PropertyChangeListener.class } );

				// The listener comes from arg; on any reflection failure the call is logged and
				// returns null.
				return addListener.invoke( getSupport( obj ), arg );

			} catch ( Exception e) {
				PluginLogManager.getLogger(ProxyMap.class).error("ProxyMap.invoke() unable to invoke method:"+method.getName(), e );
			}

			return null;
		}

		if ( "removePropertyChangeListener".equals( methodName ) ) {

			try {
				Class<?> supportClass = PropertyChangeSupport.class;

				Method removeListener = supportClass.getMethod(
						"removePropertyChangeListener",
						new Class[] { PropertyChangeListener.class } );

				return removeListener.invoke( getSupport( obj ), arg );

			} catch ( Exception e) {
				PluginLogManager.getLogger(ProxyMap.class).error("ProxyMap.invoke() unable to invoke method:"+method.getName(), e );
			}

			return null;
		}

		// any other method (equals, hashCode, toString, ...) is handled by this handler itself
		try {
			return method.invoke( this, arg );
		}
		catch (Exception e) {
			PluginLogManager.getLogger(ProxyMap.class).error("ProxyMap.invoke() unable to invoke method:"+method.getName(), e );
		}

		return null;
	}

	// strips the "get"/"set" prefix and lowercases the first letter
	private String getPropertyName( String methodName ) {

		String firstPart = methodName.substring(3);
		// Example: "setFirstName" becomes "FirstName", then "firstName".
		return firstPart.substring(0,1).toLowerCase() + firstPart.substring(1);
	}

	private PropertyChangeSupport getSupport( Object bean ) {

		// The proxy passed on this first call becomes the source of every event fired later.
		if ( _support == null )
			_support = new PropertyChangeSupport( bean );

		return _support;
	}

}
