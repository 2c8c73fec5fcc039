/*
 * Backs up the rows Funds creates, empties the rows, restores them from the backup folder, and
 * then checks two things: the same rows return, and the restart question is asked once.
 */
package com.dorvira.common.ui.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvira.common.ui.Funds;
import com.dorvira.common.ui.Ui;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class BackupRestoreJobTest {

	@Test
	public void restoreBringsBackTheBackedUpRows() throws Throwable {
		Funds.create();
		List<String> before = Funds.rows();
		// Six rows make the final equality check compare real data rather than two empty lists.
		assertEquals(6, before.size());
		File dir = Files.createTempDirectory("backup").toFile();
		new BackupJob(dir.getPath()).run(new NullProgressMonitor());

		Funds.clear();
		assertEquals(0, Funds.rows().size());
		// The recorder is made before RestoreJob runs because the question comes during the
		// restore, and its texts are read only after stop.
		Ui.Dialogs dialogs = new Ui.Dialogs(); // answers No to the restart question
		new RestoreJob(dir.getPath()).run(new NullProgressMonitor());
		dialogs.stop();

		assertEquals(before, Funds.rows());
		// the question comes only after a restore without errors
		assertEquals(1, dialogs.texts.size());
		assertTrue(dialogs.texts.get(0), dialogs.texts.get(0).contains(Ui.text("RestoreJob.confirm.restart")));
	}
}
