/*
 * Carries cloud-level settings as plain mutable fields, with one getter and one setter per field.
 * Nothing is checked or derived, so booleans read false and strings read null until a setter runs.
 */
package com.parablu.paracloud.element;

public class CloudPropertyElement {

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

	public void setAdfsUrl(String adfsUrl) {
		this.adfsUrl = adfsUrl;
	}

	public boolean isBrevityLogging() {
		return brevityLogging;
	}

	public void setBrevityLogging(boolean brevityLogging) {
		this.brevityLogging = brevityLogging;
	}

	public boolean isGlobalCheckForLocalStorage() {
		return globalCheckForLocalStorage;
	}

	public void setGlobalCheckForLocalStorage(boolean globalCheckForLocalStorage) {
		this.globalCheckForLocalStorage = globalCheckForLocalStorage;
	}

	public String getMntParacloudPath() {
		return mntParacloudPath;
	}

	public void setMntParacloudPath(String mntParacloudPath) {
		this.mntParacloudPath = mntParacloudPath;
	}

	public boolean isMuxedEnabled() {
		return muxedEnabled;
	}

	public void setMuxedEnabled(boolean muxedEnabled) {
		this.muxedEnabled = muxedEnabled;
	}

	public String getOneDriveBackupType() {
		return oneDriveBackupType;
	}

	public void setOneDriveBackupType(String oneDriveBackupType) {
		this.oneDriveBackupType = oneDriveBackupType;
	}

	/**
	 * Unlike the other boolean accessors, this one uses the get prefix instead of is. Code that
	 * calls it by name must use getSslAuthEnabled.
	 */
	public boolean getSslAuthEnabled() {
		return sslAuthEnabled;
	}

	public void setSslAuthEnabled(boolean sslAuthEnabled) {
		this.sslAuthEnabled = sslAuthEnabled;
	}
}
