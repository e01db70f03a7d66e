/*
 * Loads runtime settings into static fields of PCHelperConstant. It reads componentName from
 * privacygateway.properties on the classpath, then fetches that component's property map, the
 * cloud property element and the app setting for cloud id 1 through ComponentSettingService, and
 * copies their values across. componentSettingService must be set through its setter before
 * initiateComponentProperty is called, or the first lookup throws and the load ends in the catch.
 * A failure partway leaves the values already copied in place and the rest unset.
 */
package com.pg.listener;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.Components;
import com.parablu.pcbd.domain.MSAppSetting;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.ComponentSettingService;

import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Holds no state besides the injected service, and every result goes to PCHelperConstant through
 * static setters, so the effect is process-wide.
 */
public class MSInitiateSettings {

	private static Logger logger = LogManager.getLogger(MSInitiateSettings.class);

	private ComponentSettingService componentSettingService;

	public ComponentSettingService getComponentSettingService() {
		return componentSettingService;
	}

	public void setComponentSettingService(ComponentSettingService componentSettingService) {
		this.componentSettingService = componentSettingService;
	}

	/**
	 * Returns normally even when loading fails, because initiatePropertiesFromDB catches every
	 * Exception and only logs it.
	 */
	public void initiateComponentProperty() {

		initiatePropertiesFromDB();

	}

