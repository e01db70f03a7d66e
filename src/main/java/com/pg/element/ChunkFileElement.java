/*
 * Read-only view of one chunk file: owning device, file name, MD5 checksum.
 */
package com.pg.element;

public class ChunkFileElement {

	private String deviceUUID;
	private String fileName;
	private String md5checksum;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMd5checksum() {
		return md5checksum;
	}
}
