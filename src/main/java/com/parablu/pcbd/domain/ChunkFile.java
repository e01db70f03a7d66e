/*
 * Holds a chunk file's name, MD5, cloud storage path and product type, with getters only.
 */
package com.parablu.pcbd.domain;

public class ChunkFile {

	private String fileName;
	private String md5;
	private String cloudStoragePath;
	private String productType;

	public String getFileName() {
		return fileName;
	}

	public String getMd5() {
		return md5;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public String getProductType() {
		return productType;
	}
}
