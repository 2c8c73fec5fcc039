/*
 * Holds one job-log row: the job's status code, timing, work counts and completion details.
 * getLongStatus turns the code into words for display and for toString, and the setter of the
 * details cuts them to the length the row allows.
 */
package com.dorvira.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the gv_job_log table: the outcome of a run of a job.
 */
public class GvJobLog implements Serializable {

	/**
	 * The status codes are single letters; getLongStatus maps each of the five to a word.
	 */
	public static final String STATUS_BEGIN = "B";

	public static final String STATUS_SUCCESS = "S";

	public static final String STATUS_PARTIAL_SUCCESS = "P";

	public static final String STATUS_FAILURE = "F";

	public static final String STATUS_CANCELED = "C";

	/**
	 * The setter of the details keeps at most this many characters.
	 */
	public static final int MAX_COMPLETION_DESC_LENGTH = 4000;

	private Integer id;

	private String jobDescription;

	private String status;

	private Date lastupdate;

	private Long elapsedTime;

	private Integer totalWork;

	private Integer workCompleted;

	private String completionDetails;

	private Integer version;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getJobDescription() {
		return jobDescription;
	}

	public void setJobDescription(String jobDescription) {
		this.jobDescription = jobDescription;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the status in words.
	 */
	public String getLongStatus() {
		// A code not among the five, or null, is returned as it is.
		if (STATUS_BEGIN.equals(status)) {
			return "Started";
		} else if (STATUS_SUCCESS.equals(status)) {
			return "Success";
		} else if (STATUS_PARTIAL_SUCCESS.equals(status)) {
			return "Partial success";
		} else if (STATUS_FAILURE.equals(status)) {
			return "Failure";
		} else if (STATUS_CANCELED.equals(status)) {
			return "Canceled";
		}
		return status;
	}

	public Date getLastupdate() {
		return lastupdate;
	}

	public void setLastupdate(Date lastupdate) {
		this.lastupdate = lastupdate;
	}

	public Long getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(Long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public Integer getTotalWork() {
		return totalWork;
	}

	public void setTotalWork(Integer totalWork) {
		this.totalWork = totalWork;
	}

	public Integer getWorkCompleted() {
		return workCompleted;
	}

	public void setWorkCompleted(Integer workCompleted) {
		this.workCompleted = workCompleted;
	}

	public String getCompletionDetails() {
		return completionDetails;
	}

	public void setCompletionDetails(String completionDetails) {
		// Null and texts of up to 4000 characters are stored unchanged; a text of 4500 characters
		// keeps its first 4000.
		this.completionDetails = completionDetails == null || completionDetails.length() <= MAX_COMPLETION_DESC_LENGTH
				? completionDetails : completionDetails.substring(0, MAX_COMPLETION_DESC_LENGTH);
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String toString() {
		// Builds one line per field; a null field prints as "null", and work 3 of 10 prints as
		// "work completed=3/10".
		return new StringBuffer("date=").append(lastupdate).append("\njob=").append(jobDescription)
				.append("\nstatus=").append(getLongStatus()).append("\nelapsed time=").append(elapsedTime)
				.append("\nwork completed=").append(workCompleted).append("/").append(totalWork)
				.append("\ndetails=").append(completionDetails).toString();
	}
}
