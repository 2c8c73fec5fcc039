package com.dorvira.common.slips;

import static org.junit.Assert.assertEquals;

import com.dorvira.common.ui.Ui;
import com.dorvira.common.util.FileUtil;
import com.dorvira.common.wizard.DefaultDBSetupWizardPage;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The checks of a folder the user picks: each passes a good folder without a dialog. */
public class FolderChecksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Ui.Dialogs dialogs;

	@Before
	public void watchDialogs() {
		dialogs = new Ui.Dialogs(); // records and closes any dialog the check opens
	}

	@After
	public void stopWatching() {
		dialogs.stop();
	}

	/**
	 * True only when the command starts and exits with 0; a missing command or an interruption
	 * counts as a failure.
	 */
	private static boolean run(String... command) {
		try {
			return new ProcessBuilder(command).inheritIO().start().waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** Maintenance > Restore from a backup folder that can be read but not written. */
	@Test
	public void aReadOnlyBackupFolderIsReadable() throws Exception {
		File dir = tmp.newFolder("backup");
		dir.setWritable(false, false);
		// root writes in any folder, except an immutable one
		boolean immutable = dir.canWrite() && run("chattr", "+i", dir.getPath());
		try {
			// Skipped rather than failed when neither way made the folder read-only.
			Assume.assumeFalse("no read-only folder can be made here", dir.canWrite());
			assertEquals(true, FileUtil.isReadableDirectory(dir.getPath()));
			assertEquals("[]", dialogs.texts.toString());
		} finally {
			// The immutable flag is removed first, or the temporary folder could not be deleted
			// afterwards.
			if (immutable) {
				run("chattr", "-i", dir.getPath());
			}
			dir.setWritable(true);
		}
	}

	/** The database setup wizard on a folder with more room than it recommends. */
	@Test
	public void aRoomyDatabaseFolderIsNotReportedTooSmall() throws Exception {
		File dir = tmp.getRoot();
		// Skipped on a disk with less room than recommended, where a warning dialog would be
		// right.
		Assume.assumeTrue(dir.getUsableSpace() > DefaultDBSetupWizardPage.RECOMMENDED_SPACE);
		Method checkSpace = DefaultDBSetupWizardPage.class.getDeclaredMethod("checkSpace", String.class);
		checkSpace.setAccessible(true);
		// checkSpace is private, so it is called by reflection on a page built with null
		// arguments.
		Object proceed = checkSpace.invoke(new DefaultDBSetupWizardPage(null, null, null), dir.getPath());
		assertEquals("[]", dialogs.texts.toString());
		assertEquals(Boolean.TRUE, proceed);
	}
}
