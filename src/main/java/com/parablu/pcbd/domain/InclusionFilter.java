/*
 * One file-extension entry in OfficeBackupPolicy's inclusionFilter list.
 */
package com.parablu.pcbd.domain;

public class InclusionFilter {

	private String extensionName;

	public String getExtensionName() {
		return extensionName;
	}
}
