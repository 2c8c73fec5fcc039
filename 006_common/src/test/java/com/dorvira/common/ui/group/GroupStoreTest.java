/*
 * Checks that a group saved by GroupStore into a fresh temporary folder comes back through load
 * and GroupUtil.convert with the same id, name, file name and symbols.
 */
package com.dorvira.common.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.junit.Test;

public class GroupStoreTest {

	/** As GroupDialog saves a new group and the screens load the groups back. */
	@Test
	public void savedGroupIsReadBack() throws Exception {
		File dir = Files.createTempDirectory("groups").toFile();
		GroupStore store = new GroupStore();
		store.setDirectory(dir.getPath());
		Group group = new Group();
		group.setId(1178000000000L);
		// The store builds the file name from the id, so the file checked after saving carries the
		// same digits between its prefix and suffix.
		group.setFilename(store.createFilename(group.getId()));
		group.setName("Favourites");
		group.setSymbols(new HashSet(Arrays.asList("F0001", "F0002")));
		store.store(group, true);

		assertTrue(new File(dir, "gv-grp-1178000000000.grp").isFile());
		// The folder was empty before, so exactly one Properties set is expected.
		Properties[] props = store.load();
		assertEquals(1, props.length);
		Group back = GroupUtil.convert(props[0]);
		assertEquals(group.getId(), back.getId());
		assertEquals("Favourites", back.getName());
		assertEquals(group.getFilename(), back.getFilename());
		assertEquals(group.getSymbols(), back.getSymbols());
	}
}
