/*
 * Event record of an action: who issued it, which user and device it targets, its status, an
 * odStatus and the last update time. The nested ODSTATUS enum names STARTED and COMPLETED, but
 * odStatus itself is a String, so any text can be stored in it.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class EventHub {

	@Id
	private ObjectId id;
	private String action;
	private String actionBy;
	private String actionStatus;
	private String actionToUserName;
	private String actionToDeviceUUID;
	private String odStatus;
	/**
	 * Has a getter but no setter in this class.
	 */
	private long lastUpdatedTime;

	public ObjectId getId() {
		return id;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public String getActionToUserName() {
		return actionToUserName;
	}

	public void setActionToUserName(String actionToUserName) {
		this.actionToUserName = actionToUserName;
	}

	public String getActionToDeviceUUID() {
		return actionToDeviceUUID;
	}

	public void setActionToDeviceUUID(String actionToDeviceUUID) {
		this.actionToDeviceUUID = actionToDeviceUUID;
	}

	public String getOdStatus() {
		return odStatus;
	}

	public void setOdStatus(String odStatus) {
		this.odStatus = odStatus;
	}

	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	/**
	 * Static nested enum; ODSTATUS.STARTED.name() gives 'STARTED' for passing to
	 * setOdStatus(String).
	 */
	public static enum ODSTATUS {
		STARTED, COMPLETED
	}
}
