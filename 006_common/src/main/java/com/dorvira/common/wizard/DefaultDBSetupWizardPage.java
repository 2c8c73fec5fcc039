/*
 * Drives a wizard page where the user picks a directory for a local database, checks it for free
 * space and writability, and on finish creates the database and tables or copies sample data
 * there, then writes two custom configuration files derived from sample files. Entering a
 * directory with Enter, via the browse dialog or through setFilterPath sets
 * doPostDataEntryProcessing. performFinish reads the sample checkbox, runs postDataEntryProcessing
 * to probe the directory and set the createDB, dropTables, createTables and loadSampleData flags,
 * then carries out the flagged steps in that order. performCancel reads the same flags and dir to
 * undo what it can and deletes the generated configuration files.
 */
package com.dorvira.common.wizard;

import com.dorvira.common.db.DBErrorHandler;
import com.dorvira.common.db.DBUtil;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.orm.GVORMConstant;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.SchedulerUtil;
import com.dorvira.common.ui.GVCommonUIConstant;
import com.dorvira.common.ui.util.DialogUtil;
import com.dorvira.common.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for setting up standalone default database settings
 */
public class DefaultDBSetupWizardPage extends GVWizardPage {
	/**
	 * Token searched for in the sample configuration files and replaced by the chosen database
	 * directory in createCustomConfig.
	 */
	public static String DATABASE_DIRECTORY_PLACEHOLDER = "%%DATABASE_DIRECTORY%%";
	/**
	 * Threshold in bytes (500,000,000), compared with free space converted to bytes; the warning
	 * divides it by 1,000,000 and shows 500.
	 */
	public static long RECOMMENDED_SPACE = 500000000;
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("GVCommonUIExt");
	private static ResourceBundle sqlBundle = ResourceBundle.getBundle(GVCommonUIConstant.SQL_PROPERTY_FILENAME);
	
