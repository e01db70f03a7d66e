/*
 * Read-only schedule with a name, time, backup type and a list of day numbers; getDayArray hands
 * back the stored list itself, not a copy.
 */
package com.parablu.pcbd.domain;

import java.util.List;

public class Schedule {

	private String scheduleName;
	private String time;
	private List<Integer> dayArray;
	private String backupType;

	public String getScheduleName() {
		return scheduleName;
	}

	public String getTime() {
		return time;
	}

	public List<Integer> getDayArray() {
		return dayArray;
	}

	public String getBackupType() {
		return backupType;
	}
}
