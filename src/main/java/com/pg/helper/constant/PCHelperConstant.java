/*
 * Process-wide settings kept in static fields, so there is no instance state and every reader sees
 * the last value written. Most setters store their text as given and leave it unparsed. The proxy
 * port, thread limit, job thread limit and chunk-update retry count are trimmed and parsed with
 * NumberUtils instead, so null, blank or non-numeric text becomes 0 without an exception. Two
 * getters build paths from the stored mount point and sync upload path. The fields are neither
 * volatile nor locked, so a change made after start-up depends on outside ordering for other
 * threads to see it.
 */
package com.pg.helper.constant;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Settings of this component, filled at start-up by MSInitiateSettings from the catalogue.
 */
public class PCHelperConstant {

	/**
	 * Fixed at 10 and returned by getGraphTimeoutInMins; unlike every other field here, it has no
	 * setter, so changing it means changing the code.
	 */
	private static final long GRAPH_TIMEOUT_IN_MINS = 10;

	private static String componentName;
	private static String mSClientId;
	private static String mSClientSecret;
	private static String mSTenantId;
	private static String mSSharePointUrl;
	/**
	 * Boolean flags start as false until their setters run.
	 */
	private static boolean muxedEnabled;
	private static boolean brevityLogging;
	private static boolean globalCheckForLocalStorage;
	/**
	 * Kept as raw strings and null until set; this class never converts them, so each reader must
	 * parse and check its own value.
	 */
	private static String oneDriveBackupType;
	private static String propertyFileValueParacloudMountPoint;
	private static String propertyFileValueSslAuthEnabled;
	private static String propertyFileValueEncryptionEnabled;
	private static String syncFtpHostProperty;
	private static String syncFtpUserProperty;
	private static String syncFtpPwdProperty;
	private static String propertyFileValueSyncUploadPath;
	private static String propertyFileValueSyncFtpEnabled;
	private static String propertyFileValueLocalStorageEnabled;
	private static String oDBCallFrequency;
	private static String queryLimit;
	private static String restoreQueryLimit;
	private static String propertyFileValueParacloudUrl;
	private static String propertyFileValueGatewayname;
	private static String oDBDecorationValue;
	private static String retryOdbFolderValue;
	private static String oDBDownloadPriorityTimeStamp;
	private static String moveFileFromBkpToLocalInterval;
	private static String backupCollectionQueryRequired;
	private static String chunkCollectionQueryRequired;
	private static String chunkTotalBuckets;
	private static String propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv;
	private static String propertyFileValueDeleteBkptblWhenChunksNotFound;
	private static String pGOverloadLimit;
	private static String pGOverLoadInactivityPeriod;
	private static String jobsStopEnabled;
	private static String proxyHost;
	/**
	 * Already parsed by setProxyPort; it stays 0 when unset or when the text is not a number.
	 */
	private static int proxyPort;
	private static String proxyUserName;
	private static String proxyPassword;
	/**
	 * The three limits below are parsed at set time and read as 0 until a setter runs or when the
	 * text cannot be parsed.
	 */
	private static long threadLimit;
	private static int jobThreadLimit;
	private static int maxRetryForChunkUpdate;

	/**
	 * Each constant's name() is the text itself, e.g. START_BACKUP.name() is "START_BACKUP", which
	 * matches the action strings the tests store on events.
	 */
	public static enum EVENTHUB_ACTION {
		START_BACKUP, FULL_BACKUP
	}

	public static enum EVENTHUB_ACTION_STATUS {
		CREATED
	}

	public static enum REVISION_STATUS {
		DELETED
	}

	/**
	 * Plain static read: it returns whatever setComponentName last stored, or null if it was never
	 * called.
	 */
	public static String getComponentName() {
		return componentName;
	}

	public static void setComponentName(String componentName) {
		PCHelperConstant.componentName = componentName;
	}

	public static String getMSClientId() {
		return mSClientId;
	}

	public static void setMSClientId(String mSClientId) {
		PCHelperConstant.mSClientId = mSClientId;
	}

	public static String getMSClientSecret() {
		return mSClientSecret;
	}

	public static void setMSClientSecret(String mSClientSecret) {
		PCHelperConstant.mSClientSecret = mSClientSecret;
	}

	public static String getMSTenantId() {
		return mSTenantId;
	}

	public static void setMSTenantId(String mSTenantId) {
		PCHelperConstant.mSTenantId = mSTenantId;
	}

	public static void setMSSharePointUrl(String mSSharePointUrl) {
		PCHelperConstant.mSSharePointUrl = mSSharePointUrl;
	}