	private boolean dropTable = false;
	private String dir = null;
	private Text dirText = null;
	private Button loadSampleButton = null;
	private DirectoryDialog dlg = null;
	private String filter = null;
	private String sampleDataDirectory = null;
	private String sampleDBConfigFullPath = null;
	private String sampleSchedulerConfigFullPath = null;
	private boolean createDB = false;
	private boolean createTables = false;
	private boolean dropTables = false;
	private boolean loadSampleData = false;
	private boolean doPostDataEntryProcessing = false;
	/**
	 * Starts false, so performFinish fails unless post-processing or a successful browse selection
	 * sets it to true.
	 */
	private Boolean postStatus = new Boolean(false);
	
	
	/**
	 * Constructor
	 */
	public DefaultDBSetupWizardPage(String sampleDataDir, String sampleDBConfigFullPath, String sampleSchedulerConfigFullPath) {
		super("DefaultDBSetup");
		
		this.sampleDataDirectory = sampleDataDir;
		this.sampleDBConfigFullPath = sampleDBConfigFullPath;
		this.sampleSchedulerConfigFullPath = sampleSchedulerConfigFullPath;
		this.setTitle(ResourceBundleUtil.getResourceString(resourceBundle, "defaultDBSetupWizard.title"));
		this.setDescription(ResourceBundleUtil.getResourceString(resourceBundle, "defaultDBSetupWizard.desc"));
		
		// The page stays incomplete until a directory passes the space and writability checks.
		this.setPageComplete(false);
	}

	
	/**
	 * Define contents
	 */
	public void createControl(Composite parent) {
		Composite compo = new Composite(parent, SWT.NONE);
		
		// Six columns: the label takes one, the text field spans four and the browse button one,
		// so the checkbox and its label wrap to a second row.
		compo.setLayout(new GridLayout(6, false));
		Label label = new Label(compo, SWT.NONE);
		label.setText(ResourceBundleUtil.getResourceString(resourceBundle, "label.directory"));
		dirText = new Text(compo, SWT.BORDER);
		// filter holds a path handed to setFilterPath before the controls existed; it is applied
		// here and, if the space check passes, the page completes at once.
		if (filter != null) {
			dirText.setText(filter);
			if (checkSpace(dirText.getText())) {
				this.doPostDataEntryProcessing = true;
				this.setPageComplete(true);
			}
		}

		Listener listener = new Listener() {
			public void handleEvent(Event event){
				setMessage(ResourceBundleUtil.getResourceString(resourceBundle, "message.directoryDataEntry"));
			}
		};
		dirText.addListener(SWT.Modify, listener);
		
		KeyAdapter keyAdapter = new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Only Enter triggers validation; other keys just fire the Modify listener above.
				if (e != null && e.keyCode == SWT.CR) {
					if (!checkSpace(dirText.getText())) {
						setPageComplete(false);
						return;
					}
					
					// The key event's doit carries the writability result, and only a writable
					// directory completes the page.
					e.doit = FileUtil.isWritableDirectory(dirText.getText());
					
					if (e.doit) {
						setPageComplete(true);
						doPostDataEntryProcessing = true;
					}
				}
			}
		};
		dirText.addKeyListener(keyAdapter);
		
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 4;
		dirText.setLayoutData(data);
		Button button = new Button(compo, SWT.PUSH);
		button.setText(ResourceBundleUtil.getResourceString(resourceBundle, "label.browse"));
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
				dlg.setFilterPath(dirText.getText());
				dlg.setText(ResourceBundleUtil.getResourceString(resourceBundle, "defaultDBSetupWizard.title"));
				dlg.setMessage(ResourceBundleUtil.getResourceString(resourceBundle, "defaultDBSetupWizard.selectDirectory"));
				String dir = dlg.open();
				if (dir != null) {
					// A selected directory goes through the same space check as typed input before
					// it is accepted.
					if (!checkSpace(dir)) {
						setPageComplete(false);
						return;
					}
					if (FileUtil.isWritableDirectory(dir)) {
						dirText.setText(dir);
						try {
							File directory = new File(dirText.getText());
							if (directory.isDirectory()) {
								directory.delete();
							}
						}
						catch (Throwable t) {
							// do nothing
						}

						doPostDataEntryProcessing = true;
						setPageComplete(true);
						// Unlike the Enter path, a browse selection sets postStatus to true
						// directly.
						postStatus = new Boolean(true);
					}
				}
			}
		});
		
		loadSampleButton = new Button(compo, SWT.CHECK);
		Label sampleLabel = new Label(compo, SWT.NONE);
		sampleLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle, "defaultDBSetupWizard" +
				".loadSample.label"));
		
		this.setControl(compo);
	}
	
	
	/**
	 * Utility method to check for adequate empty space in supplied directory
	 */
	private boolean checkSpace(String dir) {
		boolean proceed = true;
		
		try {
			// FileSystemUtils.freeSpaceKb reports kilobytes, so multiplying by 1024 gives bytes
			// for comparison with RECOMMENDED_SPACE.
			long free = FileSystemUtils.freeSpaceKb(dir) * 1024; // freeSpace is KB on Unix before commons-io 2.16
			// Example: 195,312 KB free gives 199,999,488 bytes, below the threshold, so the
			// confirmation shows 500, the directory and 199; declining makes the check fail.
			if (free < RECOMMENDED_SPACE) {
				String[] args = { Long.toString(RECOMMENDED_SPACE / 1000000), dir, Long.toString(free / 1000000) };
				if (!DialogUtil.openConfirm(ResourceBundleUtil.getResourceString(resourceBundle, "DefaultLogSetupWizardPage.confirm.tooLittleSpace", args))) {
					proceed = false;
				}
			}
		}
		catch (Throwable t) {
			// Any failure while measuring space is only logged, and proceed stays true, so the
			// check passes.
			PluginLogManager.getLogger(DefaultDBSetupWizardPage.class).info(t.getMessage(), t);
		}
		
		return proceed;
	}
	

	/**
	 * Set default path
	 */
	public void setFilterPath(String filter) {
		// Before createControl runs, dirText and dlg are still null, so only filter is stored for
		// later use.
		if (this.dirText != null) {
			this.dirText.setText(filter);
		}
		if (this.dlg != null) {
			this.dlg.setFilterPath(filter);
		}
		this.filter = filter;
		// Marks the page for post-processing even though no validation ran on this path.
		this.doPostDataEntryProcessing = true;
	}
	
	
	/**
	 * Set location of sample data
	 */
	public void setSampleDataDirectory(String file) {
		this.sampleDataDirectory = file;
	}
	
	
	/**
	 * Coordinate cancel activities for this page
	 */
	public boolean performCancel() {
		PluginLogManager.getLogger(DefaultDBSetupWizardPage.class).info("... performing cancellation ops");
		
		// If the parent cancel refuses, no cleanup is done and cancellation is rejected.
		if (!super.performCancel()) {
			return false;
		}
		
		// These flags and dir are set only by postDataEntryProcessing, so a cancel before finish
		// skips both branches and only removes the configuration files.
		if (createDB || loadSampleData) {
			// Ask the user to delete the database directory manually
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					String[] args = { dir };
					DialogUtil.openInformation(ResourceBundleUtil.getResourceString(resourceBundle, "message.deleteDirectory", args));
				}
			});
		}
		else if (createTables) {
			// Drop the tables to return the file to its pristine state
			try {
				// When the tables were created in an existing database, dropping them restores
				// that database; a created database or copied sample cannot be undone here.
				this.dropTables(dir);
			} 
			catch (InstantiationException e) {
				DBErrorHandler.handleError(e);
			} 
			catch (IllegalAccessException e) {
				DBErrorHandler.handleError(e);
			} 
			catch (ClassNotFoundException e) {
				DBErrorHandler.handleError(e);
			} 
			catch (SQLException e) {
				DBErrorHandler.handleError(e);
			}
		}
		
		removeCustomConfig(sampleDBConfigFullPath, GVORMConstant.CUSTOM_CONFIG_FILENAME);
		removeCustomConfig(sampleSchedulerConfigFullPath, SchedulerUtil.CUSTOM_CONFIG_FILENAME);
		
		return true;
	}
	

	/**
	 * Coordinate finish activities for this page
	 */
	public boolean performFinish() {
		PluginLogManager.getLogger(DefaultDBSetupWizardPage.class).info("... performing setup");
		
		// syncExec runs on the SWT display thread and waits, which lets widgets be read from here;
		// the checkbox must be read first because postDataEntryProcessing uses loadSampleData.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				loadSampleData = loadSampleButton.getSelection();
			}
		});
		
		if (doPostDataEntryProcessing) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					if (postDataEntryProcessing(dirText.getText())) {
						postStatus = new Boolean(true);
					}
					else {
						setPageComplete(false);
						postStatus = new Boolean(false);
					}
				}
			});
		}
		
		// A false status stops finish before any database work; the page has already been marked
		// incomplete.
		if (postStatus != null && !postStatus.booleanValue()) {
			return postStatus.booleanValue();
		}
		
		boolean status = false;
	
		try {
			// The steps run in a fixed order: create database, drop tables, create tables, copy
			// sample data, then the two configuration files; any false return ends finish early.
			if (this.createDB) {
				if (!DBUtil.createDB(dir)) {
					return false;
				}
			}
			
			if (this.dropTables) {
				if (!dropTables(dir)) {
					return false;
				}
			}
			if (this.createTables) {
				if (!createTables(dir)) {
					return false;
				}
			}

			if (this.loadSampleData) {
				if (!loadSampleData(dir, this.sampleDataDirectory)) {
					return false;
				}
			}
			
			if (!createCustomConfig(dir, sampleDBConfigFullPath, GVORMConstant.CUSTOM_CONFIG_FILENAME)) {
				return false;
			}
			
			if (!createCustomConfig(dir, sampleSchedulerConfigFullPath, SchedulerUtil.CUSTOM_CONFIG_FILENAME)) {
				return false;
			}
			
			status = true;
		}
		catch (Throwable t) {
			DBErrorHandler.handleError(t);
		}
		finally {
			try {
				// Runs on every exit, including the early returns above, so the database at dir is
				// shut down after setup.
				DBUtil.shutdownDB(dir);
			}
			catch (Throwable t) {
				PluginLogManager.getLogger(DefaultDBSetupWizardPage.class).error(t.getMessage(), t);
			}
		}
		
		return status;
	}
	
	
	/**
	 * Utility method to build the custom configuration filename in the directory of the sample file
	 */
	private String getCustomConfigFilename(String sampleConfigFullPath, String filename) {
		// A null input yields null, which removeCustomConfig treats as nothing to delete.
		if (sampleConfigFullPath == null || filename == null) {
			return null;
		}
		
		// getFullPath keeps the trailing separator, so "/opt/app/conf/sample.cfg" with
		// "custom.cfg" becomes "/opt/app/conf/custom.cfg".
		StringBuffer sampleDBConfigFile = new StringBuffer(String.valueOf(FilenameUtils.getFullPath(sampleConfigFullPath)));
		sampleDBConfigFile.append(filename);
		return sampleDBConfigFile.toString();
	}
	
	
	/**
	 * Utility method to remove temporary custom configuration file for database settings
	 */
	private void removeCustomConfig(String sampleConfigFullPath, String filename) {
		String customFile = getCustomConfigFilename(sampleConfigFullPath, filename);
		
		if (customFile != null) {
			File file = new File(customFile);
			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	
	/**
	 * Utility method to create custom configuration settings for the database by replacing 
	 * 	placeholder with actual database directory
	 */
	private boolean createCustomConfig(String dbDir, String sampleConfigFullPath, String filename) throws Exception {
		boolean proceed = true;
		FileInputStream in = null;
		FileOutputStream out = null;
		
		File sample = new File(sampleConfigFullPath);
		// A missing sample file is reported by exception, so performFinish's catch handles it.
		if (!sample.exists()) {
			proceed = false;
			throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "reason.fileNotFound"));
		}
		
		String customDBConfigFile = getCustomConfigFilename(sampleConfigFullPath, filename);
		
		try {
			in = new FileInputStream(sampleConfigFullPath);
			out = new FileOutputStream(customDBConfigFile);
			
			List list = IOUtils.readLines(in);
			String line;
			for (int i = 0; i < list.size(); i++) {
				line = (String) list.get(i);
				// Only the first line containing the placeholder is rewritten; within that line
				// every occurrence is replaced.
				if (line.indexOf(DATABASE_DIRECTORY_PLACEHOLDER) > -1) {
					// The regex "\\\\" matches one backslash, so "C:\data\db" is written as
					// "C:/data/db".
					line = line.replaceAll(DATABASE_DIRECTORY_PLACEHOLDER, dbDir.replaceAll("\\\\", "/"));
					list.set(i, line);
					break;
				}
			}
			
			// Lines are written with "\n" separators regardless of the platform.
			IOUtils.writeLines(list, "\n", out);
		}
		catch (Exception t) {
			proceed = false;
			throw t;
		}
		finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}

		return proceed;
	}
	
	
	/**
	 * Utility method to decide which setup operations are needed for the chosen directory
	 */
	private boolean postDataEntryProcessing(String directory) {
		// Snapshot of the checkbox value stored by performFinish; the field itself may be cleared
		// below.
		boolean loadSample = this.loadSampleData;
	
		// Cleared so that a later finish does not probe the directory again unless a new directory
		// is entered.
		this.doPostDataEntryProcessing = false;
		boolean proceed = true;
		// dir is stored here for later use by performFinish and performCancel.
		this.dir = directory;
		
		try {
			if (this.isDBExisted(directory)) {
				if (this.isTablesExisted(directory)) {
					boolean toDelete = DialogUtil.openQuestion(ResourceBundleUtil.getResourceString(resourceBundle, "question.deleteOldTables"));
					if (toDelete) {
						// When sample data is chosen, no table flags are set and only the sample
						// copy runs.
						if (!loadSample) {
							dropTables = true;
							createTables = true;
						}
					}
					else {
						// Keeping the old tables also cancels the sample copy so the existing data
						// is not overwritten.
						loadSampleData = false;
					}
				}
				else {
					if (!loadSample) {
						createTables = true;
					}
				}
			}
			else {
				// Without an existing database both creation flags are set unless sample data is
				// chosen.
				if (!loadSample) {
					createDB = true;
					createTables = true;
				}
			}
		}
		catch (ClassNotFoundException e) {
			proceed = false;
			DBErrorHandler.handleError(e);
		}
		catch (InstantiationException e) {
			proceed = false;
			DBErrorHandler.handleError(e);
		}
		catch (SQLException e) {
			proceed = false;
			DBErrorHandler.handleError(e);
		}
		catch (Throwable e) {
			proceed = false;
			DBErrorHandler.handleError(e);
		}
		finally {
			try {
				// The probe connections are shut down so the setup steps in performFinish start
				// from a closed database.
				DBUtil.shutdownDB(directory);
			}
			catch (Throwable t) {
				PluginLogManager.getLogger(DefaultDBSetupWizardPage.class).error(t.getMessage(), t);
			}
		}
		
		return proceed;
	}
	
	
	/**
	 * Function to drop the tables
	 */
	private boolean dropTables(String dir) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		boolean success = false;
		Connection conn = null;
		Statement stmt = null;
		String sql = null;
		Iterator it;
		
		try {
			conn = DBUtil.getConnection(dir);
			it = ResourceBundleUtil.getResourceStrings(sqlBundle, "sql.dropTable");
			// Auto-commit is off so every drop statement is committed together once the loop
			// finishes.
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			if (it != null) {
				while (it.hasNext()) {
					sql = (String)it.next();
					PluginLogManager.getLogger(DefaultDBSetupWizardPage.class).debug("Executing " + sql);
					try {
						stmt.execute(sql);
					}
					catch (SQLException e) {
						// A "does not exist" error is swallowed, so dropping tables that are
						// absent still succeeds; any other error aborts before the commit.
						if (e.getMessage().indexOf("does not exist") <= -1) {
							// Interested only in "table cannot be found" situation
							throw e;
						}
					}
				}
				
				conn.commit();
				
				return true;
			}
		}
		finally {
			if (stmt != null) {
				stmt.close();
			}
			DBUtil.releaseConnection(conn);
		}
		
		// Reached only when the bundle supplies no statements, which yields false.
		return success;
	}
	
	
	/**
	 * Function to create the tables
	 */
	private boolean createTables(String dir) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		boolean success = false;
		Connection conn = null;
		Statement stmt = null;
		String sql = null;
		Iterator it;
		int[] status;
		
		try {
			conn = DBUtil.getConnection(dir);
			it = ResourceBundleUtil.getResourceStrings(sqlBundle, "sql.createTable");
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			if (it != null) {
				while (it.hasNext()) {
					sql = (String)it.next();
					PluginLogManager.getLogger(DefaultDBSetupWizardPage.class).debug("Executing " + sql);
					// All create statements go into one batch, and the transaction commits only if
					// every one succeeds.
					stmt.addBatch(sql);
				}
				
				status = stmt.executeBatch();
				
				// Example: statuses {0, 0, EXECUTE_FAILED} give false; {0, 0, 0} give true; an
				// empty batch leaves success false.
				for (int i = 0; i < status.length; i++) {
					if (status[i] == Statement.EXECUTE_FAILED) {
						success = false;
						break;
					}
					success = true;
				}
				
				if (success) {
					conn.commit();
				}
				
				return success;
			}
		}
		finally {
			if (stmt != null) {
				stmt.close();
			}
			DBUtil.releaseConnection(conn);
		}
		
		return success;
	}
	
	
	/**
	 * Utility method to load sample data files
	 */
	private boolean loadSampleData(String dir, String sampleDir) throws Exception {
		boolean success = false;
		
		if (dir == null ||
			sampleDir == null) {
			throw new IllegalArgumentException(ResourceBundleUtil.getResourceString(resourceBundle, "error.nullParameter"));
		}
		
		File sample = new File(sampleDir);
		if (!sample.exists()) {
			throw new Exception(ResourceBundleUtil.getResourceString(resourceBundle, "reason.fileNotFound"));
		}
		
		File sampleTarget = new File(dir);

		// FileUtils.copyDirectory copies the contents of the sample directory into dir and creates
		// dir if needed.
		FileUtils.copyDirectory(sample, sampleTarget);
		success = true;
		
		return success;
	}

	
	/**
	 * Function to check if tables exist
	 */
	private boolean isTablesExisted(String dir) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		Connection conn = null;
		Statement stmt = null;
		String sql = null;
		Iterator it;
		boolean exist = false;
		
		try {
			conn = DBUtil.getConnection(dir);
			it = ResourceBundleUtil.getResourceStrings(sqlBundle, "sql.checkTable");
			stmt = conn.createStatement();
			if (it != null) {
				while (it.hasNext()) {
					try {
						sql = (String)it.next();
						PluginLogManager.getLogger(DefaultDBSetupWizardPage.class).debug("Executing " + sql);
						// Each check query fails with an SQLException when its table is missing; a
						// failure moves on to the next query.
						stmt.executeQuery(sql);
						exist = true;
					}
					catch (SQLException e) {
						// do nothing
						continue;
					}
					
					// The first query that succeeds sets exist and ends the loop.
					break;	// At least one table exists
				}
			}
		}
		finally {
			if (stmt != null) {
				stmt.close();
			}
			DBUtil.releaseConnection(conn);
		}
		
		return exist;
	}
		
	
	/**
	 * Function to check DB existence
	 */
	private boolean isDBExisted(String dir) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
		boolean exist = false;
		Connection conn = null;
		
		try {
			// A successful connection is taken as proof that the database exists.
			conn = DBUtil.getConnection(dir);
			exist = true;
		}
		catch (SQLException e) {
			// Only an error whose message contains "not found" counts as a missing database; any
			// other SQLException is rethrown to the caller.
			if (e.getMessage().indexOf("not found") <= -1) {
				throw e;		// Only a "not found" error means the database does not exist
			}
		}
		finally {
			DBUtil.releaseConnection(conn);
		}
		
		return exist;
	}
}
