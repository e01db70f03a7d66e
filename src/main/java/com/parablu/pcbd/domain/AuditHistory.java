/*
 * Audit entry in the auditHistory collection recording an action, who performed it, its numeric
 * type and a timestamp. It exposes setters only; Spring Data maps the private fields directly, so
 * missing getters don't stop them from being stored.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class AuditHistory {

	@Id
	private ObjectId id;
	private String action;
	private String actionByUserName;
	private int actionType;
	private long timestamp;

	public void setAction(String action) {
		this.action = action;
	}

	public void setActionByUserName(String actionByUserName) {
		this.actionByUserName = actionByUserName;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
