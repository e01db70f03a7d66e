/*
 * Settings document for one cloud, fetched by cloudId through CloudDaoImpl.getCloudProperties and
 * read-only here.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class CloudProperties {

	@Id
	private ObjectId id;
	private int cloudId;
	private String adfsUrl;
	private boolean brevityLogging;
	private boolean globalCheckForLocalStorage;
	private String mntParacloudPath;
	private boolean muxedEnabled;
	private String oneDriveBackupType;
	private boolean sslAuthEnabled;

	public String getAdfsUrl() {
		return adfsUrl;
	}

	public boolean isBrevityLogging() {
		return brevityLogging;
	}

	public boolean isGlobalCheckForLocalStorage() {
		return globalCheckForLocalStorage;
	}

	public String getMntParacloudPath() {
		return mntParacloudPath;
	}

	public boolean isMuxedEnabled() {
		return muxedEnabled;
	}

	public String getOneDriveBackupType() {
		return oneDriveBackupType;
	}

	/**
	 * This getter is named getSslAuthEnabled, not isSslAuthEnabled, unlike the other boolean
	 * getters in this class.
	 */
	public boolean getSslAuthEnabled() {
		return sslAuthEnabled;
	}
}
