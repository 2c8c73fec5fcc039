/*
 * Checks DBUtil.checkDB on a new database holding one table. The check passes while the files are
 * whole and throws SQLException once the table's data file has been deleted while the database was
 * shut down.
 */
package com.dorvira.common.db;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A database with table T; returns the file that holds T's rows. */
	private File createDB(String dir) throws Exception {
		DBUtil.createDB(dir);
		Connection conn = DBUtil.getConnection(dir);
		Statement st = conn.createStatement();
		st.execute("create table t(a int)");
		st.execute("insert into t values (1)");
		// The catalog gives T's conglomerate number, and Derby keeps the table's rows in seg0
		// under c plus that number in hex, plus .dat.
		ResultSet rs = st.executeQuery("select conglomeratenumber from sys.sysconglomerates c, "
				+ "sys.systables t where c.tableid = t.tableid and t.tablename = 'T'");
		rs.next();
		File data = new File(dir, "seg0/c" + Long.toHexString(rs.getLong(1)) + ".dat");
		DBUtil.releaseConnection(conn);
		// The shutdown closes the data file, so the caller can delete it.
		DBUtil.shutdownDB(dir);
		return data;
	}

	@Test
	public void checkDBPassesASoundDatabase() throws Exception {
		String dir = new File(tmp.getRoot(), "sound").getPath();
		createDB(dir);
		Connection conn = DBUtil.getConnection(dir);
		try {
			DBUtil.checkDB(conn);
		} finally {
			DBUtil.releaseConnection(conn);
			DBUtil.shutdownDB(dir);
		}
	}

	@Test(expected = java.sql.SQLException.class)
	public void checkDBReportsATableWhoseDataFileIsLost() throws Exception {
		String dir = new File(tmp.getRoot(), "damaged").getPath();
		File data = createDB(dir);
		// If the file stays, the database is sound, and the IllegalStateException fails the test
		// instead of letting it pass without any damage.
		if (!data.delete()) {
			throw new IllegalStateException("could not remove " + data);
		}
		Connection conn = DBUtil.getConnection(dir);
		try {
			DBUtil.checkDB(conn);
		} finally {
			DBUtil.releaseConnection(conn);
			DBUtil.shutdownDB(dir);
		}
	}
}
