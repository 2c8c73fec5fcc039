package com.dorvira.common.ui.group;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.EventListener;
import java.util.Properties;

import javax.swing.event.EventListenerList;

/*** 
 * A local, persistent store for <code>Group</code> objects.
 */

public class GroupStore {	
	public static String GROUP_FILE_EXT = "grp";	
	public static String FILENAME_PROP_NAME = "filename";
	
	private String directory;	
	private static GroupStore store = new GroupStore();
	private EventListenerList listeners = new EventListenerList();
	
	private class GroupFileFilter implements FilenameFilter {
		GroupFileFilter() { }
		
		/** Return true if the file name denotes a group file */
		public boolean accept(File dir, String name) {			
			if (name != null && name.endsWith(new StringBuffer(".").append(GROUP_FILE_EXT).toString())) {				
				return true;
			}			
			return false;
		}		
	}		
	
	public GroupStore() {
		super();
	}
	
	public void addGroupListener(GroupListener l) {
	    listeners.add(GroupListener.class, l);
	}
	
	public void removeGroupListener(GroupListener l) {
	    listeners.remove(GroupListener.class, l);
	}	
	
	protected void fireGroupAdded(Group group) {
        // Guaranteed to return a non-null array
        EventListener[] lst = listeners.getListeners(GroupListener.class );
        if (lst != null) {
            for (int i = 0; i < lst.length; i++) {
            	GroupListener listener = ((GroupListener)lst[i]);
            	listener.addGroup(group);
            }
        } 
    }	

	protected void fireGroupUpdate(Group group) {
        // Guaranteed to return a non-null array
        EventListener[] lst = listeners.getListeners(GroupListener.class );
        if (lst != null) {
            for (int i = 0; i < lst.length; i++) {
            	GroupListener listener = ((GroupListener)lst[i]);
            	listener.updateGroup(group);
            }
        } 
    }		

	protected void fireGroupDeleted(Group group) {
        // Guaranteed to return a non-null array
        EventListener[] lst = listeners.getListeners(GroupListener.class );
        if (lst != null) {
            for (int i = 0; i < lst.length; i++) {
            	GroupListener listener = ((GroupListener)lst[i]);
            	listener.deleteGroup(group);
            }
        } 
    }	
	
	public static GroupStore getInstance() {
		return store;
	}
	
	public void setDirectory(String dir) {
		this.directory = dir;
	}

	/** Create a name for the properties file of a Group, built from the store directory and the group id */
	public String createFilename(long id) {		
		String filename = null;
		StringBuffer buffer = new StringBuffer(directory == null ? "" : new StringBuffer(directory).append(File.separator).toString());
		buffer.append("gv-grp-").append(id).append(".").append(GROUP_FILE_EXT);		
		filename = buffer.toString();		
		return filename;
	}

	/** Delete the properties file for the given Group and notify the listeners. Nothing is done
	 * if the Group or its file name is null. */
	public void delete(Group group) throws Exception {
		if (group == null || group.getFilename() == null)
			return;
		
		File file = new File(group.getFilename());
		file.delete();
		fireGroupDeleted(group);
	}
	
	/**
	 * Persist the group into its properties file
	 * @param group the group to store
	 */
	public void store(Group group) throws Exception {
		store(group, false);
	}
	
	/**
	 * Persist the group into its properties file
	 * @param group the group to store
	 * @param isNew true to notify listeners of an added group, false for an update
	 */
	public void store(Group group, boolean isNew) throws Exception {
		if (group == null)
			return;
		
		FileOutputStream out = null;
		try {
			// the file (if existing) should be overridden
			File file = new File(group.getFilename());
			out = new FileOutputStream(file, false);
			Properties prop = GroupUtil.convert(group);
			prop.store(out, null);
			out.flush();
			if (isNew)
				fireGroupAdded(group);
			else
				fireGroupUpdate(group);
		} 
		finally {
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (IOException e1) {
				;
			}
		}
	}
	
	/** Return an array of Properties objects; each object represents a Group object and can be used to construct a Group. If the list is empty then the array is empty; null is returned if the directory is not a directory */
	public Properties[] load() throws Exception {
		if (directory == null || directory.length() <= 0)
			directory = ".";
		
		File dir = new File(directory);
		if (!dir.isDirectory())
			return null;
		
		File[] files = dir.listFiles(new GroupFileFilter());
		Properties[] props = null;
		
		if (files != null) {
			props = new Properties[files.length];
			for (int i = 0; i < files.length; i++) {
				FileInputStream input = null;
				try {
					input = new FileInputStream(files[i]);
					props[i] = new Properties();
					props[i].load(input);
				} finally {
					if (input != null)
						input.close();
				}				
			}
		} 
		
		return props;
	}	
}
