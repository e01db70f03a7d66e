/*
 * Mutable holder for a backup id kept as plain text.
 */
package com.pg.element;

public class BluKryptBackupFileElement {

	private String backupId;

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}
}
