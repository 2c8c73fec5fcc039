/*
 * Static helpers for an embedded Derby database located by a directory path. Connection URLs are
 * built from one prefix plus the directory, with optional create or shutdown attributes. On an
 * open connection, Derby system procedures set database properties, freeze and unfreeze writes,
 * compress the tables listed in a SQL resource bundle, and check table consistency. Callers open
 * with getConnection or createDB, pass that connection to the procedure helpers, and release it
 * with releaseConnection. Most of those helpers return silently on a null connection.
 */
package com.dorvira.common.db;

import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.resource.ResourceBundleUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.ResourceBundle;

public class DBUtil
{
	/**
	 * Loaded once when the class initializes, so a missing bundle makes the class unusable rather
	 * than failing a single call.
	 */
	private static ResourceBundle sqlBundle = ResourceBundle
			.getBundle(GVDBConstant.SQL_PROPERTY_FILENAME);
	private static String DRIVER_NAME = "org.apache.derby.jdbc.EmbeddedDriver";
	private static String DRIVER_URL_PREFIX = "jdbc:derby:";

	public static Connection getConnection(String dir) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException
	{
		// Loading the embedded driver class registers it with DriverManager so the jdbc:derby: URL
		// can be resolved.
		Class.forName(DRIVER_NAME).newInstance();
		StringBuffer buf = new StringBuffer();
		buf.append(DRIVER_URL_PREFIX);
		buf.append(dir);
		// For example, dir "data/db" gives "jdbc:derby:data/db", which opens an existing database.
		String url = buf.toString();
		Connection conn = DriverManager.getConnection(url, "", "");
		return conn;
	}

	public static void releaseConnection(Connection conn)
	{
		if (conn != null)
		{
			try
			{
				// Close failures are swallowed, so releasing never throws.
				conn.close();
			}
			catch (SQLException e)
			{}
		}
	}

	public static boolean shutdownDB(String dir) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException
	{
		boolean shutdown = false;
		Connection conn = null;
		try
		{
			Class.forName(DRIVER_NAME).newInstance();

			StringBuffer buf = new StringBuffer();
			buf.append(DRIVER_URL_PREFIX);
			buf.append(dir);
			// The shutdown attribute makes Derby close the database, and Derby reports success by
			// throwing. The result is therefore decided in the catch, and any other SQL state
			// yields false.
			buf.append(";shutdown=true");
			String url = buf.toString();
			conn = DriverManager.getConnection(url, "", "");
			shutdown = true;
		}
		catch (SQLException e)
		{
			// Derby signals a successful single-database shutdown with SQLState 08006
			shutdown = "08006".equals(e.getSQLState());
		}
		finally
		{
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (SQLException e)
				{}
			}
		}
		return shutdown;
	}

	public static void setProperty(Connection conn, String property, String value) throws Exception
	{
		// Any null argument turns the call into a no-op rather than an error.
		if (conn == null || property == null || value == null)
		{
			return;
		}
		CallableStatement cs = null;
		try
		{
			// The procedure stores a database-wide property inside the database itself.
			cs = conn.prepareCall("call syscs_util.syscs_set_database_property(?, ?)");
			cs.setString(1, property);
			cs.setString(2, value);
			cs.execute();
		}
		finally
		{
			if (cs != null)
			{
				cs.close();
			}
		}
	}

	public static void setStatistics(Connection conn, boolean value) throws Exception
	{
		// For example, true stores the string "true" for derby.language.logQueryPlan.
		DBUtil.setProperty(conn, "derby.language.logQueryPlan", Boolean.toString(value));
	}

	public static boolean createDB(String dir) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException
	{
		boolean created = false;
		Connection conn = null;
		try
		{
			Class.forName(DRIVER_NAME).newInstance();

			StringBuffer buf = new StringBuffer();
			buf.append(DRIVER_URL_PREFIX);
			buf.append(dir);
			// create=true creates the database when it is absent and otherwise just connects. The
			// connection is closed at once, so true only means the URL was accepted.
			buf.append(";create=true");
			String url = buf.toString();
			conn = DriverManager.getConnection(url, "", "");
			created = true;
		}		
		finally
		{
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (SQLException e)
				{}
			}
		}
		return created;
	}
	
	public static void freezeDB(Connection conn) throws Exception
	{
		if (conn == null)
		{
			return;
		}
		CallableStatement cs = null;
		try
		{
			// Freezing blocks writes until unfreezeDB is called on the same database, so the two
			// calls must be paired.
			cs = conn.prepareCall("call syscs_util.syscs_freeze_database()");
			cs.execute();
		}
		finally
		{
			if (cs != null)
			{
				cs.close();
			}
		}
	}
	
	public static void unfreezeDB(Connection conn) throws Exception
	{
		if (conn == null)
		{
			return;
		}
		CallableStatement cs = null;
		try
		{
			cs = conn.prepareCall("call syscs_util.syscs_unfreeze_database()");
			cs.execute();
		}
		finally
		{
			if (cs != null)
			{
				cs.close();
			}
		}
	}
	
	
	public static void compressTables(Connection conn) throws Exception
	{
		if(conn == null)
		{
			return;
		}
		CallableStatement cs = null;		
		try
		{
			// Every string found under the key "sql.compressTable" is run as a callable statement,
			// and a null iterator means there is nothing to do.
			Iterator it = ResourceBundleUtil.getResourceStrings(sqlBundle, "sql.compressTable");
			// Autocommit is on while compressing and is set to false in the finally block,
			// whatever it was before the call.
			conn.setAutoCommit(true);
			if (it != null)
			{
				while (it.hasNext())
				{
					String sql = (String) it.next();
					PluginLogManager.getLogger(DBUtil.class).debug("Executing " + sql);					
					cs = conn.prepareCall(sql);

					cs.execute();
				}				
			}
		}
		finally
		{
			if (cs != null)
			{
				cs.close();
			}
			conn.setAutoCommit(false);
		}
	}	
	
	public static void checkDB(Connection conn) throws Exception
	{
		if (conn == null)
		{
			return;
		}
		PreparedStatement stmt = null;
		try
		{
			// syscs_check_table is evaluated once per returned row, covering user and system
			// tables, and it throws on an inconsistency. Reading every row without an exception
			// means all tables passed.
			stmt = conn.prepareStatement("select schemaname, tablename, "
					+ " syscs_util.syscs_check_table(schemaname, tablename) "
					+ " from sys.sysschemas s, sys.systables t "
					+ "where s.schemaid = t.schemaid");
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {} // Derby checks each table only as its row is read
		}
		finally
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
	}
}
