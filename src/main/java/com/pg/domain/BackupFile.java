/*
 * Carries a backup's BSON ObjectId, exposed through a getter only.
 */
package com.pg.domain;

import org.bson.types.ObjectId;

public class BackupFile {

	private ObjectId backupId;

	public ObjectId getBackupId() {
		return backupId;
	}
}
