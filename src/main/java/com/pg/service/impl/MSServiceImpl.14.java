package com.pg.service.impl;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Deleted;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemVersion;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemVersionCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.domain.DriveFileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import okhttp3.Request;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	GraphServiceClient<Request> graphServiceClient;

	private UserDao userDao;
	private MSUtilDao msUtilDao;

	private String getSPFiles(int cloudId, String deviceUUID, String deltaToken, String userName,
			OfficeBackupPolicy spPolicy, boolean isFullBackup, String deviceDestCollection, ODBBackupBatch backupBatch,
			String batchId, String eventHubId, String siteId, String listId, String siteName) {
		LinkedList<Option> requestOptions = null;
		String deltaLink = "";
		DriveItemDeltaCollectionPage deltaPage = null;
		logger.debug("... getSPFiles..." + userName);
		graphServiceClient = getGraphClient();

		try {
			if (!StringUtils.isEmpty(deltaToken)) {

				logger.debug("...inside delta...." + deltaToken);
				requestOptions = new LinkedList<Option>();
				requestOptions.add(new QueryOption("token", deltaToken));

				deltaPage = graphServiceClient.sites(siteId).lists(listId).drive().root().delta()
						.buildRequest(requestOptions).get();

			} else {
				logger.debug("...empty delta...." + deltaToken);
				deltaPage = graphServiceClient.sites(siteId).lists(listId).drive().root().delta()
						.buildRequest(new Option[0]).get();
				logger.debug("...after empty delta...." + deltaToken);
			}
		} catch (Error e) {
			logger.error(deviceUUID + " ... unable to get drive so pause for 1 min ... " + userName + "..." + siteName);
			try {
				Thread.sleep(60 * 1000);
			} catch (InterruptedException e1) {

			}
			logger.debug("... retry for site...");

			if (!StringUtils.isEmpty(deltaToken)) {
				requestOptions = new LinkedList<Option>();
				requestOptions.add(new QueryOption("token", deltaToken));
				deltaPage = graphServiceClient.sites(siteId).lists(listId).drive().root().delta()
						.buildRequest(requestOptions).get();

			} else {

				deltaPage = graphServiceClient.sites(siteId).lists(listId).drive().root().delta()
						.buildRequest(new Option[0]).get();
			}
		} catch (GraphServiceException e) {
			logger.debug("...graph response code...." + e.getResponseCode());
			logger.error(e.getResponseCode() + " ...inside GraphServiceException unable to get drive so pause for 1 min ... "
					+ userName + "...devuuid.." + siteName + "...list..." + listId);

			if (e.getResponseCode() == 404) {
				logger.debug("....unable to get list... we have to delete..." + listId);
				logger.debug("...graph response code...." + siteName + "..." + deviceUUID + "...."
						+ deviceDestCollection);
				try {

					BackUpImage backUpImageold = msUtilDao.getBackupImageFolder(cloudId, siteName, "",
							deviceDestCollection, deviceUUID);
					if (backUpImageold != null) {

						logger.debug("..deleted lst...." + backUpImageold.getId().toString());
						BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
						msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);

						String newPathVal = backUpImageold.getDevicePath() + '/' + backUpImageold.getFileName();
						if (StringUtils.isEmpty(backUpImageold.getDevicePath())) {
							newPathVal = backUpImageold.getFileName();
						}
						final String newDevPath = newPathVal;
						logger.debug("..deleted lst child path...." + newPathVal);

						List<BackUpImage> children = msUtilDao.getChildrenByFolder(cloudId, newPathVal,
								backUpImageold.getDeviceUUID(), deviceDestCollection);
						if (CollectionUtils.isEmpty(children) == false) {
							children.forEach(image -> {

								logger.debug("..... deleting child images.... " + image.getDevicePath() + ".."
										+ image.getFileName());
								BackUpImage deletedBkpImageChild = convertToBkpImage(image.getDeviceUUID(), image);
								msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImageChild, deviceDestCollection);

								if (image.isFolder()) {
									List<BackUpImage> subChildreFolders = msUtilDao.getALLSubChildrenByFolder(cloudId,
											newDevPath, backUpImageold.getDeviceUUID(), deviceDestCollection);
									if (CollectionUtils.isEmpty(subChildreFolders) == false) {
										subChildreFolders.forEach(subimage -> {

											logger.debug("..... deleting child images sub.... " + subimage.getDevicePath()
													+ ".." + subimage.getFileName());
											BackUpImage deletedSubBkpImageChild = convertToBkpImage(
													subimage.getDeviceUUID(), subimage);
											msUtilDao.saveDeletedBackupImage(cloudId, deletedSubBkpImageChild,
													deviceDestCollection);

										});
									}

								}

							});
						}

					}
				} catch (Exception e1) {
					logger.error(".. error trying to save deleted bkp image...." + e1.getMessage());
				}
				msUtilDao.deleteDeltaTokenForSiteAndList(siteId, listId);
				logger.debug(siteId + "...deleted site.. so return..." + listId);
				return "";

			}

			if (e.getResponseCode() == 403) {

				logger.debug("403...check for permisiion for user ..." + userName);
				return deltaToken;
			}
			if (e.getResponseCode() == 410) {
				logger.debug("...token is out of sync .. so empty delta....");
				deltaToken = "";
				isFullBackup = true;
			}
			try {
				Thread.sleep(30 * 1000);
			} catch (InterruptedException e1) {

			}
			logger.debug(deviceUUID + "... retry for site ...");

			if (!StringUtils.isEmpty(deltaToken)) {
				requestOptions = new LinkedList<Option>();
				requestOptions.add(new QueryOption("token", deltaToken));
				deltaPage = graphServiceClient.sites(siteId).lists(listId).drive().root().delta()
						.buildRequest(requestOptions).get();

			} else {

				deltaPage = graphServiceClient.sites(siteId).lists(listId).drive().root().delta()
						.buildRequest(new Option[0]).get();
			}
		} catch (Exception e) {
			logger.error(e.getMessage() + " ...inside Exception unable to get drive so pause for 1 min ... " + userName);
			try {
				Thread.sleep(60 * 1000);
			} catch (InterruptedException e1) {

			}
			logger.debug("... retry for site...");
			if (!StringUtils.isEmpty(deltaToken)) {
				requestOptions = new LinkedList<Option>();
				requestOptions.add(new QueryOption("token", deltaToken));
				deltaPage = graphServiceClient.sites(siteId).lists(listId).drive().root().delta()
						.buildRequest(requestOptions).get();
			} else {
				deltaPage = graphServiceClient.sites(siteId).lists(listId).drive().root().delta()
						.buildRequest(new Option[0]).get();
			}
		}

		logger.debug("... after deltapage..." + deltaPage);

		boolean isNextPageExists = false;
		List<DriveItem> currentPage = null;
		int i = 0;
		int totalFiles = 0;

		do {

			spPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, spPolicy.getPolicyType());
			// stop when the policy is assigned to a different agent
			if (PCHelperConstant.getComponentName().equalsIgnoreCase(spPolicy.getMsAppBluKrypt()) == false) {
				logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
						+ spPolicy.getMsAppBluKrypt());
				return "DIFF-BLUKRYPT";
			}

			currentPage = deltaPage.getCurrentPage();
			logger.debug("... after currentpage...");

			// Execute logic for current set of DriveItem here
			List<DriveItem> newList = new ArrayList<DriveItem>();
			newList.addAll(currentPage);

			int noOfFiles = handleItemsForSP(newList, deviceUUID, userName, cloudId, spPolicy, isFullBackup,
					deviceDestCollection, false, backupBatch, batchId, eventHubId, siteId, listId, siteName);
			logger.debug(i + "... itempage size... " + currentPage.size());
			totalFiles = totalFiles + noOfFiles;
			logger.debug(noOfFiles + "...total files processedd...." + totalFiles);

			deltaLink = deltaPage.deltaLink();

			DriveItemDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();
			logger.debug("....before deltalink.... " + deltaLink);

			if (deltaLink == null) {
				logger.error("... delta link is null... " + nextPage.getRequestUrl());

				String serviceRoot = " https://graph.microsoft.com";

				deltaLink = nextPage.getRequestUrl().replaceFirst(serviceRoot, "");

			}
			logger.debug("....after deltalink.... " + deltaLink);

			deltaToken = getDeltaToken(deltaLink);
			logger.debug("...token...val..." + deltaToken);
			requestOptions = new LinkedList<Option>();
			requestOptions.add(new QueryOption("token", deltaToken));

			deltaPage = graphServiceClient.sites(siteId).lists(listId).drive().root().delta()
					.buildRequest(requestOptions).get();

			logger.debug("... after currentpage deltaToken...");
			i++;
			if ((currentPage.size() <= 0) || (nextPage == null)) {

				break;
			}
			isNextPageExists = true;
			msUtilDao.updateDeltaTokenForSiteAndList(siteId, listId, deltaToken, siteName);

		} while (isNextPageExists);
		return deltaToken;
	}

	private int handleItemsForSP(List<DriveItem> currentPage, String deviceUUID, String userName, int cloudId,
			OfficeBackupPolicy spPolicy, boolean isFullBackup, String deviceDestCollection, boolean isMail, ODBBackupBatch backupBatch,
			String batchId, String eventHubId, String siteId, String listId, String siteName) {
		int file = 0;
		int folder = 0;
		int noOfFiles = 0;
		int totalSizeToUpload = 0;

		List<DriveItem> folders = new ArrayList<DriveItem>();
		Map<String, String> folderMap = new HashMap<String, String>();

		for (DriveItem driveItem : currentPage) {

			Deleted deleted = driveItem.deleted;
			if (deleted != null) {
				continue;
			}

			if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
				logger.debug("...rooot vaal so skip...");
				continue;
			}

			if (driveItem.folder != null) { // Folder
				String basePath = "";
				String itemName = driveItem.name;
				if (driveItem.folder != null && !StringUtils.isEmpty(itemName)
						&& !driveItem.name.equalsIgnoreCase("root")) {
					String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");

					basePath = parentPath;
					String newPath = parentPath + '/' + driveItem.name;
					String folderPathVal = siteName + newPath;
					folder++;
					folderMap.put(folderPathVal, driveItem.id);
				}
				if (isFullBackup == false) {
					boolean allow = handleSPFolderElement(basePath, basePath, spPolicy, deviceUUID, userName, cloudId);
					if (allow) {
						logger.debug("... folder allowed.... " + basePath + "..." + allow);
						folders.add(driveItem);
					}
				}

			}

		}
		int i = 0;
		logger.debug("......folders.... " + folders.size());

		List<DriveItem> listItems = getModifiedFolderFilesForSp(cloudId, deviceDestCollection, folders, deviceUUID);
		currentPage.addAll(listItems);
		logger.debug("... files to process... " + currentPage.size());

		boolean isLinkPolicyEnabled = false;
		if ((spPolicy != null) && (spPolicy.isCreateLinkEnabled()) && (spPolicy.getThreshholdLimit() > 0)) {
			isLinkPolicyEnabled = true;
		}

		i = 0;
		for (DriveItem driveItem : currentPage) {
			i++;
			logger.debug((i) + "/" + currentPage.size() + "...items... " + driveItem.id);
			boolean isFile = false;
			if (driveItem.file != null) { // File
				isFile = true;
			}
			boolean isFolder = false;
			if (driveItem.folder != null) { // Folder
				isFolder = true;
			}
			String basePath = "";
			boolean isPresent = true;
			String itemName = driveItem.name;
			Deleted deleted = driveItem.deleted;
			if (deleted != null) {
				logger.debug(isLinkPolicyEnabled + "....handle deleted files case......" + driveItem.id);
				try {
					// look up the stored backup image and record it as deleted
					BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, driveItem.id,
							deviceDestCollection, deviceUUID);
					logger.debug(backUpImageold + "...deleted file...." + backUpImageold.isLinkGenerated());
					if ((backUpImageold != null) && (isLinkPolicyEnabled == false)
							&& (backUpImageold.isLinkGenerated() == false)) {
						BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
						msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);

					}

				} catch (Exception e) {
					logger.error(".. error trying to save deleted bkp image...." + e.getMessage());
				}

				continue;
			}

			if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
				logger.debug("...rooot vaal so skip...");
				continue;
			} else if (driveItem.folder != null) {// handled earlier

				continue;
			} else if (driveItem.folder != null && !StringUtils.isEmpty(itemName)
					&& !driveItem.name.equalsIgnoreCase("root")) {

				logger.debug(".." + "folder" + ".." + driveItem.name + "...." + driveItem.folder.childCount);
				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
				basePath = parentPath;
				String newPath = parentPath + '/' + driveItem.name;
				logger.debug(parentPath + "..... folder to be added .... " + newPath);
				folder++;
			} else if (driveItem.file != null) {

				logger.debug(".." + "file" + ".sssss." + driveItem.name + "...." + driveItem.parentReference.path);
				file++;
				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");

				basePath = siteName + '/' + parentPath;
			}

			if (StringUtils.isEmpty(basePath)) {
				basePath = "";
			}

			boolean isFileAllowed = handleSPElement(basePath, itemName, driveItem.size, spPolicy, deviceUUID, userName, cloudId, isMail);
			
			// skip link files written by our own application
			if (itemName.endsWith(".url") && (driveItem.lastModifiedBy != null)
					&& (driveItem.lastModifiedBy.application != null)
					&& (driveItem.lastModifiedBy.application.displayName != null)
					&& driveItem.lastModifiedBy.application.displayName.contains("Example Vendor Ltd")) {

				continue;
			}

			logger.debug(basePath + ".. item name ..." + itemName + "... is file allowed... " + isFileAllowed);
			if (isFileAllowed == false) {
				logger.debug("...file cannot be allowed... " + itemName);
				continue;
			}
			boolean isBackupAllVersions = spPolicy.isBackupAllVersions();

			DriveItemVersionCollectionPage driveItemVersionCollectionPage = getGraphClient().sites(siteId).lists(listId)
					.drive().items(driveItem.id).versions().buildRequest().get();

			if (driveItemVersionCollectionPage != null) {
				List<DriveItemVersion> currentVersionsPage = driveItemVersionCollectionPage.getCurrentPage();
				List<String> versions = new ArrayList<String>();
				for (DriveItemVersion driveItemVersion : currentVersionsPage) {

					versions.add(driveItemVersion.id);
					// only the first listed version unless all versions are to be backed up
					if (isBackupAllVersions == false) {
						break;
					}
				}

				versions = versions.stream().map(Double::valueOf).sorted().map(String::valueOf)
						.collect(Collectors.toList());

				for (String versionId : versions) {

					logger.debug(itemName + "...filenameandversionid...." + versionId + "...." + isFullBackup);
					BackUpImage backUpImageold = msUtilDao.getBackupImageForItemIdAndVersionId(cloudId, driveItem.id,
							versionId, deviceDestCollection, deviceUUID);
					if ((isFullBackup == false) && (backUpImageold != null)) {
						continue;
					}
					DriveFileInfo driveFileInfo = new DriveFileInfo();
					driveFileInfo.setDeviceUUID(deviceUUID);

					String folderPath = basePath;

					logger.debug("...fileinfo-fullbkp..." + isFullBackup);
					folderPath = folderPath.replaceAll("//", "/");

					driveFileInfo.setItemPath(folderPath);
					driveFileInfo.setItemName(itemName);
					driveFileInfo.setItemId(driveItem.id);
					driveFileInfo.setVersionId(versionId);
					driveFileInfo.setSharePoint(true);
					driveFileInfo.setSiteId(siteId);
					driveFileInfo.setListId(listId);
					driveFileInfo.setFolder(isFolder);
					driveFileInfo.setFilePresent(isPresent);
					driveFileInfo.setOperation("FILE");
					driveFileInfo.setBackupBatchId(batchId);

					driveFileInfo.setFullBackup(isFullBackup);

					String folderItemId = "";
					if (folderMap.get(folderPath) != null) {
						folderItemId = folderMap.get(folderPath);
					}

					if (driveItem.lastModifiedDateTime != null) {
						driveFileInfo.setO365LastModifiedTime(driveItem.lastModifiedDateTime.toInstant().toEpochMilli());
					} else {
						driveFileInfo
								.setO365LastModifiedTime(driveItem.createdDateTime.toInstant().toEpochMilli());
					}
					logger.debug(itemName + ".....filetime..." + driveFileInfo.getO365LastModifiedTime());
					driveFileInfo.setParentItemId(folderItemId);
					driveFileInfo.setUserName(userName);
					driveFileInfo.setSize(driveItem.size);

					totalSizeToUpload = totalSizeToUpload + driveItem.size.intValue();

					CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();
					BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);
					msUtilDao.saveDriveItem(cloudId, driveFileInfo, crawlDeltaFileInfo);
					msUtilDao.updateEventHubTime(cloudId, eventHubId);

					noOfFiles++;
				}
			}
		}
		folderMap.forEach((path, itemId) -> {

			FolderFileInfo folderFileInfo = new FolderFileInfo();
			folderFileInfo.setItemId(itemId);
			folderFileInfo.setItemPath(path);
			folderFileInfo.setDeviceUUID(backupBatch.getDeviceUUID());
			msUtilDao.saveFolderItem(folderFileInfo);

		});

		logger.debug(folder + ".....folder + file......." + file);

		logger.debug(".....nooffiles....." + noOfFiles);

		return noOfFiles;
	}

}
