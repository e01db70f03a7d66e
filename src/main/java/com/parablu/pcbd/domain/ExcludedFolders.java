/*
 * Holds one folder path and its ObjectId; the path can be read and set, while the id can only be
 * set.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class ExcludedFolders {

	private ObjectId id;
	private String folderPath;

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}
}
