/*
 * A folder path chosen for one device and user, to include or, when exclusion is true, to exclude;
 * DeviceDaoImpl splits the lists on that flag.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class UserDefinedFolders {

	@Id
	private ObjectId id;
	private String deviceUUID;
	private String userName;
	private boolean exclusion;
	private String folderPath;

	public ObjectId getId() {
		return id;
	}

	public String getFolderPath() {
		return folderPath;
	}
}
