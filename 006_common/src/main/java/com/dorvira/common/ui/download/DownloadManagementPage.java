/*
 * Builds the download tab for one download job: a schedule group (daily time or hour interval,
 * picked by the mode passed in), buttons to run the job now or for one group, a paged job log
 * table, and the job's help text. The schedule is kept in the default preference store under keys
 * named after the job class. It is put into the Quartz scheduler when the page is built and again
 * on Apply. Construction order matters: the widgets must exist before loadSchedule reads into them
 * and schedule reads from them.
 */
package com.dorvira.common.ui.download;

import com.dorvira.common.download.DefaultDownloadJob;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.pref.PreferenceUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.SchedulerUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.binding.model.JobLogManager;
import com.dorvira.common.ui.binding.model.JobLogManagerModel;
import com.dorvira.common.ui.group.GroupSelectionDialog;
import com.dorvira.common.ui.paging.HibernatePaginator;
import com.dorvira.common.ui.paging.PaginableTable;

import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * The Download tab: schedules the market's download job with Quartz (daily at
 * a set time, or every so many hours), runs it now, downloads one group of
 * funds, and shows the job log and the job's help.
 */
public class DownloadManagementPage extends Composite {

	/** Values of schedule mode */
	public static int SCHEDULE_DAILY = 0;
	/**
	 * Any mode other than SCHEDULE_DAILY gives the hour-interval controls, because only equality
	 * with SCHEDULE_DAILY is tested.
	 */
	public static int SCHEDULE_NOT_DAILY = 1;

	/**
	 * Loaded once when the class loads; every label and error title on the page comes from it.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("GVCommonUIExt");

	/**
	 * Cast from the constructor's Object argument, so a job of any other type fails there with a
	 * ClassCastException.
	 */
	private DefaultDownloadJob job = null;
	private int mode = SCHEDULE_NOT_DAILY;
	private Button scheduleButton = null;
	/**
	 * Exactly one of timeText and hoursSpinner is created, chosen by mode; the other methods test
	 * timeText != null to choose between the daily and interval schedules.
	 */
	private DateTime timeText = null;
	private Spinner hoursSpinner = null;
	private PaginableTable logTable = null;
	private JobLogManagerModel logModel = null;

	/**
	 * Building the page also reschedules the job from the saved preferences, because loadSchedule
	 * ends by calling schedule().
	 */
	public DownloadManagementPage(Composite parent, int style, Object job, int mode) throws Exception {
		super(parent, style);
		this.job = (DefaultDownloadJob) job;
		this.mode = mode;
		setLayout(new GridLayout(1, false));
		addChildControls(this);
		loadSchedule();
	}

