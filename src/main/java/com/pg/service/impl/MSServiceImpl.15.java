package com.pg.service.impl;

import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemVersion;
import com.microsoft.graph.requests.DriveItemVersionCollectionPage;
import com.microsoft.graph.requests.DriveItemVersionCollectionRequestBuilder;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.domain.DriveFileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
	private UserDao userDao;

	private MSUtilDao msUtilDao;

	private void getAllVersions(String siteId, DriveItem driveItem) {

		List<DriveItemVersion> newVersionList = new ArrayList<DriveItemVersion>();

		logger.debug("......" + driveItem.name);
		DriveItemVersionCollectionPage driveItemVersionCollectionPage = getGraphClient().sites(siteId).drive()
				.items(driveItem.id).versions().buildRequest().get();
		logger.debug("...." + driveItemVersionCollectionPage);

		DriveItemVersionCollectionRequestBuilder itemNextPage = null;
		List<DriveItemVersion> currentPageObj = null;

		currentPageObj = driveItemVersionCollectionPage.getCurrentPage();
		logger.debug("... after currentpage...");
		newVersionList.addAll(currentPageObj);
		logger.debug("... itempage size... " + currentPageObj.size());
		itemNextPage = driveItemVersionCollectionPage.getNextPage();

		for (DriveItemVersion driveItemVers : newVersionList) {

			DriveItemVersion driveItemVersion = getGraphClient().sites(siteId).drive().items(driveItem.id)
					.versions(driveItemVers.id).buildRequest().get();

			logger.debug("......" + driveItemVersion.id);

		}

	}
	
	public boolean handleSPElement(String path,String fileName,Long fileSize, OfficeBackupPolicy spPolicy, String deviceUUID, String userName,
			int cloudId,boolean isMail) {
		boolean allow = false;

		path = path.toLowerCase();
		fileName = fileName.toLowerCase();

		if (spPolicy.isLegalHoldEnabled()) {

			logger.debug("...allow all .. becoz legal hold enabled ...");

			return true;

		}

		List<BackupFolders> inclusionbackupFolders = spPolicy.getBackupFolders();
		if (CollectionUtils.isEmpty(inclusionbackupFolders)) {

			inclusionbackupFolders = new ArrayList<BackupFolders>();
		}

		// add device level inclusions to the list
		addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);

		allow = checkForOdbBackupFolders(path, path, inclusionbackupFolders);

		if (!allow)
			return allow;

		{
			// if allows check in exclusion
			List<ExcludedFolders> excludedFolders = spPolicy.getExcludedFolders();

			if (CollectionUtils.isEmpty(excludedFolders)) {
				excludedFolders = new ArrayList<ExcludedFolders>();
			}
			// add device level exclusions to the list
			addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);

			allow = checkForPathNotExcluded(path, path, excludedFolders);
			if (!allow) {
				logger.error("... file not under excluded path..." + path);
				return allow;

			}
			{
				// if allowed then check for file type and extension

				allow = checkForExtensions(fileName, spPolicy.getInclusionFilter(), spPolicy.getFilterType());
				if (!allow) {
					logger.error("... file not allowed becoz of extension..." + fileName);
					return allow;

				}
			
			if (!isMail) {
				boolean skipFileBasedonSize = checkFileSize(fileSize,Long.parseLong(spPolicy.getMaxFileSize()));

				if (skipFileBasedonSize) {
					logger.error(".. file size is bigger for onedrive..." + fileSize+"....."+spPolicy.getMaxFileSize());
					return false;
				}
			}
			}
		}

		return allow;
	}

	public boolean handleSPFolderElement(String actualPath,String path, OfficeBackupPolicy spPolicy, String deviceUUID, String userName,
			int cloudId) {
		boolean allow = false;

		path = path.toLowerCase();

		if (spPolicy.isLegalHoldEnabled()) {

			logger.debug("...allow all .. becoz legal hold enabled ...");

			return true;

		}
		
		List<BackupFolders> inclusionbackupFolders = spPolicy.getBackupFolders();
		if (CollectionUtils.isEmpty(inclusionbackupFolders)) {

			inclusionbackupFolders = new ArrayList<BackupFolders>();
		}

		// add device level inclusions to the list
		addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);

		allow = checkForBackupFolders(actualPath,path, inclusionbackupFolders, false);

		if (!allow)
			return allow;

		{
			// if allows check in exclusion
			List<ExcludedFolders> excludedFolders = spPolicy.getExcludedFolders();

			if (CollectionUtils.isEmpty(excludedFolders)) {
				excludedFolders = new ArrayList<ExcludedFolders>();
			}
			// add device level exclusions to the list
			addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);

			allow = checkForPathNotExcluded(actualPath,path, excludedFolders);

		}

		return allow;
	}

	@Override
	public List<User> getAllSitesForOfficeBackupPolicy(int cloudId, String policyName) {

		return userDao.getAllSitesForOfficeBackupPolicy(cloudId, policyName);
	}

	private static List<Folder> findAllSubFolders(ExchangeService service, FolderId parentFolderId, String parentPath,
			List<Folder> archivelistFolderItems, Map<String, String> folderPathMap) {
		try {
			FindFoldersResults foundFolders = service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));

			for (Folder subFolder : foundFolders) {
				String path = "In-Place Archive/" + parentPath + "/" + subFolder.getDisplayName();
				logger.debug("...before replacepath..." + path);

				path = path.replaceAll("In-Place Archive/", "");

				for (int i = 0; i < 15; i++) {

					if (path.startsWith("/"))
						path = path.replaceFirst("/", "");
				}

				logger.debug("...after replacepath..." + path);

				path = "In-Place Archive/" + path;

				logger.debug(path + ".....folder...." + subFolder.getDisplayName());

				archivelistFolderItems.add(subFolder);
				folderPathMap.put(subFolder.getId().getUniqueId(), path);
				findAllSubFolders(service, subFolder.getId(), path, archivelistFolderItems, folderPathMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return archivelistFolderItems;
	}

	private int handleEWSInPlaceMailArchive(String userName, String emailId, int cloudId, UserRequestBuilder users,
			List<Folder> archivelistFolderItems, int noOfFiles, String deviceUUID, String batchId, String userFoundId,
			String eventHubId, String deviceDestCollection, OfficeBackupPolicy officeBackupPolicy, boolean isFullBkp) {

		logger.debug("....handleEWSInPlaceMailArchive....." + emailId);

		List<DriveFileInfo> driveList = new ArrayList<DriveFileInfo>();
		List<CrawlDeltaFileInfo> crawldriveList = new ArrayList<CrawlDeltaFileInfo>();
		String token = getEWSToken(cloudId);

		ExchangeService service = getAuthenticatedService(token, emailId);

		Mailbox userMailbox = new Mailbox(emailId);
		logger.debug(userName + "...user maillate ...." + userMailbox);

		FolderId folderId = new FolderId(WellKnownFolderName.ArchiveMsgFolderRoot, userMailbox);

		FindFoldersResults inPlaceFolders = null;
		new HashMap<String, String>();
		Map<String, String> folderPathMap = new HashMap<String, String>();

		try {

			// will not be able to get findfolders if inplace archive disabled
			logger.debug("....before service findfolders....." + userMailbox);

			boolean isInPlaceEnabled = true;

			try {
				inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));

			} catch (ServiceResponseException exception) {
				// retry after 15 sec if cannot get folders
				Thread.sleep(15 * 1000);
				token = getEWSToken(cloudId);
				service = getAuthenticatedService(token, emailId);
				inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
				isInPlaceEnabled = false;
			}

			if (!isInPlaceEnabled) {
				logger.error(".....inplace archive disabled ");
				return 0;
			}

			logger.debug(".....parent archive ... " + folderId.getUniqueId());

			LinkedList<String> inputIdsList = new LinkedList<String>();

			for (Folder folder : inPlaceFolders.getFolders()) {

				if (StringUtils.isEmpty(folder.getDisplayName())
						|| "PersonMetadata".equalsIgnoreCase(folder.getDisplayName())
						|| "Tasks".equalsIgnoreCase(folder.getDisplayName())
						|| "Calendar".equalsIgnoreCase(folder.getDisplayName())) {

				} else {

					inputIdsList.add(folder.getId().getUniqueId());
					archivelistFolderItems.add(folder);

					folderPathMap.put(folder.getId().getUniqueId(), "In-Place Archive/" + folder.getDisplayName());

					// for getting subfolders
					findAllSubFolders(service, folder.getId(), folder.getDisplayName(), archivelistFolderItems,
							folderPathMap);
				}
			}

			logger.debug("......inplace after ... " + archivelistFolderItems.size());

			int ijj = 0;
			Set<String> idSet = new HashSet<String>();
			for (Folder folder : archivelistFolderItems) {

				String folPath = folderPathMap.get(folder.getId().getUniqueId());

				logger.debug("...iteratingfoldpathlatest..." + ijj + "..." + folPath);

				String parentPath = folPath;
				String actualPath = parentPath;

				if (folPath.contains("/")) {
					String[] parentPatharr = folPath.split("/");

					parentPath = "/" + parentPatharr[0];
				}

				logger.debug(actualPath + "..trying path...." + parentPath);

				boolean isFileAllowed = handleMailElement(actualPath, parentPath, officeBackupPolicy, deviceUUID,
						userName, cloudId, true);

				logger.debug(folPath + "..." + isFileAllowed);

				if (!isFileAllowed) {
					logger.debug("...path cannot be allowed... " + folPath);
					continue;
				} else {
					ijj++;

					idSet.add(folder.getId().getUniqueId());

				}

			} // end of loop all folders

			int ifol = 0;
			int ifolderFiles = 0;
			for (String folderUniqueId : idSet) {

				officeBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
						officeBackupPolicy.getPolicyType());

				if (!PCHelperConstant.getComponentName().equalsIgnoreCase(officeBackupPolicy.getMsAppBluKrypt())) {
					logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
							+ officeBackupPolicy.getMsAppBluKrypt());
					continue;
				}

				ifol++;
				ifolderFiles = 0;
				boolean hasMoreItems = false;

				String folPath = folderPathMap.get(folderUniqueId);

				logger.debug(ifol + "/" + archivelistFolderItems.size() + ".... startfolder .... " + folPath);

				String syncState = "";
				if (!isFullBkp)
					syncState = msUtilDao.getDeltaLinkForPathAndUser(folPath, userName);

				Iterator<ItemChange> iterator = null;
				logger.debug(folPath + ".....delta-token....." + syncState);

				do {
					token = getEWSToken(cloudId);
					service = getAuthenticatedService(token, emailId);
					ChangeCollection<ItemChange> syncFolderItems = null;
					try {
						syncFolderItems = service.syncFolderItems(new FolderId(folderUniqueId),
								PropertySet.FirstClassProperties, null, 400, SyncFolderItemsScope.NormalItems,
								syncState);
					} catch (Exception e) {
						e.printStackTrace();

						logger.error("...error parsing token for folder retry after 15 sec  " + folPath);
						try {
							Thread.sleep(45 * 1000);
							token = getEWSToken(cloudId);
							service = getAuthenticatedService(token, emailId);
							syncFolderItems = service.syncFolderItems(new FolderId(folderUniqueId),
									PropertySet.FirstClassProperties, null, 510,
									SyncFolderItemsScope.NormalItems, syncState);
						} catch (Exception e1) {

							e1.printStackTrace();
						}
					}

					if (syncFolderItems == null) {
						// retry only in case of null
						int i = 0;
						do {
							try {
								logger.debug(i + "...wait for 20 sec...." + emailId);
								Thread.sleep(20 * 1000);
								token = getEWSToken(cloudId);
								service = getAuthenticatedService(token, emailId);
								syncFolderItems = service.syncFolderItems(new FolderId(folderUniqueId),
										PropertySet.FirstClassProperties, null, 510,
										SyncFolderItemsScope.NormalItems, syncState);
							} catch (Exception e1) {

								e1.printStackTrace();
							}
							i++;
						} while (syncFolderItems == null && i < 5);
					}

					if (syncFolderItems != null) {
						syncState = syncFolderItems.getSyncState();
						logger.debug(folPath + "......inplace after ... " + noOfFiles);

						iterator = syncFolderItems.iterator();

						hasMoreItems = iterator.hasNext();
						int i = 0;
						while (iterator.hasNext()) {

							officeBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
									officeBackupPolicy.getPolicyType());

							if (!PCHelperConstant.getComponentName()
									.equalsIgnoreCase(officeBackupPolicy.getMsAppBluKrypt())) {
								logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
										+ officeBackupPolicy.getMsAppBluKrypt());
								// stop this folder, the iterator is not advanced here
								hasMoreItems = false;
								break;
							}

							ItemChange next = iterator.next();

							Item item = next.getItem();
							if (item == null) {

								String deletedItemId = next.getItemId().getUniqueId();
								logger.error("...item is deleted....." + deletedItemId);

								BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, deletedItemId,
										deviceDestCollection, deviceUUID);

								if (backUpImageold != null) {

									BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
									msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);

								}

							} else {

								logger.debug(item.getSubject() + "....item state...." + ifol + "/"
										+ archivelistFolderItems.size());

								DriveFileInfo driveFileInfo = new DriveFileInfo();
								driveFileInfo.setDeviceUUID(deviceUUID);
								driveFileInfo.setBackupBatchId(batchId);

								driveFileInfo.setItemPath(folPath);

								driveFileInfo.setItemId(item.getId().getUniqueId());
								driveFileInfo.setUserName(userName);
								driveFileInfo.setUserMailId(emailId);
								driveFileInfo.setInPlaceArchive(true);
								driveFileInfo.setOperation("FILE");
								driveFileInfo.setGraphUserId(userFoundId);
								driveList.add(driveFileInfo);

								ifolderFiles++;
								CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();
								BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);
								crawldriveList.add(crawlDeltaFileInfo);
								noOfFiles++;
								i++;

							}

						} // end of all items iteration
						logger.debug(noOfFiles + "....files processed...." + i);

						// close the session
						if (null != service) {
							service.close();
						}

						officeBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
								officeBackupPolicy.getPolicyType());

						if (!PCHelperConstant.getComponentName()
								.equalsIgnoreCase(officeBackupPolicy.getMsAppBluKrypt())) {
							logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
									+ officeBackupPolicy.getMsAppBluKrypt());

						} else {

							msUtilDao.updateDeltaForPathAndUser(folPath, userName, syncState);

							logger.debug(".... before bulk save ...." + noOfFiles);
							msUtilDao.saveBulkDriveItem(cloudId, driveList, crawldriveList);

							msUtilDao.updateEventHubTime(cloudId, eventHubId);

							logger.debug(folPath + ".... after bulk save ...." + ifolderFiles);
							crawldriveList = new ArrayList<CrawlDeltaFileInfo>();
							driveList = new ArrayList<DriveFileInfo>();

						}
					}

				} while (hasMoreItems);

				logger.debug(folPath + "........folderfilesews...." + ifolderFiles);

			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("....error trying to get inplace archive folders ...." + e.getMessage());
		}

		return noOfFiles;
	}

	public String getEWSToken(int cloudId) {

		return msUtilDao.getEWSToken(cloudId);
	}

	private static void findAllSubFolders(ExchangeService service, FolderId parentFolderId, String parentPath,
			Map<String, String> folderPathMap) {
		try {
			FindFoldersResults foundFolders = service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));

			for (Folder subFolder : foundFolders) {
				String path = parentPath + "/" + subFolder.getDisplayName();
				logger.debug(path + ".....folder...." + subFolder.getDisplayName());
				folderPathMap.put(path, subFolder.getId().getUniqueId());
				findAllSubFolders(service, subFolder.getId(), path, folderPathMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
