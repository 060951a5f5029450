package com.lantetia.upraise.models.scheduler;

import com.lantetia.upraise.models.form.Distribution;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.ArrayList;

/**
 * A named job row (UPRAISE_JOB) together with what the schedule manager needs to schedule it:
 * the job runner, and the values handed to the runner as job parameters. Only id and name are
 * stored; the rest is set by the caller before scheduling.
 */
public class UpraiseJob {

	private Integer id;
	private String name;
	private JobRunnerKey jobRunnerKey;
	/**
	 * Meaning depends on the job runner, e.g. which variant of the HRMS or JQL job to run.
	 */
	private int type;
	/**
	 * Id of the entity the job works on (unit, JQL filter, key result ...).
	 */
	private long entityId;
	private String infoString;
	private ArrayList<Long> idList;
	/**
	 * The distribution to distribute or to remind for; its scheduled or reminder date decides the
	 * first run.
	 */
	private Distribution distribution;

	public UpraiseJob(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public JobRunnerKey getJobRunnerKey() {
		return jobRunnerKey;
	}

	public void setJobRunnerKey(JobRunnerKey jobRunnerKey) {
		this.jobRunnerKey = jobRunnerKey;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getEntityId() {
		return entityId;
	}

	public void setEntityId(long entityId) {
		this.entityId = entityId;
	}

	public String getInfoString() {
		return infoString;
	}

	public void setInfoString(String infoString) {
		this.infoString = infoString;
	}

	public ArrayList<Long> getIdList() {
		return idList;
	}

	public void setIdList(ArrayList<Long> idList) {
		this.idList = idList;
	}

	public Distribution getDistribution() {
		return distribution;
	}

	public void setDistribution(Distribution distribution) {
		this.distribution = distribution;
	}
}
