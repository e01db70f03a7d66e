package com.pg.service.impl;

import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.InclusionFilter;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private UserDao userDao;

	private DeviceDao deviceDao;

	private MSUtilDao msUtilDao;

	public boolean handleElement(String path, String fileName, Long fileSize,
			OfficeBackupPolicy oneDriveBackupPolicy, String deviceUUID,
			String userName, int cloudId, boolean isMail) {
		boolean allow = false;
		path = path.toLowerCase();
		fileName = fileName.toLowerCase();
		if (oneDriveBackupPolicy.isLegalHoldEnabled()) {
			logger.debug("...allow all .. becoz legal hold enabled ...");
			return true;
		}
		List<BackupFolders> inclusionbackupFolders = oneDriveBackupPolicy
				.getBackupFolders();
		if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
			inclusionbackupFolders = new ArrayList<BackupFolders>();
		}

		addDeviceLevelInclusion(deviceUUID, userName, cloudId,
				inclusionbackupFolders);
		// check for inclusion
		allow = checkForOdbBackupFolders(path, path, inclusionbackupFolders);
		if (!allow) {
			return allow;
		}
		List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy
				.getExcludedFolders();
		if (CollectionUtils.isEmpty(excludedFolders)) {
			excludedFolders = new ArrayList<ExcludedFolders>();
		}
		addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);
		// check for exclusion
		allow = checkForPathNotExcluded(path, path, excludedFolders);
		if (!allow) {
			logger.error("... file not under excluded path..." + path);
			return allow;
		}
		allow = checkForExtensions(fileName,
				oneDriveBackupPolicy.getInclusionFilter(),
				oneDriveBackupPolicy.getFilterType());
		if (!allow) {
			logger.error("... file not allowed becoz of extension..."
					+ fileName);
			return allow;
		}
		if (!isMail) {
			boolean skipFileBasedonSize = checkFileSize(fileSize,
					Long.parseLong(oneDriveBackupPolicy.getMaxFileSize()));
			if (skipFileBasedonSize) {
				logger.error(".. file size is bigger for onedrive..."
						+ fileSize + "....."
						+ oneDriveBackupPolicy.getMaxFileSize());
				return false;
			}
		}
		return allow;
	}

	public boolean handleMailElement(String actualPath, String path,
			OfficeBackupPolicy oneDriveBackupPolicy, String deviceUUID,
			String userName, int cloudId, boolean inplaceArchive) {
		boolean allow = false;
		path = path.toLowerCase();
		List<BackupFolders> inclusionbackupFolders = oneDriveBackupPolicy
				.getBackupFolders();
		if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
			inclusionbackupFolders = new ArrayList<BackupFolders>();
		} else {
			inclusionbackupFolders.stream().forEach(fol -> {
			});
		}

		addDeviceLevelInclusion(deviceUUID, userName, cloudId,
				inclusionbackupFolders);
		// check for inclusion
		allow = checkForBackupFolders(actualPath, path, inclusionbackupFolders,
				inplaceArchive);
		if (!allow) {
			logger.error("... file not under backup folder path..." + path);
			return allow;
		}

		List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy
				.getExcludedFolders();
		if (CollectionUtils.isEmpty(excludedFolders)) {
			excludedFolders = new ArrayList<ExcludedFolders>();
		}
		addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);
		// check for exclusion
		allow = checkForPathNotExcluded(actualPath, actualPath,
				excludedFolders);
		if (!allow) {
			logger.error("... file not under excluded path..." + path);
			return allow;
		}
		return allow;
	}

	public boolean handleFolderElement(String actualPath, String path,
			OfficeBackupPolicy oneDriveBackupPolicy, String deviceUUID,
			String userName, int cloudId) {
		boolean allow = false;
		path = path.toLowerCase();
		if (oneDriveBackupPolicy.isLegalHoldEnabled()) {
			logger.debug("...allow all .. becoz legal hold enabled ...");
			return true;
		}
		List<BackupFolders> inclusionbackupFolders = oneDriveBackupPolicy
				.getBackupFolders();
		if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
			inclusionbackupFolders = new ArrayList<BackupFolders>();
		}

		addDeviceLevelInclusion(deviceUUID, userName, cloudId,
				inclusionbackupFolders);
		// check for inclusion
		allow = checkForBackupFolders(actualPath, path, inclusionbackupFolders,
				false);
		if (!allow) {
			return allow;
		}

		List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy
				.getExcludedFolders();
		if (CollectionUtils.isEmpty(excludedFolders)) {
			excludedFolders = new ArrayList<ExcludedFolders>();
		}
		addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);
		allow = checkForPathNotExcluded(actualPath, path, excludedFolders);
		if (!allow) {
			return allow;
		}
		return allow;
	}

	private void addDeviceLevelExclusion(String deviceUUID, String userName,
			int cloudId, List<ExcludedFolders> excludedFolders) {
		List<UserDefinedFolders> userDeviceExcludedFoldersList = deviceDao
				.getAllUserDefinedExclusionFolders(cloudId, deviceUUID,
						userName);
		if (!CollectionUtils.isEmpty(userDeviceExcludedFoldersList)) {
			for (UserDefinedFolders userDefinedFolders : userDeviceExcludedFoldersList) {
				ExcludedFolders backupFolderElement = new ExcludedFolders();
				backupFolderElement.setFolderPath(userDefinedFolders
						.getFolderPath());
				excludedFolders.add(backupFolderElement);
			}
		}
	}

	private void addDeviceLevelInclusion(String deviceUUID, String userName,
			int cloudId, List<BackupFolders> inclusionbackupFolders) {
		List<UserDefinedFolders> userDefinedFoldersList = deviceDao
				.getAllUserDefinedInclusionFolders(cloudId, deviceUUID, userName);
		if (!CollectionUtils.isEmpty(userDefinedFoldersList)) {
			for (UserDefinedFolders userDefinedFolders : userDefinedFoldersList) {
				BackupFolders backupFolderElement = new BackupFolders();
				backupFolderElement.setFolderPath(userDefinedFolders
						.getFolderPath());
				inclusionbackupFolders.add(backupFolderElement);
			}
		}

	}

	private static boolean checkFileSize(Long fileSize, long allowedSize) {
		boolean isFileTobeSkipped = true;
		if (allowedSize == 0 || allowedSize == -1) {
			if (allowedSize == -1) {
				isFileTobeSkipped = false;
			}
		} else {
			long fileSizeinBytes = fileSize;
			float fileSizeinMb = (float) fileSizeinBytes / 1048576;
			if (fileSizeinMb <= allowedSize) {
				isFileTobeSkipped = false;
			}
		}
		return isFileTobeSkipped;
	}

	private static String getNormalizedPath(String path) {
		String newPath = path;
		if (!newPath.endsWith("/")) {
			newPath = newPath + "/";
		}
		return newPath;
	}

	private boolean checkForBackupFolders(String actualPath, String path,
			List<BackupFolders> backupFolders, boolean inPlaceArchive) {
		boolean allow = false;
		logger.debug("Checking fornn.." + path);
		if (backupFolders != null && backupFolders.size() > 0) {
			path = updatePath(path);
			String newPath = getNormalizedPath(path);
			actualPath = updatePath(actualPath);
			String newActualPath = getNormalizedPath(actualPath);
			path = newPath.toLowerCase();
			actualPath = newActualPath.toLowerCase();
			logger.debug(path + "..before s trying path..." + actualPath);

			if (actualPath.contains("recoverable items")
					|| actualPath.contains("purged items")) {
				return true;
			}
			boolean inplaceFoldersConfigured = false;
			boolean inplaceSpecifFolderAdded = false;
			for (BackupFolders folder : backupFolders) {
				if (folder == null || StringUtils.isEmpty(folder.getFolderPath())) {
					continue;
				}
				if (folder.getFolderPath().contains("In-Place Archive")) {
					inplaceSpecifFolderAdded = true;
				}
				logger.debug(folder.getFolderPath() + "....."
						+ folder.getFolderPath().contains("In-Place Archive")
						+ "....inplacearchivepath...." + inplaceSpecifFolderAdded);
			}
			for (BackupFolders folder : backupFolders) {
				if (folder == null || StringUtils.isEmpty(folder.getFolderPath())) {
					continue;
				}
				if (path.contains("In-Place Archive/ex")) {
					logger.debug("....check...alloowex....");
				}
				// if we are not including any specifc inplace archive path
				// consider inplace archive folders inclusion also true
				// irrespective of root folder set true
				if (!inplaceSpecifFolderAdded
						&& (folder.getFolderPath().equals("/"))) {
					allow = true;
					break;
				}

				if (folder.getFolderPath().contains("In-Place Archive")) {
					inplaceFoldersConfigured = true;
				}
				if (path.contains("In-Place Archive/ex")) {
					logger.debug("....check...alloowex1....");
				}

				String normalizedPath = getNormalizedPath(folder.getFolderPath());

				normalizedPath = normalizedPath.toLowerCase();
				normalizedPath = updatePath(normalizedPath);
				if (inplaceSpecifFolderAdded && path.contains("in-place archive")
						&& normalizedPath.equalsIgnoreCase("/")) {
					continue;
				}
				if (path.startsWith(normalizedPath)
						|| actualPath.equalsIgnoreCase(normalizedPath)
						|| actualPath.startsWith(normalizedPath)) {
					logger.debug(path + "..pathnormalized.." + normalizedPath);
					allow = true;
					break;
				}
			}
			if (!allow && !inplaceFoldersConfigured && inPlaceArchive) {
				// If inplace archive configured path not alloed , allow this
				// path , its maybe true case.
				allow = true;
			}
		} else {
			allow = true;
		}
		logger.debug(allow + "...Checking fornn3.." + path);
		return allow;
	}

	private boolean checkForOdbBackupFolders(String actualPath, String path,
			List<BackupFolders> backupFolders) {
		boolean allow = false;
		if (backupFolders != null && backupFolders.size() > 0) {
			path = updatePath(path);
			actualPath = updatePath(actualPath);
			String newPath = getNormalizedPath(path);
			String newActualPath = getNormalizedPath(actualPath);
			path = newPath.toLowerCase();
			actualPath = newActualPath.toLowerCase();
			for (BackupFolders folder : backupFolders) {
				if (folder == null
						|| StringUtils.isEmpty(folder.getFolderPath())) {
					continue;
				} else {
					if (folder.getFolderPath().equals("/")) {
						allow = true;
						return allow;
					}
					String normalizedPath = getNormalizedPath(folder
							.getFolderPath());
					normalizedPath = normalizedPath.toLowerCase();
					normalizedPath = updatePath(normalizedPath);
					path = path.replaceAll("//", "/");
					actualPath = actualPath.replaceAll("//", "/");
					if (path.startsWith(normalizedPath)
							|| actualPath.equalsIgnoreCase(normalizedPath)
							|| actualPath.startsWith(normalizedPath)) {
						allow = true;
						return allow;
					}
				}
			}
			return allow;
		} else {
			allow = true;
			return allow;
		}

	}

	private String updatePath(String path) {

		if (!StringUtils.isEmpty(path) && !path.equals("/")
				&& !path.startsWith("/")) {
			StringBuilder str = new StringBuilder(path);
			path = str.insert(0, "/").toString();
		}
		return path;
	}

	private boolean checkForPathNotExcluded(String actualPath, String path,
			List<ExcludedFolders> excludedFolders) {
		boolean allow = true;
		if (excludedFolders != null && excludedFolders.size() > 0) {
			path = getNormalizedPath(path.toLowerCase());
			path = updatePath(path);
			for (ExcludedFolders excludedFolder : excludedFolders) {
				String pathInPolicy = excludedFolder.getFolderPath();
				String normalizedPath = getNormalizedPath(pathInPolicy
						.toLowerCase());
				normalizedPath = updatePath(normalizedPath);
				path = path.replaceAll("//", "/");
				logger.debug(excludedFolder.getFolderPath() + "..excludedpathsva ...."
						+ path + "..." + normalizedPath);
				if (path.startsWith(normalizedPath)) {
					logger.debug("Path (" + path + ") disallowed because of Rule"
							+ "(excludedFolders) " + excludedFolder.getFolderPath());
					allow = false;
					break;
				}
			}
		} else {
			allow = true;
		}
		return allow;
	}

	private boolean checkForExtensions(String fileName,
			List<InclusionFilter> inclusionFilterList, String filterType) {
		boolean allow = false;
		if (CollectionUtils.isEmpty(inclusionFilterList)) {
			return true;
		}
		HashSet<String> filterExtensions = new HashSet<String>();
		for (InclusionFilter inclusionFilter : inclusionFilterList) {

			String[] extensions = inclusionFilter.getExtensionName().split(",");
			for (String ext : extensions) {
				ext = ext.toLowerCase();
				filterExtensions.add(ext);
			}

		}
		boolean allowAllextensions = filterExtensions.contains("all");
		if (filterExtensions == null || allowAllextensions) {
			allow = true;
		} else if (!StringUtils.isEmpty(filterType)
				&& filterType.equalsIgnoreCase("exclusion")) {
			if (filterExtensions.size() > 0
					&& !filterExtensions.contains(FilenameUtils
							.getExtension(fileName.toLowerCase()))) {
				allow = true;
			}
		} else {
			if (filterExtensions.size() > 0
					&& filterExtensions.contains(FilenameUtils
							.getExtension(fileName.toLowerCase()))) {
				allow = true;
			}
		}
		return allow;
	}

	@Override
	public List<EventHub> getStartBackupEventHubList(int cloudId) {
		logger.debug("....getEventsToProcess1..... ");
		return msUtilDao.getStartBackupEventHubList(cloudId);
	}

	@Override
	public void deleteActionBasedOnBackupBatchStatus(int cloudId,
			String deviceUUID, String action) {
		msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID,
				action);
	}

	@Override
	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {
		return msUtilDao.getEventHubForDeviceUUID(cloudId, deviceUUID);
	}

	@Override
	public Device getODDeviceForUserName(int cloudId, String userName) {
		return deviceDao.getODDeviceForUserName(cloudId, userName);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId,
			String userName, String policyType) {
		return userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
				policyType);
	}

	@Override
	public void updateEventHubOdStatus(int cloudId, ObjectId eventHubId) {
		msUtilDao.updateEventHubOdStatus(cloudId, eventHubId);
	}

	@Override
	public boolean isPrevBkpPaused(String actionToDeviceUUID, String policyName) {
		return msUtilDao.isPrevBkpPaused(actionToDeviceUUID, policyName);
	}

	@Override
	public void updatePauseBkp(String actionToDeviceUUID, String policyName) {
		msUtilDao.updatePauseBkp(actionToDeviceUUID, policyName);
	}

	@Override
	public User getUserInfo(int cloudId, String userName) {
		return userDao.getUserInfoByName(cloudId, "", userName);
	}

	@Override
	public long getThreadSize(int cloudId, String cloudName) {
		return msUtilDao.getThreadSize(cloudId, cloudName);
	}

	@Override
	public void saveOfficeBackupPolicy(int cloudId,
			OfficeBackupPolicy oneDriveBackupPolicy) {
		msUtilDao.saveOfficeBackupPolicy(cloudId, oneDriveBackupPolicy);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId,
			String policyName) {
		return msUtilDao.getOfficeBackupPolicyFromLocal(cloudId, policyName);
	}

	@Override
	public List<ODBBackupBatch> getCurrentBatch(String policyName,
			String userName, String deviceUUID) {
		return msUtilDao.getCurrentBatch(policyName, userName, deviceUUID);
	}

	private BackUpImage convertToBkpImage(String deviceUUID,
			BackUpImage backUpImageold) {
		BackUpImage backUpImageDeleted = new BackUpImage();
		BeanUtils.copyProperties(backUpImageold, backUpImageDeleted);
		backUpImageDeleted.setId(null);
		long timeMilliSec = System.currentTimeMillis();
		backUpImageDeleted.setDevicePath(backUpImageold.getDevicePath());
		backUpImageDeleted.setFileName(backUpImageold.getFileName());
		backUpImageDeleted.setDeviceUUID(deviceUUID);
		backUpImageDeleted.setLastServerModifiedTime(timeMilliSec);
		backUpImageDeleted.setFolder(backUpImageold.isFolder());
		backUpImageDeleted.setMd5Checksum(backUpImageold.getMd5Checksum());
		backUpImageDeleted.setPresent(false);
		backUpImageDeleted.setfSPath(backUpImageold.getfSPath());
		backUpImageDeleted.setUserName(backUpImageold.getUserName());
		backUpImageDeleted.setStatus(PCHelperConstant.REVISION_STATUS.DELETED
				.toString());
		backUpImageDeleted.setLastClientModifiedTime(backUpImageold
				.getLastClientModifiedTime());
		backUpImageDeleted.setBaseBackup(false);
		backUpImageDeleted.setSize(backUpImageold.getSize());
		backUpImageDeleted.setOdItemId(backUpImageold.getOdItemId());
		backUpImageDeleted.setGatewayName(backUpImageold.getGatewayName());
		backUpImageDeleted.setSubject(backUpImageold.getSubject());
		backUpImageDeleted.setFrom(backUpImageold.getFrom());
		backUpImageDeleted.setBodyContent(backUpImageold.getBodyContent());
		backUpImageDeleted.setBccRecipients(backUpImageold.getBccRecipients());
		backUpImageDeleted.setCcRecipients(backUpImageold.getCcRecipients());
		backUpImageDeleted.setToRecipients(backUpImageold.getToRecipients());
		backUpImageDeleted.setHasAttachments(backUpImageold.isHasAttachments());
		backUpImageDeleted.setTaskSubject(backUpImageold.getTaskSubject());
		backUpImageDeleted.setTaskStartDate(backUpImageold.getTaskStartDate());
		backUpImageDeleted.setTaskReminderTime(backUpImageold
				.getTaskReminderTime());
		backUpImageDeleted.setTaskDueDate(backUpImageold.getTaskDueDate());
		backUpImageDeleted.setContactMobile(backUpImageold.getContactMobile());
		backUpImageDeleted.setContactAddrStreet(backUpImageold
				.getContactAddrStreet());
		backUpImageDeleted.setContactAddrCity(backUpImageold
				.getContactAddrCity());
		backUpImageDeleted.setContactAddrState(backUpImageold
				.getContactAddrState());
		backUpImageDeleted.setContactAddrCountry(backUpImageold
				.getContactAddrCountry());
		backUpImageDeleted.setContactAddrPostalCode(backUpImageold
				.getContactAddrPostalCode());
		backUpImageDeleted.setChunkFiles(backUpImageold.getChunkFiles());

		boolean isMail = false;
		if (backUpImageold.isMail()) {
			isMail = true;
			backUpImageDeleted.setEwsId(backUpImageold.getEwsId());
		}
		backUpImageDeleted.setMail(isMail);

		return backUpImageDeleted;
	}

}
