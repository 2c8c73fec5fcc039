package com.dorvira.common.ui.group;

import com.dorvira.common.resource.ResourceBundleUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

/** A utility class that provides methods for converting between a Properties object and a Group object. */

public class GroupUtil {
	public static String ID_PROP_NAME = "id";
	public static String NAME_PROP_NAME = "name";	
	public static String FILENAME_PROP_NAME = "filename";
	public static String SYMBOL_PREFIX = "symbol";
	
	// resource for this package
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("GVCommonUIExt"); 
	private static HashSet set = new HashSet();
	
	/**
	 * Create a new Properties object from the given Group
	 * @return Properties
	 * @throws Exception
	 */
	public static Properties convert(Group group) throws Exception {		
		if (group == null)
			throw new IllegalArgumentException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter"));			
					
		long id = group.getId();
		String name = group.getName();
		String filename = group.getFilename();
		Set symbols = group.getSymbols();
		
		Properties props = new Properties();
		
		props.setProperty(ID_PROP_NAME, Long.toString(id));
		props.setProperty(NAME_PROP_NAME, name);
		props.setProperty(FILENAME_PROP_NAME, filename);
		
		if (symbols != null) {
			Iterator i = symbols.iterator();
			int j = 1;
			while (i.hasNext()) {
				String symbol = new StringBuffer(SYMBOL_PREFIX).append(".").append(j).toString(); 
				props.setProperty(symbol, i.next().toString());
				j++;
			}
		}
		
		return props;
	}	

	/**
	 * Create a new Group object from the properties file. A new Group object is created each call and returned. This
	 * method allows us to promote Properties objects to Group objects (the inverse of the convert(Group) method)
	 * @return Group
	 * @throws Exception
	 */
	public static Group convert(Properties prop) throws Exception {
		Group group = new Group();		
		
		if (prop == null || prop.size() <= 0)
			throw new IllegalArgumentException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter"));
		
		group.setId(Long.parseLong(prop.getProperty(ID_PROP_NAME)));
		group.setName(prop.getProperty(NAME_PROP_NAME));
		group.setFilename(prop.getProperty(FILENAME_PROP_NAME));
		
		// add symbols
		HashSet buffer = new HashSet();
		for (int i = 1; true; i++) {
			String symbol = prop.getProperty(new StringBuffer(SYMBOL_PREFIX).append(".").append(i).toString());
			if (symbol != null && symbol.length() > 0) {
				buffer.add(symbol);				
			} else
				break;
		}
		
		group.setSymbols(buffer);
		
		return group;
	}
}
