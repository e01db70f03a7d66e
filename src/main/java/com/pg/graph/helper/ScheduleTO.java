/*
 * Transfer form of a schedule, where the time is named startTime and a container name is added.
 * Name, backup type and container name can only be written, while start time and the day list can
 * be both read and written, and the list is stored as given.
 */
package com.pg.graph.helper;

import java.util.List;

public class ScheduleTO {

	private String scheduleName;
	private String startTime;
	private List<Integer> dayArray;
	private String backupType;
	private String containerName;

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public List<Integer> getDayArray() {
		return dayArray;
	}

	public void setDayArray(List<Integer> dayArray) {
		this.dayArray = dayArray;
	}

	public void setBackupType(String backupType) {
		this.backupType = backupType;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}
}
