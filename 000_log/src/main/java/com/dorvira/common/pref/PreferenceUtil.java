package com.dorvira.common.pref;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * The preference store of the application, kept in a file of the user's home
 * folder, so that the workbench and the command-line tools share it.
 */
public class PreferenceUtil {

	public static String PREFERENCE_FILENAME = "gvfund.preferences";

	private static PreferenceStore store = null;

	public static synchronized IPreferenceStore getDefaultPreferenceStore() {
		if (store == null) {
			File dir = new File(System.getProperty("user.home"), ".gvfund");
			dir.mkdirs();
			store = new PreferenceStore(new File(dir, PREFERENCE_FILENAME).getPath());
			try {
				store.load();
			} catch (IOException e) {
				// no preferences saved yet
			}
		}
		return store;
	}
}
