/*
 * Maps the oDBBackupBatch collection, the same name ODBBackupBatch gets by default (its class name
 * with the first letter lowered), and exposes only status.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Read-only view of the batches that ODBBackupBatch writes.
 */
@Document(collection = "oDBBackupBatch")
public class BackupBatch {

	@Id
	private ObjectId id;
	private String deviceUUID;
	private String userName;
	private long batchStartTimestamp;
	private String status;

	public String getStatus() {
		return status;
	}
}
