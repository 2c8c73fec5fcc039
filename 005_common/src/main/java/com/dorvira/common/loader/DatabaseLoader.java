package com.dorvira.common.loader;

import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Loads Global Vestor database tables based on its respective input file.
 *
 */
public class DatabaseLoader extends AbstractLoader {

	/**
	 * Constructor for data loader.
	 */
	public DatabaseLoader(String tableName) {
		super(tableName);

	}


	/**
	 * Load file data into the current table. It is important to note that this method Does Not Check
	 * for existing records!
	 *
	 * @param fileDirectory  directory of the table's data input file.
	 * @return Collection any exceptions encountered during loading.
	 */
	public Collection load(String fileDirectory) {

		Collection exceptionList = null;

		exceptionList = super.load(fileDirectory);

		//if there are any exceptions in the superclass, then bail out now
		if (exceptionList != null && exceptionList.size() > 0) {
			return exceptionList;
		}


		String fileName = constructFilename(fileDirectory);
		Connection conn = null;
		Statement stmt = null;

		ArrayList exceptions = new ArrayList();

		try {
			DatabaseLoader.checkReadableFile(fileName);

			// The file name is wrapped in single quotes and substituted into the statement from
			// sqlResourceBundle keyed sql.importTable plus the table name.
			String args[] = {
				new StringBuffer("'").append(fileName).append("'").toString()
			};

			String sql = ResourceBundleUtil.getResourceString
					(sqlResourceBundle, new StringBuffer("sql.importTable.").append(tableName).toString(), args);

			PluginLogManager.getLogger(DatabaseLoader.class).debug("** sql: " + sql);

			//create our sql statement
			conn = ORMUtil.getSession().connection();
			// Auto-commit is turned off so the whole import can be rolled back.
			conn.setAutoCommit(false);

			stmt = conn.createStatement();

			stmt.execute(sql);

			//retrieve any warnings
			SQLWarning warning = stmt.getWarnings();

			// Any warning counts as failure: the import is rolled back and the warning returned
			// with the errors.
			if (warning == null) {
				conn.commit();
			}
			else {
				exceptions.add(warning);
				conn.rollback();
			}

		}
		catch (Throwable t) {
			exceptions.add(t);
			if (conn != null) {
				try {
					conn.rollback();
				}
				catch (SQLException e) {
					//do nothing
				}
			}

		}
		finally {
			// Only the statement is closed here; the connection comes from the ORM session.
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (SQLException e) {
					//do nothing
				}
			}
		}

		return exceptions;
	}

}
