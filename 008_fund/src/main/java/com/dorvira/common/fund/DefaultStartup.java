/*
 * Loads database settings from the default preference store into the ORM layer. The settings are
 * stored as numbered pairs, database.property.N and database.value.N, starting at 1. run does
 * nothing, so setDBProperties has to be called on its own.
 */
package com.dorvira.common.fund;

import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.pref.PreferenceUtil;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;

public class DefaultStartup implements IRunnableWithProgress {
	public void run(IProgressMonitor monitor) 
	throws InvocationTargetException, InterruptedException {
	}

	public void setDBProperties() {
		IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();
		
		int    counter  = 1;
		String property = null;
		String value    = null;
		
		// Stops at the first index where the key or the value is empty, so a gap hides every later
		// pair: with pairs 1, 2 and 4, only 1 and 2 are loaded.
		while(true) {
			property = store.getString("database.property." + counter); 
			value    = store.getString("database.value." + counter);
			
			if(property!=null && property.length()>0 
			&& value!=null && value.length()>0) {
				// A property that fails is logged and skipped, and the pair is logged either way,
				// so the loop goes on.
				try {
					ORMUtil.setDBProperty(property, value);
				}
				catch(Throwable t) {
					PluginLogManager.getLogger(DefaultStartup.class)
						.info(t.getMessage(), t);
				}
				finally {
					PluginLogManager.getLogger(DefaultStartup.class)
						.info(property + "=" + value);						
				}
			}
			else {
				break;
			}
			
			counter++;
		}
	}
}
