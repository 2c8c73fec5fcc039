package com.dorvira.common.resource;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the texts of a resource bundle.
 */
public class ResourceBundleUtil {

	/**
	 * Get the text of a key, or !key! when the bundle has none.
	 */
	public static String getResourceString(ResourceBundle bundle, String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return "!" + key + "!";
		}
	}

	/**
	 * Get the text of a key with its {n} placeholders filled from args.
	 */
	public static String getResourceString(ResourceBundle bundle, String key, Object[] args) {
		return MessageFormat.format(getResourceString(bundle, key), args);
	}

	/**
	 * Get the texts of prefix.1, prefix.2, ... up to the first missing one.
	 */
	public static Iterator getResourceStrings(ResourceBundle bundle, String prefix) {
		ArrayList list = new ArrayList();
		for (int i = 1; bundle.containsKey(prefix + "." + i); i++) {
			list.add(bundle.getString(prefix + "." + i));
		}
		return list.iterator();
	}
}
