package com.dorvira.common.dao;

import com.dorvira.common.exporter.DatabaseExporter;
import com.dorvira.common.orm.dao.RootDAO;
import com.dorvira.common.orm.util.ORMUtil;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Data access classes for the gv_job_log table.
 * 
 */
public class JobLogDAO extends RootDAO {
	public JobLogDAO() throws Exception {
		super();
	}

	/**
	 * Find the maximum work completed done for a job.
	 * 
	 * @param jobDesc
	 *            job description.
	 * @return maximum work completed
	 * @throws Exception
	 */
	public int findMaxWorkCompleted(String jobDesc) throws Exception {
		int max = 0;
		if( jobDesc != null && jobDesc.length() > 0 ) {
			Session session = ORMUtil.getSession();
			Query query = session
					.createQuery(
							"select max(workCompleted) from GvJobLog where jobDescription = :jobDesc");
			query.setString("jobDesc", jobDesc);
			List list = query.list();
			if (list != null && list.size() == 1) {
				Integer integer = (Integer) list.get(0);
				if (integer != null) {
					max = integer.intValue();
				}
			}
		}
		return max;
	}

	/**
	 * Delete old records.
	 * 
	 * @param oldestDate
	 *            oldest date that the records should be kept.
	 * @throws Exception
	 */
	public void deleteOldRecords(Date oldestDate) throws Exception {
		if( oldestDate == null ) {
			return;
		} 
		Session session = ORMUtil.getSession();
		Query query = session.createQuery(
				new StringBuffer("delete GvJobLog where lastupdate  < '").append(DatabaseExporter.printDate(oldestDate)).append(" 00:00:00'").toString());
		query.executeUpdate();
	}
}