	private void addChildControls(Composite parent) throws Exception {
		// schedule
		Group scheduleGroup = new Group(parent, SWT.NONE);
		scheduleGroup.setText(ResourceBundleUtil.getResourceString(resourceBundle, "DownloadManagementPage.schedule.text"));
		scheduleGroup.setLayout(new GridLayout(4, false));
		scheduleGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		scheduleButton = new Button(scheduleGroup, SWT.CHECK);
		Label label = new Label(scheduleGroup, SWT.NONE);
		if (mode == SCHEDULE_DAILY) {
			scheduleButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "DownloadManagementPage.daily.text"));
			label.setText(ResourceBundleUtil.getResourceString(resourceBundle, "DownloadManagementPage.time.label"));
			timeText = new DateTime(scheduleGroup, SWT.TIME | SWT.SHORT);
		} else {
			scheduleButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "DownloadManagementPage.notDaily.text"));
			label.setText(ResourceBundleUtil.getResourceString(resourceBundle, "DownloadManagementPage.hours.label"));
			hoursSpinner = new Spinner(scheduleGroup, SWT.BORDER);
			// Selection 6, minimum 1, maximum 168 hours, no decimal digits, step 1 and page step
			// 6, so the interval runs from one hour to one week.
			hoursSpinner.setValues(6, 1, 168, 0, 1, 6);
		}
		Button applyButton = new Button(scheduleGroup, SWT.PUSH);
		applyButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "DownloadManagementPage.apply.text"));
		applyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// Saving comes first; if it throws, the scheduler is left as it was, and the
					// error is shown instead of propagating.
					saveSchedule();
					schedule();
				} catch (Throwable t) {
					SupportUtil.handleReportableError(getShell(), ResourceBundleUtil.getResourceString(resourceBundle,
							"DownloadManagementPage.error.schedule"), t.getMessage(), t);
				}
			}
		});

		// download now, or one group only
		Composite buttons = new Composite(parent, SWT.NONE);
		buttons.setLayout(new GridLayout(3, false));
		Button runButton = new Button(buttons, SWT.PUSH);
		runButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "DownloadManagementPage.run.text"));
		runButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				runNow();
			}
		});
		Button groupButton = new Button(buttons, SWT.PUSH);
		groupButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "DownloadManagementPage.group.text"));
		groupButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The log is refreshed once open() returns, to show what the group download wrote.
				new GroupSelectionDialog(job).open();
				refreshLog();
			}
		});
		Button detailsButton = new Button(buttons, SWT.PUSH);
		detailsButton.setText(ResourceBundleUtil.getResourceString(resourceBundle, "DownloadManagementPage.log.text"));
		detailsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// logModel is assigned further down in this method, but this listener only runs on
				// a later click, by which time it is set.
				logModel.getEditAction().actionPerformed(null);
			}
		});

		// job log
		logModel = new JobLogManagerModel(new JobLogManager(new HibernatePaginator(null, 0, 1)));
		logTable = new PaginableTable(parent, SWT.NONE, logModel);
		logTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Any failure is reported in a dialog rather than thrown, so the page still finishes
		// building.
		refreshLog();

		// help
		Label help = new Label(parent, SWT.WRAP);
		// Reads a public static HELP_MESSAGE field of the job's runtime class by reflection; if it
		// is missing, the exception escapes the constructor, and a null value shows as "null".
		help.setText(String.valueOf(job.getClass().getField("HELP_MESSAGE").get(null)));
		help.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
	}

	private String prefKey(String name) {
		// Keys are per job class, e.g. "<job class name>.schedule.hours", so several download
		// pages keep separate schedules.
		return new StringBuffer(job.getClass().getName()).append(".schedule.").append(name).toString();
	}

	private void loadSchedule() throws Exception {
		IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();
		// With no saved values the store's defaults apply: unscheduled, and a daily time of 00:00.
		scheduleButton.setSelection(store.getBoolean(prefKey("enabled")));
		if (timeText != null) {
			timeText.setTime(store.getInt(prefKey("hour")), store.getInt(prefKey("minute")), 0);
		} else if (store.contains(prefKey("hours"))) {
			hoursSpinner.setSelection(store.getInt(prefKey("hours")));
		}
		schedule();
	}

	private void saveSchedule() throws Exception {
		IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();
		store.setValue(prefKey("enabled"), scheduleButton.getSelection());
		if (timeText != null) {
			store.setValue(prefKey("hour"), timeText.getHours());
			store.setValue(prefKey("minute"), timeText.getMinutes());
		} else {
			store.setValue(prefKey("hours"), hoursSpinner.getSelection());
		}
		((PreferenceStore) store).save();
	}

	/**
	 * Puts the job into the scheduler with the trigger of the saved schedule,
	 * or takes it out when no schedule is set.
	 */
	private void schedule() throws Exception {
		Scheduler sched = SchedulerUtil.getDefaultScheduler();
		JobDetail detail = job.createJobDetail();
		// Removing any old registration first lets a changed schedule replace the old trigger, and
		// leaves the job unregistered when scheduling is switched off.
		sched.deleteJob(detail.getName(), detail.getGroup());
		if (!scheduleButton.getSelection()) {
			return;
		}
		String triggerName = detail.getName() + ".trigger";
		Trigger trigger = null;
		if (timeText != null) {
			// Quartz cron fields are seconds, minutes, hours, day of month, month and day of week;
			// 07:30 gives "0 30 7 * * ?", which fires at 07:30:00 every day.
			trigger = new CronTrigger(triggerName, detail.getGroup(), new StringBuffer("0 ")
					.append(timeText.getMinutes()).append(" ").append(timeText.getHours()).append(" * * ?").toString());
		} else {
			// Repeats without end, every hours × 3,600,000 ms; the default of 6 hours gives
			// 21,600,000 ms between runs.
			trigger = new SimpleTrigger(triggerName, detail.getGroup(), SimpleTrigger.REPEAT_INDEFINITELY,
					hoursSpinner.getSelection() * 3600000L);
		}
		sched.scheduleJob(detail, trigger);
		PluginLogManager.getLogger(DownloadManagementPage.class).info("scheduled " + trigger);
	}

	private void runNow() {
		try {
			Scheduler sched = SchedulerUtil.getDefaultScheduler();
			JobDetail detail = job.createJobDetail();
			// When scheduling is off, schedule() has deleted the job, so it is stored here as
			// durable, which lets it stay with no trigger, and triggerJob has something to fire.
			if (sched.getJobDetail(detail.getName(), detail.getGroup()) == null) {
				detail.setDurability(true);
				sched.addJob(detail, false);
			}
			sched.triggerJob(detail.getName(), detail.getGroup());
			// Forks the monitor onto another thread with cancel enabled, and blocks until the
			// JobMonitor runnable returns.
			new ProgressMonitorDialog(getShell()).run(true, true, new JobMonitor(job.getClass(), 2000));
		} catch (Throwable t) {
			SupportUtil.handleReportableError(getShell(), ResourceBundleUtil.getResourceString(resourceBundle,
					"error.downloading"), t.getMessage(), t);
		}
		// Runs even after a failure, so the log shows whatever the job recorded.
		refreshLog();
	}

	private void refreshLog() {
		try {
			// A new query on each refresh, newest log entries first by lastupdate.
			logTable.setQuery(ORMUtil.getSession().createQuery("from GvJobLog order by lastupdate desc"));
			logTable.refresh();
		} catch (Throwable t) {
			// Display.getCurrent() is non-null only on the UI thread; every caller here runs on
			// it.
			SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(), ResourceBundleUtil
					.getResourceString(resourceBundle, "error.unknown"), t.getMessage(), t);
		}
	}
}
