/*
 * Device document for one user and product, found by DeviceDaoImpl through userName and
 * productType and updated there by deviceUUID, which writes only deltaToken.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class Device {

	@Id
	private ObjectId id;
	private String deviceUUID;
	private String deviceName;
	private String userName;
	private String productType;
	private boolean blocked;
	/**
	 * DeviceDaoImpl.getDevice sorts on this field, so false ranks ahead of true among a user's
	 * devices of one type.
	 */
	private boolean deleted;
	private String deltaToken;
	private String destCollection;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public String getDeltaToken() {
		return deltaToken;
	}

	public String getDestCollection() {
		return destCollection;
	}
}
