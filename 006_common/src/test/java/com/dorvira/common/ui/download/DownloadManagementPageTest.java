/*
 * Tests DownloadManagementPage for the download job. The first test checks that applying a daily
 * schedule puts a cron trigger at the chosen time into the scheduler. It drives the page's widgets
 * as a user would, with a dialog watcher running, and afterwards shuts the default scheduler down.
 * The second test checks that showing the page's job log leaves the shared Hibernate session
 * usable for DBUtil.compressTables. Each test disposes its shell.
 */
package com.dorvira.common.ui.download;

import static org.junit.Assert.assertEquals;

import com.dorvira.common.db.DBUtil;
import com.dorvira.common.model.GvJobLog;
import com.dorvira.common.orm.dao.RootDAO;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.scheduler.SchedulerUtil;
import com.dorvira.common.ui.Funds;
import com.dorvira.common.ui.Ui;
import com.dorvira.fund.eu.download.BEFundDownloadJob;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Trigger;

public class DownloadManagementPageTest {

	@Test
	public void dailyScheduleAppliedPutsACronTriggerInTheScheduler() throws Exception {
		Funds.createTables();
		Shell shell = Ui.shell();
		try {
			BEFundDownloadJob job = new BEFundDownloadJob();
			DownloadManagementPage page = new DownloadManagementPage(shell, SWT.NONE, job,
					DownloadManagementPage.SCHEDULE_DAILY);
			Ui.open(shell);
			// The watcher starts after the shell opens, so it records only the dialogs raised by
			// the selection and the Apply press.
			Ui.Dialogs dialogs = new Ui.Dialogs();
			Ui.find(page, Button.class, Ui.text("DownloadManagementPage.daily.text")).setSelection(true);
			// Sets hour, minute and second on the first DateTime found under the page.
			Ui.find(page, DateTime.class, null).setTime(6, 45, 0);
			Ui.press(Ui.find(page, Button.class, Ui.text("DownloadManagementPage.apply.text")));
			dialogs.stop();

			assertEquals("[]", dialogs.texts.toString());
			// The job detail supplies the name and group under which the trigger is looked up.
			JobDetail detail = job.createJobDetail();
			Trigger[] triggers = SchedulerUtil.getDefaultScheduler().getTriggersOfJob(detail.getName(), detail.getGroup());
			assertEquals(1, triggers.length);
			Calendar next = Calendar.getInstance();
			// The next fire time after now must fall at 6:45 local time, whatever day it lands on.
			next.setTime(((CronTrigger) triggers[0]).getFireTimeAfter(new Date()));
			assertEquals(6, next.get(Calendar.HOUR_OF_DAY));
			assertEquals(45, next.get(Calendar.MINUTE));
		} finally {
			shell.dispose();
			SchedulerUtil.getDefaultScheduler().shutdown();
		}
	}

	/** The tab's job log leaves no cursor open on the shared session: Maintenance's compress runs. */
	@Test
	public void compressRunsWithTheJobLogShown() throws Exception {
		Funds.clear();
		GvJobLog log = new GvJobLog();
		log.setJobDescription("BE");
		log.setStatus(GvJobLog.STATUS_SUCCESS);
		log.setLastupdate(new Date());
		ORMUtil.beginTransaction();
		new RootDAO().makePersistent(log);
		ORMUtil.commitTransaction();
		Shell shell = Ui.shell();
		try {
			new DownloadManagementPage(shell, SWT.NONE, new BEFundDownloadJob(), DownloadManagementPage.SCHEDULE_DAILY);
			Ui.open(shell);
			// The test passes if compressTables runs without an exception while the page and its
			// job log are open on the same session.
			DBUtil.compressTables(ORMUtil.getSession().connection());
		} finally {
			shell.dispose();
		}
	}
}
