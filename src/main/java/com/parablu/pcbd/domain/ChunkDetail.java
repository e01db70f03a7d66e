/*
 * Describes one stored chunk: its MD5, where it lives in cloud storage (container, chunk name,
 * path), the product, device, user and gateway it belongs to, when it was created, and two
 * reference counts. It carries no @Document and is passed to
 * ExternalStorageBackupFileDao.saveChunkDetail to be stored.
 */
package com.parablu.pcbd.domain;

public class ChunkDetail {

	private String md5;
	private String cloudChunkName;
	private String containerName;
	private String cloudStoragePath;
	private String productType;
	private String deviceUUID;
	private String userName;
	private String gatewayName;
	private long chunkCreatedTime;
	/**
	 * refCount and clientDedupRefCount are separate counters; only refCount has a setter here.
	 */
	private int refCount;
	private int clientDedupRefCount;

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setCloudChunkName(String cloudChunkName) {
		this.cloudChunkName = cloudChunkName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public void setChunkCreatedTime(long chunkCreatedTime) {
		this.chunkCreatedTime = chunkCreatedTime;
	}

	public int getRefCount() {
		return refCount;
	}

	public void setRefCount(int refCount) {
		this.refCount = refCount;
	}

	public int getClientDedupRefCount() {
		return clientDedupRefCount;
	}
}