	public static void setMuxedEnabled(boolean muxedEnabled) {
		PCHelperConstant.muxedEnabled = muxedEnabled;
	}

	public static void setBrevityLogging(boolean brevityLogging) {
		PCHelperConstant.brevityLogging = brevityLogging;
	}

	public static void setGlobalCheckForLocalStorage(boolean globalCheckForLocalStorage) {
		PCHelperConstant.globalCheckForLocalStorage = globalCheckForLocalStorage;
	}

	public static void setOneDriveBackupType(String oneDriveBackupType) {
		PCHelperConstant.oneDriveBackupType = oneDriveBackupType;
	}

	public static String getPropertyFileValueParacloudMountPoint() {
		return propertyFileValueParacloudMountPoint;
	}

	public static void setPropertyFileValueParacloudMountPoint(String propertyFileValueParacloudMountPoint) {
		PCHelperConstant.propertyFileValueParacloudMountPoint = propertyFileValueParacloudMountPoint;
	}

	/** Temporary chunk uploads live in the "tempChunks" folder of the Paracloud mount point. */
	public static String getMntTempChunkPath() {
		// A null mount point counts as "", giving the relative "tempChunks/". No separator is
		// added before "tempChunks", so the mount point must end with one: "/mnt/pc/" gives
		// "/mnt/pc/tempChunks/", while "/mnt/pc" gives "/mnt/pctempChunks/".
		return StringUtils.defaultString(propertyFileValueParacloudMountPoint) + "tempChunks" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
	}

	public static void setPropertyFileValueSslAuthEnabled(String propertyFileValueSslAuthEnabled) {
		PCHelperConstant.propertyFileValueSslAuthEnabled = propertyFileValueSslAuthEnabled;
	}

	public static void setPropertyFileValueEncryptionEnabled(String propertyFileValueEncryptionEnabled) {
		PCHelperConstant.propertyFileValueEncryptionEnabled = propertyFileValueEncryptionEnabled;
	}

	public static void setSyncFtpHostProperty(String syncFtpHostProperty) {
		PCHelperConstant.syncFtpHostProperty = syncFtpHostProperty;
	}

	public static void setSyncFtpUserProperty(String syncFtpUserProperty) {
		PCHelperConstant.syncFtpUserProperty = syncFtpUserProperty;
	}

	public static void setSyncFtpPwdProperty(String syncFtpPwdProperty) {
		PCHelperConstant.syncFtpPwdProperty = syncFtpPwdProperty;
	}

	public static void setPropertyFileValueSyncUploadPath(String propertyFileValueSyncUploadPath) {
		PCHelperConstant.propertyFileValueSyncUploadPath = propertyFileValueSyncUploadPath;
	}

	/** Each cloud has its own folder under the sync upload path. */
	public static String getPropertyFileValueDefaultSyncUploadPath(String cloudName) {
		// A null upload path counts as "", but cloudName is concatenated as given, so a null name
		// becomes the text "null". No separator goes between the path and the name, e.g. "/sync/"
		// and "c1" give "/sync/c1/", so the stored path must end with one.
		return StringUtils.defaultString(propertyFileValueSyncUploadPath) + cloudName + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
	}

	public static void setPropertyFileValueSyncFtpEnabled(String propertyFileValueSyncFtpEnabled) {
		PCHelperConstant.propertyFileValueSyncFtpEnabled = propertyFileValueSyncFtpEnabled;
	}

	public static void setPropertyFileValueLocalStorageEnabled(String propertyFileValueLocalStorageEnabled) {
		PCHelperConstant.propertyFileValueLocalStorageEnabled = propertyFileValueLocalStorageEnabled;
	}

	public static void setODBCallFrequency(String oDBCallFrequency) {
		PCHelperConstant.oDBCallFrequency = oDBCallFrequency;
	}

	public static void setQueryLimit(String queryLimit) {
		PCHelperConstant.queryLimit = queryLimit;
	}

	public static void setRestoreQueryLimit(String restoreQueryLimit) {
		PCHelperConstant.restoreQueryLimit = restoreQueryLimit;
	}

	public static void setPropertyFileValueParacloudUrl(String propertyFileValueParacloudUrl) {
		PCHelperConstant.propertyFileValueParacloudUrl = propertyFileValueParacloudUrl;
	}

	/**
	 * The getter's name adds "For", unlike its setter, but both use the same field.
	 */
	public static String getPropertyFileValueForParacloudUrl() {
		return propertyFileValueParacloudUrl;
	}

	public static void setPropertyFileValueGatewayname(String propertyFileValueGatewayname) {
		PCHelperConstant.propertyFileValueGatewayname = propertyFileValueGatewayname;
	}

