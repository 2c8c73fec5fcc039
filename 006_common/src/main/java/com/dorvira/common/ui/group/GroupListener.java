package com.dorvira.common.ui.group;

import java.util.EventListener;

/**
 * 
 * Interface to implement to handle any change to groups.
 *
 */
public interface GroupListener extends EventListener {
	
	/**
	 * Handle new group.
	 * @param group the new group
	 */
	public void addGroup(Group group);
	
	/**
	 * Handle group update.
	 * @param group the group that has been updated
	 */
	public void updateGroup(Group group);
	
	/**
	 * Handle group deletion.
	 * @param group the group that has been deleted
	 */
	public void deleteGroup(Group group);

}
