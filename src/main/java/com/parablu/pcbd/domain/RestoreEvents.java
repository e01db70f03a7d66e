/*
 * Restore state for one device, read by deviceUUID in DeviceDaoImpl; it exposes only whether
 * backup is suspended.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class RestoreEvents {

	@Id
	private ObjectId id;
	private String deviceUUID;
	private boolean suspendBackup;

	public boolean isSuspendBackup() {
		return suspendBackup;
	}
}
