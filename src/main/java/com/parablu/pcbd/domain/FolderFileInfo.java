/*
 * Maps a folder item's id to its path for one device in folderFileInfo, with setters and no
 * getters.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class FolderFileInfo {

	@Id
	private ObjectId id;
	private String itemId;
	private String itemPath;
	private String deviceUUID;

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setItemPath(String itemPath) {
		this.itemPath = itemPath;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}
}
