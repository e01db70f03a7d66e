package com.pg.service.impl;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemRequestBuilder;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.domain.DriveFileInfo;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private MSUtilDao msUtilDao;

	private String handleModifiedPolicyItems(List<DriveItem> newItemsVal, List<DriveItem> deletedItemsVal,
			String deviceUUID, String userName, int cloudId, OfficeBackupPolicy oneDriveBackupPolicy,
			String deviceDestCollection, String eventHubId, long batchStartTime) {
		int file = 0;
		int folder = 0;
		int noOfFiles = 0;
		int totalSizeToUpload = 0;

		ODBBackupBatch backupBatch = new ODBBackupBatch();
		backupBatch.setDeviceUUID(deviceUUID);
		backupBatch.setUserName(userName);
		backupBatch.setNoOfFiles(noOfFiles);
		backupBatch.setStatus("STARTED");
		String batchId = msUtilDao.saveBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(),
				batchStartTime);

		for (DriveItem deletedItem : deletedItemsVal) {

			try {

				BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, deletedItem.id,
						deviceDestCollection, deviceUUID);
				if (backUpImageold != null) {

					BackUpImage latestBkpImage = msUtilDao.getDeletedBkpImageforPathandFile(cloudId, deviceUUID,
							backUpImageold.getDevicePath(), backUpImageold.getFileName(), deviceDestCollection);

					if (latestBkpImage == null) {
						BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
						msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
					}

				}
			} catch (Exception e) {
				logger.error(".... unable to delete..... " + e.getMessage());
			}

		}
		for (DriveItem driveItem : newItemsVal) {

			logger.debug("...ssitems.val.. " + driveItem);

			boolean isFile = false;
			if (null != driveItem.file) {
				isFile = true;
			}

			boolean isFolder = false;
			if (null != driveItem.folder) {
				isFolder = true;
			}

			String basePath = "";

			boolean isPresent = true;
			String itemName = driveItem.name;
			if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
				logger.debug("...rooot vaal so skip...");
				continue;
			}

			if (null != driveItem.folder) {

				continue;
			} else if (null != driveItem.folder && !StringUtils.isEmpty(itemName)
					&& !driveItem.name.equalsIgnoreCase("root")) {

				logger.debug(".." + "folder" + ".." + driveItem.name + "...." + driveItem.folder.childCount);
				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
				basePath = parentPath;
				String newPath = parentPath + "/" + driveItem.name;
				logger.debug(parentPath + "..... folder to be added .... " + newPath);
				folder++;
			} else if (null != driveItem.file) {
				file++;
				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
				basePath = parentPath;
			}

			DriveFileInfo driveFileInfo = new DriveFileInfo();
			driveFileInfo.setDeviceUUID(deviceUUID);
			driveFileInfo.setItemPath("Files" + basePath);
			driveFileInfo.setItemName(itemName);
			driveFileInfo.setItemId(driveItem.id);
			driveFileInfo.setFolder(isFolder);
			driveFileInfo.setFilePresent(isPresent);
			driveFileInfo.setOperation("FILE");
			driveFileInfo.setBackupBatchId(batchId);
			driveFileInfo.setFullBackup(false);

			if (null != driveItem.lastModifiedDateTime) {
				driveFileInfo.setO365LastModifiedTime(driveItem.lastModifiedDateTime.toInstant().toEpochMilli());
			} else {
				driveFileInfo.setO365LastModifiedTime(driveItem.createdDateTime.toInstant().toEpochMilli());
			}

			logger.debug(itemName + ".....filetime..." + driveFileInfo.getO365LastModifiedTime());
			if (null != driveItem.parentReference) {
				driveFileInfo.setParentItemId(driveItem.parentReference.id);
			}
			driveFileInfo.setUserName(userName);
			driveFileInfo.setSize(driveItem.size);
			totalSizeToUpload += driveItem.size.intValue();

			CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();
			BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);
			msUtilDao.saveDriveItem(cloudId, driveFileInfo, crawlDeltaFileInfo);
			msUtilDao.updateEventHubTime(cloudId, eventHubId);
			noOfFiles++;
		}
		backupBatch.setId(new ObjectId(batchId));
		backupBatch.setStatus("COMPLETED");
		backupBatch.setNoOfFiles(noOfFiles);
		backupBatch.setTotalSizeToUpload(totalSizeToUpload);
		backupBatch.setTotalNoOfFiles(noOfFiles + "");
		logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
				+ backupBatch.getId().toString());
		msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);

		logger.debug(folder + ".....folder + file......." + file);

		logger.debug(".....nooffiles....." + noOfFiles);
		return batchId;
	}

	private List<DriveItem> getAllFilesForPolicy(List<DriveItem> currentPage, String deviceUUID, String userName,
			int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, String deviceDestCollection, boolean isMail) {

		List<DriveItem> list = new ArrayList<>();
		int i = 0;
		for (DriveItem driveItem : currentPage) {

			String basePath = "";

			String itemName = driveItem.name;
			if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
				logger.debug("...rooot vaal so skip...");
				continue;
			}

			if (null != driveItem.folder) {

				continue;
			} else if (null != driveItem.folder && !StringUtils.isEmpty(itemName)
					&& !driveItem.name.equalsIgnoreCase("root")) {

				logger.debug(".." + "folder" + ".." + driveItem.name + "...." + driveItem.folder.childCount);
				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
				basePath = parentPath;
				String newPath = parentPath + "/" + driveItem.name;
				logger.debug(parentPath + "..... folder to be added .... " + newPath);
			} else if (null != driveItem.file) {

				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
				basePath = parentPath;
			}

			if (StringUtils.isEmpty(basePath)) {
				basePath = "";
			}

			boolean isFileAllowed = handleElement(basePath, itemName, driveItem.size, oneDriveBackupPolicy, deviceUUID,
					userName, cloudId, isMail);
			i++;
			logger.debug("..processed files......" + i + "/" + currentPage.size());
			if (!isFileAllowed) {
				continue;
			}
			list.add(driveItem);
		}
		return list;
	}

	private List<Message> getAllMailForPolicy(List<Message> currentPage, String deviceUUID, String userName,
			int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, String deviceDestCollection,
			Map<String, String> folderPathMap) {

		List<Message> list = new ArrayList<>();
		for (Message driveItem : currentPage) {

			logger.debug("...ssitems.val.. " + driveItem);
			if (!StringUtils.isEmpty(driveItem.subject) && driveItem.subject.equalsIgnoreCase("root")) {
				logger.debug("...rooot vaal so skip...");
				continue;
			}

			if (!StringUtils.isEmpty(driveItem.parentFolderId)) {
				String entryValue = folderPathMap.get(driveItem.parentFolderId);
				String parentPath = entryValue;
				String actualPath = parentPath;
				if (entryValue.contains("/")) {
					String[] parentPatharr = entryValue.split("/");
					parentPath = parentPatharr[0];
				}
				boolean isFileAllowed = handleMailElement(actualPath, parentPath, oneDriveBackupPolicy, deviceUUID,
						userName, cloudId, false);
				if (!isFileAllowed) {
					logger.debug("...file cannot be allowed... ");
					continue;
				}
				list.add(driveItem);
			} else {
				list.add(driveItem);
			}

		}
		return list;
	}

	private List<DriveItem> getModifiedFolderFiles(int cloudId, String deviceDestCollection,
			List<DriveItem> folders, String deviceUUID, String driveId, String deltaToken) {

		List<DriveItem> listItems = new ArrayList<>();
		logger.debug("....iterating getModifiedFolderFiles......");

		for (DriveItem folderItem : folders) {

			try {
				BackUpImage backUpImageold = msUtilDao.getBackupImageFolderForItemIdForModified(cloudId, folderItem.id,
						deviceDestCollection);

				logger.debug(folderItem.name + ".... folder idbaa ss .... " + folderItem.id + "....." + backUpImageold);
				if (backUpImageold != null) {
					String newPathVal = backUpImageold.getDevicePath() + "/" + backUpImageold.getFileName();
					logger.debug(
							".... bkp image latest.... " + backUpImageold.getFileName() + "..." + backUpImageold.getDevicePath());

					String parentPath = StringUtils.substringAfterLast(folderItem.parentReference.path, "root:");
					logger.debug("... parentpath ... " + parentPath);
					if (StringUtils.isEmpty(parentPath)) {
						parentPath = "Files/";
					} else {
						parentPath = "Files" + parentPath + "/";
					}

					String newPath = parentPath + folderItem.name;

					boolean isPathChanged = !newPathVal.equals(newPath);

					logger.debug(isPathChanged + "...." + newPathVal + ".... isPathChanged..." + newPath + "....."
							+ folderItem.name);
					if (isPathChanged) {

						boolean isNextPageExists = false;
						DriveItemRequestBuilder items = getGraphClient().drives(driveId).items(folderItem.id);

						List<Option> requestOptions = new ArrayList<Option>();
						requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=" + 40));
						if (!StringUtils.isEmpty(deltaToken)) {
							requestOptions.add(new QueryOption("token", deltaToken));
						}

						DriveItemCollectionPage iDriveItemCollectionPage = items.children()
								.buildRequest(requestOptions).get();
						do {
							logger.debug(folderItem.name + "... before getting items...." + listItems.size());
							List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
							listItems.addAll(currentPage);
							logger.debug(folderItem.name + "... after getting items1...." + folderItem.id + "..."
									+ listItems.size());
							DriveItemCollectionRequestBuilder nextPage = iDriveItemCollectionPage.getNextPage();
							if (currentPage.size() > 0 && nextPage != null) {
								isNextPageExists = true;
								iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage()
										.buildRequest(requestOptions).get();
							} else {
								break;
							}

						} while (isNextPageExists);
						logger.debug("...files under folder..." + folderItem.name + "...." + listItems.size());

						List<DriveItem> foldlistItems = new ArrayList<>();

						foldlistItems = getSubfolderItems(cloudId, driveId, folderItem, foldlistItems, deltaToken);

						if (!CollectionUtils.isEmpty(foldlistItems)) {

							for (DriveItem driItem : foldlistItems) {
								isNextPageExists = false;
								items = getGraphClient().drives(driveId).items(driItem.id);
								iDriveItemCollectionPage = items.children().buildRequest(requestOptions).get();
								do {
									logger.debug("... before getting subfolder items...." + listItems.size());
									List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
									listItems.addAll(currentPage);
									logger.debug(listItems.size() + "... after getting subdfolder items1...."
											+ driItem.id + "..." + driItem.name);
									DriveItemCollectionRequestBuilder nextPage = iDriveItemCollectionPage
											.getNextPage();
									if (currentPage.size() > 0 && nextPage != null) {
										isNextPageExists = true;
										iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage()
												.buildRequest(requestOptions).get();
									} else {
										break;
									}

								} while (isNextPageExists);
							}

						}
						logger.debug("...files after subfolder..." + folderItem.name + "...." + listItems.size());

						msUtilDao.deleteAllFilesUnderFolder(cloudId, newPathVal, deviceUUID, deviceDestCollection);

					} else {
						logger.debug("... no children foor path");
						continue;
					}
				} else {
					logger.debug(".... no images...." + folderItem.name);

					boolean isNextPageExists = false;
					DriveItemRequestBuilder items = getGraphClient().drives(driveId).items(folderItem.id);

					List<Option> requestOptions = new ArrayList<Option>();
					requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=" + 40));
					if (!StringUtils.isEmpty(deltaToken)) {
						requestOptions.add(new QueryOption("token", deltaToken));
					}

					DriveItemCollectionPage iDriveItemCollectionPage = items.children().buildRequest(requestOptions)
							.get();
					do {
						logger.debug(folderItem.name + "... before getting items...." + listItems.size());
						List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
						listItems.addAll(currentPage);
						logger.debug(folderItem.name + "... after getting items1...." + folderItem.id + "..."
								+ listItems.size());
						DriveItemCollectionRequestBuilder nextPage = iDriveItemCollectionPage.getNextPage();
						if (currentPage.size() > 0 && nextPage != null) {
							isNextPageExists = true;
							iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage()
									.buildRequest(requestOptions).get();
						} else {
							break;
						}

					} while (isNextPageExists);
					logger.debug("...files under folder..." + folderItem.name + "...." + listItems.size());

					List<DriveItem> foldlistItems = new ArrayList<>();
					foldlistItems = getSubfolderItems(cloudId, driveId, folderItem, foldlistItems, deltaToken);
					if (!CollectionUtils.isEmpty(foldlistItems)) {
						for (DriveItem driItem : foldlistItems) {
							isNextPageExists = false;
							items = getGraphClient().drives(driveId).items(driItem.id);
							iDriveItemCollectionPage = items.children().buildRequest(requestOptions).get();
							do {
								logger.debug("... before getting subfolder items...." + listItems.size());
								List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
								listItems.addAll(currentPage);
								logger.debug(listItems.size() + "... after getting subdfolder items1...." + driItem.id
										+ "..." + driItem.name);
								DriveItemCollectionRequestBuilder nextPage = iDriveItemCollectionPage.getNextPage();
								if (currentPage.size() > 0 && nextPage != null) {
									isNextPageExists = true;
									iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage()
											.buildRequest(requestOptions).get();
								} else {
									break;
								}

							} while (isNextPageExists);
						}
					}

					logger.debug("...files after subfolder..." + folderItem.name + "...." + listItems.size());

				}

			} catch (Error e) {
				logger.error("... ERRORR...... " + e.getMessage());
			} catch (ClientException clientException) {
				logger.error("... ERRORR...... " + clientException.getMessage());
			} catch (RuntimeException runtimeException) {
				logger.error("... ERRORR...... " + runtimeException.getMessage());
			} catch (Exception exception) {
				logger.error("... ERRORR...... " + exception.getMessage());
			}

		}
		return listItems;
	}

	// Collects all folders below the given folder, descending recursively into each one.
	private List<DriveItem> getSubfolderItems(int cloudId, String driveId, DriveItem folderItem,
			List<DriveItem> foldlistItems, String deltaToken) {
		boolean isNextPageExists = false;
		DriveItemRequestBuilder items = getGraphClient().drives(driveId).items(folderItem.id);
		List<Option> requestOptions = new ArrayList<Option>();
		requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=" + 40));
		DriveItemCollectionPage foldertemCollectionPage;
		if (!StringUtils.isEmpty(deltaToken)) {
			requestOptions.add(new QueryOption("token", deltaToken));
		}
		foldertemCollectionPage = items.children().buildRequest(requestOptions).filter("Folder ne null").get();
		if (null != foldertemCollectionPage) {
			do {
				logger.debug(folderItem.name + "... before getting folders...." + foldlistItems.size());
				List<DriveItem> currentPage = foldertemCollectionPage.getCurrentPage();
				foldlistItems.addAll(currentPage);
				if (!CollectionUtils.isEmpty(currentPage)) {
					for (DriveItem driveItem : currentPage) {
						foldlistItems = getSubfolderItems(cloudId, driveId, driveItem, foldlistItems, deltaToken);
					}

				}
				logger.debug(foldlistItems.size() + "... after getting folders...." + folderItem.id + "..."
						+ folderItem.name);
				DriveItemCollectionRequestBuilder nextPage = foldertemCollectionPage.getNextPage();
				if (currentPage.size() > 0 && nextPage != null) {
					isNextPageExists = true;
					foldertemCollectionPage = foldertemCollectionPage.getNextPage().buildRequest(requestOptions)
							.get();
				} else {
					isNextPageExists = false;
				}

			} while (isNextPageExists);
		}
		return foldlistItems;
	}

	private List<DriveItem> getModifiedFolderFilesForSp(int cloudId, String deviceDestCollection,
			List<DriveItem> folders, String deviceUUID) {
		List<DriveItem> listItems = new ArrayList<>();
		return listItems;
	}

}