	public static void setODBDecorationValue(String oDBDecorationValue) {
		PCHelperConstant.oDBDecorationValue = oDBDecorationValue;
	}

	public static void setRetryOdbFolderValue(String retryOdbFolderValue) {
		PCHelperConstant.retryOdbFolderValue = retryOdbFolderValue;
	}

	public static void setODBDownloadPriorityTimeStamp(String oDBDownloadPriorityTimeStamp) {
		PCHelperConstant.oDBDownloadPriorityTimeStamp = oDBDownloadPriorityTimeStamp;
	}

	public static void setMoveFileFromBkpToLocalInterval(String moveFileFromBkpToLocalInterval) {
		PCHelperConstant.moveFileFromBkpToLocalInterval = moveFileFromBkpToLocalInterval;
	}

	public static void setBackupCollectionQueryRequired(String backupCollectionQueryRequired) {
		PCHelperConstant.backupCollectionQueryRequired = backupCollectionQueryRequired;
	}

	public static void setChunkCollectionQueryRequired(String chunkCollectionQueryRequired) {
		PCHelperConstant.chunkCollectionQueryRequired = chunkCollectionQueryRequired;
	}

	public static void setChunkTotalBuckets(String chunkTotalBuckets) {
		PCHelperConstant.chunkTotalBuckets = chunkTotalBuckets;
	}

	public static void setPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv(String value) {
		PCHelperConstant.propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv = value;
	}

	public static void setPropertyFileValueDeleteBkptblWhenChunksNotFound(String value) {
		PCHelperConstant.propertyFileValueDeleteBkptblWhenChunksNotFound = value;
	}

	public static void setPGOverloadLimit(String pGOverloadLimit) {
		PCHelperConstant.pGOverloadLimit = pGOverloadLimit;
	}

	public static void setPGOverLoadInactivityPeriod(String pGOverLoadInactivityPeriod) {
		PCHelperConstant.pGOverLoadInactivityPeriod = pGOverLoadInactivityPeriod;
	}

	public static void setJobsStopEnabled(String jobsStopEnabled) {
		PCHelperConstant.jobsStopEnabled = jobsStopEnabled;
	}

	public static String getProxyHost() {
		return proxyHost;
	}

	public static void setProxyHost(String proxyHost) {
		PCHelperConstant.proxyHost = proxyHost;
	}

	public static int getProxyPort() {
		return proxyPort;
	}

	public static void setProxyPort(String proxyPort) {
		// The text is trimmed before parsing, so " 8080 " gives 8080; null, blank or "80a" give 0.
		PCHelperConstant.proxyPort = NumberUtils.toInt(StringUtils.trim(proxyPort));
	}

	public static String getProxyUserName() {
		return proxyUserName;
	}

	public static void setProxyUserName(String proxyUserName) {
		PCHelperConstant.proxyUserName = proxyUserName;
	}

	public static String getProxyPassword() {
		return proxyPassword;
	}

	public static void setProxyPassword(String proxyPassword) {
		PCHelperConstant.proxyPassword = proxyPassword;
	}

	public static long getThreadLimit() {
		return threadLimit;
	}

	public static void setThreadLimit(String threadLimit) {
		// Same trim-then-parse rule, but as a long, so values beyond int range are kept;
		// unparsable text gives 0.
		PCHelperConstant.threadLimit = NumberUtils.toLong(StringUtils.trim(threadLimit));
	}

	public static int getJobThreadLimit() {
		return jobThreadLimit;
	}

	public static void setJobThreadLimit(String jobThreadLimit) {
		// Trimmed and parsed like the proxy port; missing or unparsable text leaves 0.
		PCHelperConstant.jobThreadLimit = NumberUtils.toInt(StringUtils.trim(jobThreadLimit));
	}

	/** The per-user crawl threads of a job come from the job thread limit; 0 lets the job choose. */
	public static int getCrawlThreadsLimit() {
		// Reads the same field as getJobThreadLimit, so setJobThreadLimit changes both results.
		return jobThreadLimit;
	}

	public static int getMaxRetryForChunkUpdate() {
		return maxRetryForChunkUpdate;
	}

	public static void setMaxRetryForChunkUpdate(String maxRetryForChunkUpdate) {
		// Unparsable or missing text gives 0, while "-1" is kept as -1, since the parse accepts
		// signs and no range check follows.
		PCHelperConstant.maxRetryForChunkUpdate = NumberUtils.toInt(StringUtils.trim(maxRetryForChunkUpdate));
	}

	public static long getGraphTimeoutInMins() {
		// Returns the fixed constant rather than a stored setting.
		return GRAPH_TIMEOUT_IN_MINS;
	}
}