	private void initiatePropertiesFromDB() {

		logger.debug("Inside InitiateSettings");

		Properties props = null;

		try {
			Resource resource = new ClassPathResource("privacygateway.properties");
			// If the file cannot be read this throws, the catch below handles it, and no database
			// lookup or constant update happens.
			props = PropertiesLoaderUtils.loadProperties(resource);

			// The component is looked up by its componentName value with cloud id 1, the same id
			// used for the cloud element and app setting below; a missing componentName key passes
			// null here.
			Components components = componentSettingService.getComponents(props.getProperty("componentName"), 1);
			logger.debug("getting components properties from db of" + components.getComponentName());
			Map<String, String> componentProperties = components.getComponentsProperties();

			CloudPropertyElement cloudPropertyElement = componentSettingService.getCloudPropertyElement(1);
			// With no stored element, an in-memory one with defaults is used. Nothing in this
			// method writes it back, so the defaults apply again on each run until a stored
			// element exists.
			if (cloudPropertyElement == null) {
				logger.debug("cloud property element is null at the first time so setting default values");
				cloudPropertyElement = new CloudPropertyElement();
				setDefaultValuesToCloudPropertyElement(cloudPropertyElement);
				logger.debug("Cloud property element vlaue adfsurl>>" + cloudPropertyElement.getAdfsUrl());
			}

			MSAppSetting msAppSetting = componentSettingService.getMSAppSettingsDetails(1);
			// When no app setting is found, the three client values are left as they were, not
			// cleared.
			if (msAppSetting != null) {
				PCHelperConstant.setMSClientId(msAppSetting.getClientId());
				PCHelperConstant.setMSClientSecret(msAppSetting.getClientSecretKey());
				PCHelperConstant.setMSTenantId(msAppSetting.getTenantId());
			}
			
			PCHelperConstant.setComponentName(props.getProperty("componentName"));
			// These come from the stored element or the defaults; with defaults the mount point is
			// /mnt/ and the SSL flag becomes the string false through String.valueOf.
			PCHelperConstant.setPropertyFileValueParacloudMountPoint(cloudPropertyElement.getMntParacloudPath());
			PCHelperConstant.setPropertyFileValueSslAuthEnabled(String.valueOf(cloudPropertyElement.getSslAuthEnabled()));
			logger.debug("Paracloud path----" + PCHelperConstant.getPropertyFileValueParacloudMountPoint());
			PCHelperConstant.setOneDriveBackupType(cloudPropertyElement.getOneDriveBackupType());

			// Each key below is copied only when the map contains it, so an absent key keeps
			// whatever PCHelperConstant held before this call, while a key mapped to null is
			// copied as null. Values pass through as strings with no parsing in this method. A
			// null map makes containsKey throw, which skips every copy that follows.
			if (componentProperties.containsKey("encryptionEnabled")) {
				PCHelperConstant.setPropertyFileValueEncryptionEnabled(componentProperties.get("encryptionEnabled"));
			}
			if (componentProperties.containsKey("ftpHost")) {
				PCHelperConstant.setSyncFtpHostProperty(componentProperties.get("ftpHost"));
			}
			if (componentProperties.containsKey("syncUploadPath")) {
				PCHelperConstant.setPropertyFileValueSyncUploadPath(componentProperties.get("syncUploadPath"));
			}
			if (componentProperties.containsKey("syncFtpEnabled")) {
				PCHelperConstant.setPropertyFileValueSyncFtpEnabled(componentProperties.get("syncFtpEnabled"));
			}
			if (componentProperties.containsKey("localStorageEnabled")) {
				PCHelperConstant.setPropertyFileValueLocalStorageEnabled(componentProperties.get("localStorageEnabled"));
			}
			if (componentProperties.containsKey("ftpUser")) {
				PCHelperConstant.setSyncFtpUserProperty(componentProperties.get("ftpUser"));
			}
			if (componentProperties.containsKey("ftpPwd")) {
				PCHelperConstant.setSyncFtpPwdProperty(componentProperties.get("ftpPwd"));
			}
			if (componentProperties.containsKey("odbFrequencyCallValue")) {
				PCHelperConstant.setODBCallFrequency(componentProperties.get("odbFrequencyCallValue"));
			}
			if (componentProperties.containsKey("queryLimit")) {
				PCHelperConstant.setQueryLimit(componentProperties.get("queryLimit"));
			}
			if (componentProperties.containsKey("proxyPassword")) {
				PCHelperConstant.setProxyPassword(componentProperties.get("proxyPassword"));
			}
			if (componentProperties.containsKey("paracloudUrl")) {
				PCHelperConstant.setPropertyFileValueParacloudUrl(componentProperties.get("paracloudUrl"));
			}
			if (componentProperties.containsKey("gatewayName")) {
				PCHelperConstant.setPropertyFileValueGatewayname(componentProperties.get("gatewayName"));
			}
			if (componentProperties.containsKey("odbUserAgentVal")) {
				PCHelperConstant.setODBDecorationValue(componentProperties.get("odbUserAgentVal"));
			}
			if (componentProperties.containsKey("odbRetryFolderVal")) {
				PCHelperConstant.setRetryOdbFolderValue(componentProperties.get("odbRetryFolderVal"));
			}
			if (componentProperties.containsKey("bkpColQueryRequired")) {
				PCHelperConstant.setBackupCollectionQueryRequired(componentProperties.get("bkpColQueryRequired"));
			}
			if (componentProperties.containsKey("chunkColQueryRequired")) {
				PCHelperConstant.setChunkCollectionQueryRequired(componentProperties.get("chunkColQueryRequired"));
			}
			if (componentProperties.containsKey("chunkTotalBuckets")) {
				PCHelperConstant.setChunkTotalBuckets(componentProperties.get("chunkTotalBuckets"));
			}
			if (componentProperties.containsKey("updateGatewayWhenChunkNotFound")) {
				PCHelperConstant.setPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv(
						componentProperties.get("updateGatewayWhenChunkNotFound"));
			}
			if (componentProperties.containsKey("deleteBkpTblWhenChnkNotFound")) {
				PCHelperConstant.setPropertyFileValueDeleteBkptblWhenChunksNotFound(
						componentProperties.get("deleteBkpTblWhenChnkNotFound"));
			}
			if (componentProperties.containsKey("noOfJobThreads")) {
				PCHelperConstant.setJobThreadLimit(componentProperties.get("noOfJobThreads"));
			}
			if (componentProperties.containsKey("chunkUpdateMaxRetry")) {
				PCHelperConstant.setMaxRetryForChunkUpdate(componentProperties.get("chunkUpdateMaxRetry"));
			}
			if (componentProperties.containsKey("proxyHost")) {
				PCHelperConstant.setProxyHost(componentProperties.get("proxyHost"));
			}
			if (componentProperties.containsKey("proxyPort")) {
				PCHelperConstant.setProxyPort(componentProperties.get("proxyPort"));
			}
			if (componentProperties.containsKey("proxyUserName")) {
				PCHelperConstant.setProxyUserName(componentProperties.get("proxyUserName"));
			}
			if (componentProperties.containsKey("pgOverloadLimit")) {
				PCHelperConstant.setPGOverloadLimit(componentProperties.get("pgOverloadLimit"));
			}
			if (componentProperties.containsKey("pgOverLoadInactivityPeriod")) {
				PCHelperConstant.setPGOverLoadInactivityPeriod(
						componentProperties.get("pgOverLoadInactivityPeriod"));
			}
			// The key is matched exactly as spelled here, so a stored key with any other spelling
			// is ignored and the restore query limit keeps its prior value.
			if (componentProperties.containsKey("resoreQueryLimit")) {
				PCHelperConstant.setRestoreQueryLimit(componentProperties.get("resoreQueryLimit"));
			}
			if (componentProperties.containsKey("stopJobsEnabled")) {
				PCHelperConstant.setJobsStopEnabled(componentProperties.get("stopJobsEnabled"));
			}
			if (componentProperties.containsKey("noOfThreads")) {
				PCHelperConstant.setThreadLimit(componentProperties.get("noOfThreads"));
			}

			// Writes the same properties-file value as the earlier call, after all map entries
			// have been applied.
			PCHelperConstant.setComponentName(props.getProperty("componentName"));

			logger.debug("Job Thread Limit" + PCHelperConstant.getJobThreadLimit());

		} catch (Exception e) {
			// Only the exception's toString is logged, without a stack trace, and the method then
			// returns normally.
			logger.error("  ********************EXCEPTION while trying to load " + e);
		}

	}

	/**
	 * Only the mount path and SSL flag receive defaults; other fields read above, such as the ADFS
	 * URL and OneDrive backup type, keep whatever a new CloudPropertyElement holds.
	 */
	private void setDefaultValuesToCloudPropertyElement(CloudPropertyElement cloudPropertyElement) {
		cloudPropertyElement.setMntParacloudPath("/mnt/");
		cloudPropertyElement.setSslAuthEnabled(false);
	}
}
