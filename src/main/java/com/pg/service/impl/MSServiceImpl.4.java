package com.pg.service.impl;
import com.microsoft.graph.models.Deleted;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemVersion;
import com.microsoft.graph.requests.DriveItemVersionCollectionPage;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.PciAuthorizationTokensDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EWSAppSetting;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.domain.DriveFileInfo;
import com.pg.graph.helper.Graph;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.Task;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

  private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

  private UserDao userDao;

  private PciAuthorizationTokensDao pciAuthorizationTokensDao;

  private MSUtilDao msUtilDao;

  private List<String> crawlEWSTasks(int cloudId, String userId, String userName,
      boolean isFullBackup) {
    List<String> list = new ArrayList<String>();
    String syncState = "";
    if (!isFullBackup) {
      syncState = msUtilDao.getDeltaLinkForPathAndUser("tasks", userName);
    }
    if (StringUtils.isEmpty(syncState)) {
      syncState = "";
    }

    String emailId = userName;
    User user = userDao.getUserByName(1, userName);
    if (user != null && !userName.equalsIgnoreCase(user.getEmailId())) {
      emailId = user.getEmailId();
    }
    logger.debug(syncState + "......ews task...." + emailId);
    EWSAppSetting appSetting = msUtilDao.getEwsAppSettingDetail(cloudId);
    String token = getEWSAccesToken(appSetting);

    ExchangeService service = getAuthenticatedService(token, emailId);
    FolderId folderId = new FolderId(WellKnownFolderName.Tasks);
    int ij = 0;
    try {
      boolean hasMoreItems = false;
      List<Task> tasks = new ArrayList<Task>();
      do {

        token = getEWSAccesToken(appSetting);

        service = getAuthenticatedService(token, emailId);
        ChangeCollection<ItemChange> changes = null;

        logger.debug("...ewstoken...." + token);
        try {
          changes = service.syncFolderItems(folderId, PropertySet.FirstClassProperties, null, 400,
              SyncFolderItemsScope.NormalItems, syncState);
        } catch (Exception e) {

          e.printStackTrace();
          logger.debug("...error parsing token for folder retry after 15 sec  ");
          try {
            Thread.sleep(45000);

            changes = service.syncFolderItems(folderId, PropertySet.FirstClassProperties, null,
                510, SyncFolderItemsScope.NormalItems, syncState);
          } catch (Exception e1) {

            e1.printStackTrace();
          }
        }
        int k = 0;
        if (changes == null) {
          do {
            try {
              logger.debug("...wait for 20 sec...." + emailId);
              Thread.sleep(20000);
              token = getEWSAccesToken(appSetting);

              service = getAuthenticatedService(token, emailId);

              changes = service.syncFolderItems(folderId, PropertySet.FirstClassProperties, null,
                  510, SyncFolderItemsScope.NormalItems, syncState);
            } catch (Exception e1) {

              e1.printStackTrace();
            }
            k++;
          } while (changes == null && k < 5);
        }
        if (changes != null) {
          syncState = changes.getSyncState();

          Iterator<ItemChange> iterator = changes.iterator();

          hasMoreItems = iterator.hasNext();
          while (iterator.hasNext()) {

            ItemChange itemChange = iterator.next();
            Item item = itemChange.getItem();

            Task task = (Task) item;
            list.add(task.getId().getUniqueId());
            logger.debug(item.getSubject() + "....task state...." + list.size());
            ij++;
          }
          logger.debug("....files processed...." + ij);
          if (service != null) {
            service.close();
          }
        }

      } while (hasMoreItems);
      logger.debug("........task...." + ij);

      msUtilDao.updateDeltaForPathAndUser("tasks", userName, syncState);

    } catch (Exception e) {

      e.printStackTrace();
      logger.error("...error processing ....." + e.getMessage());
    }
    logger.debug("...total tasks ... " + list.size());
    return list;
  }


  private List<String> crawlTasks(int cloudId, String userId, String userName,
      boolean isFullBackup) {
    List<String> list = new ArrayList<String>();
    pciAuthorizationTokensDao.getAccessTokenForODBBackup(cloudId);

    String downloadurl =
        "https://graph.microsoft.com/beta/users/" + userId + "/outlook/tasks";

    String deltaLinkForNext = "";
    try {
      String deltaLink = "";
      do {
        OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
        Request request1 = new Request.Builder().url(downloadurl)
            .build();

        Call call1 = okHttpClient.newCall(request1);
        Response response1 = call1.execute();
        int statusCode = response1.code();
        logger.debug(" tasks Response Code : " + statusCode);
        String bodyStr = response1.body().string();
        logger.debug("...." + bodyStr);
        JSONObject jsonObject = new JSONObject(bodyStr);

        if (statusCode == 400) {

          break;
        } else {

          String arr = jsonObject.optString("value");

          if (StringUtils.isEmpty(arr)) {
            logger.debug("...." + deltaLink);

          } else {
            JSONArray jsonArray = new JSONArray(arr);

            deltaLink = jsonObject.optString("@odata.nextLink");

            for (int i = 0; i < jsonArray.length(); i++) {
              JSONObject object = (JSONObject) jsonArray.get(i);
              list.add((String) object.get("id"));
            }
            downloadurl = deltaLink;
            if (!StringUtils.isEmpty(deltaLink)) {
              getDeltaToken(deltaLink);

            } else {
              String nextTokenval = jsonObject.optString("@odata.deltaLink");
              deltaLinkForNext = getDeltaToken(nextTokenval);

            }

            logger.debug("...tasks 3................" + jsonArray);
          }
        }

      } while (!StringUtils.isEmpty(deltaLink));
    } catch (Exception e) {
      logger.error("....error trying to get tasks....." + e.getMessage());
    }
    logger.debug("...tasks end................" + list.size());
    msUtilDao.updateDeltaForPathAndUser("tasks", userName, deltaLinkForNext);
    return list;
  }

  private Response getContacts(String accessToken, String downloadurl)
      throws IOException, ClientProtocolException {
    OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
    Request request1 = new Request.Builder().url(downloadurl).build();
    Call call1 = okHttpClient.newCall(request1);
    Response response1 = call1.execute();
    return response1;
  }

  private boolean isFullBkpStarted(Cloud cloud, Device device, String userName) {
    boolean fullBkpStarted = false;
    List<EventHub> list =
        getEventHubForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());
    if (!CollectionUtils.isEmpty(list)) {
      for (EventHub eventHub : list) {
        if (eventHub != null && "FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) {

          fullBkpStarted = true;
          break;
        }
      }
    }
    return fullBkpStarted;

  }

  // Extracts the token value after the last '=' of a next or delta link
  private static String getDeltaToken(String url1) {
    url1 = url1.substring(url1.lastIndexOf((int) '=') + 1);
    url1 = url1.replace("'", "");
    url1 = url1.replace(")", "");
    return url1;
  }

  private int handleItemsForOd(List<DriveItem> currentPage, String deviceUUID, String userName,
      int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup,
      String deviceDestCollection, boolean isMail, ODBBackupBatch backupBatch, String batchId,
      String eventHubId, String driveID, String deltaToken, boolean firstTimeCheckForFolders,
      boolean firstCrawl) {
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
      if (driveItem.folder != null) {
        String basePath = "";
        String itemName = driveItem.name;


        if (driveItem.folder != null && !StringUtils.isEmpty(itemName) && !driveItem.name.equalsIgnoreCase("root")) {
          String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");


          basePath = parentPath;

          String newPath = parentPath + "/" + driveItem.name;
          String folderPathVal = "Files" + newPath;
          folder++;
          folderMap.put(folderPathVal, driveItem.id);

        }
        if (!isFullBackup) {
          boolean allow =
              handleFolderElement(basePath, basePath, oneDriveBackupPolicy, deviceUUID, userName,
                  cloudId);

          allow = false;
          BackUpImage backUpImage = msUtilDao.getBackupImageForItemId(cloudId, driveItem.id,
              deviceDestCollection, deviceUUID);
          if (backUpImage != null && backUpImage.getDevicePath().equalsIgnoreCase(basePath)) {
            logger.debug("...already folder exists ..." + backUpImage.getFileName());
            logger.debug("......existsval-...." + backUpImage.getDevicePath() + "******" + basePath);
            logger.debug("......exists...." + backUpImage.getDevicePath().equalsIgnoreCase(basePath));
            allow = false;
          } else {
            logger.debug("...folder not exists so add ..." + driveItem.id);
          }
          if (allow) {
            logger.debug("... folder allowed.... " + basePath + "..." + allow);
          }
        }

      }

    }

    int i = 0;
    logger.debug("......folders.... " + folders.size());

    if (firstTimeCheckForFolders) {
      List<DriveItem> listItems = getModifiedFolderFiles(cloudId, deviceDestCollection, folders,
          deviceUUID, driveID, deltaToken);

      currentPage.addAll(listItems);
    }

    logger.debug("... files to process... " + currentPage.size());
    i = 0;
    boolean isLinkPolicyEnabled = false;
    if (oneDriveBackupPolicy != null && oneDriveBackupPolicy.isCreateLinkEnabled()
        && oneDriveBackupPolicy.getThreshholdLimit() > 0) {
      isLinkPolicyEnabled = true;
    }
    for (DriveItem driveItem : currentPage) {
      i++;

      boolean isFile = false;
      if (driveItem.file != null) {
        isFile = true;
      }
      boolean isFolder = false;
      if (driveItem.folder != null) {
        isFolder = true;
      }
      String basePath = "";
      boolean isPresent = true;
      String itemName = driveItem.name;

      oneDriveBackupPolicy =
          userDao.getOfficeBackupPolicyForUserName(cloudId, userName, oneDriveBackupPolicy.getPolicyType());
      if (!PCHelperConstant.getComponentName()
          .equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {

        logger
            .error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..." + oneDriveBackupPolicy.getMsAppBluKrypt());
        continue;
      }
      logger.debug(driveItem.name + "..filetoProcess..." + driveItem.id);
      Deleted deleted = driveItem.deleted;
      if (deleted != null && firstCrawl) {
        logger.debug("....deletedstatus...." + firstCrawl);
        try {
          BackUpImage backUpImageold =
              msUtilDao.getBackupImageForItemId(cloudId, driveItem.id, deviceDestCollection,
                  deviceUUID);

          if (backUpImageold != null && !isLinkPolicyEnabled) {
            logger.debug("....handle deleted files case......" + driveItem.id);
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
      }
      if (driveItem.folder != null) {
        String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
        if (StringUtils.isEmpty(parentPath)) {
          parentPath = "Files";
        } else {
          parentPath = "Files" + parentPath;
        }

        String newPath = parentPath + "/" + driveItem.name;
        logger.debug(parentPath + "..... folder to be added 1.... " + driveItem.name);
        BackUpImage backUpImage =
            msUtilDao.getBackupImageFolder(cloudId, parentPath, driveItem.name,
                deviceDestCollection, deviceUUID);
        if (backUpImage != null) {
          logger.debug("...folder exists..." + (backUpImage.getDevicePath()));
        } else {
          logger.debug("...folder does not exists ..." + (newPath));
        }

      }
      if (driveItem.folder != null) {
        continue;
      }
      if (driveItem.folder != null && !StringUtils.isEmpty(itemName) && !driveItem.name.equalsIgnoreCase("root")) {
        logger.debug("..folder.." + driveItem.name + "...." + (driveItem.folder.childCount));
        String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");

        basePath = parentPath;

        String newPath = parentPath + "/" + driveItem.name;
        logger.debug(parentPath + "..... folder to be added .... " + newPath);
        folder++;
      } else if (driveItem.file != null) {
        file++;

        String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
        basePath = parentPath;
      }
      if (StringUtils.isEmpty(basePath)) {
        basePath = "";
      }

      if (StringUtils.isEmpty(itemName)) {
        continue;
      }
      boolean isFileAllowed =
          handleElement(basePath, itemName, driveItem.size, oneDriveBackupPolicy, deviceUUID,
              userName, cloudId, isMail);
      // Link files written by the application itself are not backed up
      if (itemName.endsWith(".url") && driveItem.lastModifiedBy != null
          && driveItem.lastModifiedBy.application != null
          && driveItem.lastModifiedBy.application.displayName != null
          && driveItem.lastModifiedBy.application.displayName.contains("Parablu Inc")) {
        continue;
      } else if (itemName.endsWith(".url") && driveItem.lastModifiedBy != null
          && driveItem.lastModifiedBy.user != null) {
        logger.debug(driveItem.lastModifiedBy.user.displayName + "....url file...." + itemName + "...");
      }
      if (isFileAllowed) {
        DriveItemVersionCollectionPage driveItemVersionCollectionPage =
            getGraphClient().drives(driveID).items(driveItem.id).versions().buildRequest()
                .get();

        boolean isBackupAllVersions = oneDriveBackupPolicy.isBackupAllVersions();
        List<DriveItemVersion> currentVersionsPage =
            driveItemVersionCollectionPage.getCurrentPage();
        List<String> versions = new ArrayList<String>();
        for (DriveItemVersion driveItemVersion : currentVersionsPage) {
          versions.add(driveItemVersion.id);
          if (!isBackupAllVersions) {
            break;
          }
        }

        versions = versions.stream().map(Double::valueOf)
            .sorted().map(String::valueOf)
            .collect(Collectors.toList());
        for (String versionId : versions) {

          BackUpImage backUpImageold =
              msUtilDao.getBackupImageForItemIdAndVersionId(cloudId, driveItem.id, versionId,
                  deviceDestCollection, deviceUUID);
          if (isFullBackup || backUpImageold == null) {
            DriveFileInfo driveFileInfo = new DriveFileInfo();
            driveFileInfo.setDeviceUUID(deviceUUID);
            String folderPath = "Files" + basePath;
            driveFileInfo.setItemPath(folderPath);
            driveFileInfo.setItemName(itemName);
            driveFileInfo.setItemId(driveItem.id);
            driveFileInfo.setVersionId(versionId);
            driveFileInfo.setFolder(isFolder);
            driveFileInfo.setFilePresent(isPresent);
            driveFileInfo.setOperation("FILE");
            driveFileInfo.setBackupBatchId(batchId);
            driveFileInfo.setFullBackup(isFullBackup);
            if (driveItem.lastModifiedDateTime != null) {

              driveFileInfo
                  .setO365LastModifiedTime((driveItem.lastModifiedDateTime.toInstant().toEpochMilli()));
            } else {
              driveFileInfo
                  .setO365LastModifiedTime((driveItem.createdDateTime.toInstant().toEpochMilli()));
            }
            logger.debug(itemName + "....filenameo365...." + driveFileInfo.getO365LastModifiedTime());
            String folderItemId = "";
            if (folderMap.get(folderPath) != null) {
              folderItemId = folderMap.get(folderPath);
            }
            driveFileInfo.setParentItemId(folderItemId);
            driveFileInfo.setUserName(userName);
            driveFileInfo.setSize(driveItem.size);
            totalSizeToUpload = totalSizeToUpload + driveItem.size.intValue();

            CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();
            BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);

            boolean itemSaved =
                msUtilDao.saveDriveItem(cloudId, driveFileInfo, crawlDeltaFileInfo);
            msUtilDao.updateEventHubTime(cloudId, eventHubId);
            if (itemSaved) {
              noOfFiles++;
            }
          }

        }
      } else {
        logger.debug("...file cannot be allowed... " + itemName);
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
