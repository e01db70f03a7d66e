/*
 * Backup summary for one device, found by deviceUUID or listed by userName in DeviceDaoImpl.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class DeviceBackupOverView {

	@Id
	private ObjectId id;
	private String deviceUUID;
	private String userName;
	/**
	 * An int code with no getter, kept apart from the string lastBkpStatus.
	 */
	private int status;
	private String firstBkpEndTime;
	private String lastBkpEndTime;
	private String lastBkpStatus;
	private String reason;

	public String getFirstBkpEndTime() {
		return firstBkpEndTime;
	}

	public String getLastBkpEndTime() {
		return lastBkpEndTime;
	}

	public String getLastBkpStatus() {
		return lastBkpStatus;
	}

	public String getReason() {
		return reason;
	}
}
