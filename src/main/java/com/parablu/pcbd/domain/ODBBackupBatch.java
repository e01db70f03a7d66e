/*
 * One backup batch for a device and user under a policy: start time, status, error code, file
 * counts and upload size, stored in oDBBackupBatch, where BackupBatch also reads its status.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class ODBBackupBatch {

	/**
	 * setId lets a caller fix the ObjectId before saving; if it is left null, MongoDB assigns one
	 * on insert.
	 */
	@Id
	private ObjectId id;
	private String deviceUUID;
	private String userName;
	private String policyName;
	private long batchStartTimestamp;
	private String status;
	private String errorCode;
	private long noOfFiles;
	/**
	 * A String, while noOfFiles is a long, so the two counts are set from different types.
	 */
	private String totalNoOfFiles;
	private long totalSizeToUpload;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setNoOfFiles(long noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}
}
