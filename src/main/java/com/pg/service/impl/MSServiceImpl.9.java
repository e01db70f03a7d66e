package com.pg.service.impl;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.DeltaPath;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.domain.DriveFileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {
    
    private static Logger logger = LogManager.getLogger(com.pg.service.impl.MSServiceImpl.class);
    
    private UserDao userDao;

    private MSUtilDao msUtilDao;


    private Set<String> getDeletedFolderList(String userName, Map<String, String> folderPathMap) {
        Set<String> delFolderMap = new HashSet<>();
        List<DeltaPath> list = msUtilDao.getAllDeltaLinkUser( userName);
        Set<String> newFolderMap = new HashSet<>();
        for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
            newFolderMap.add(entry.getKey());
        }
        
        if(!CollectionUtils.isEmpty(list)){
            for (DeltaPath deltaPath : list) {
                if(!newFolderMap.contains(deltaPath.getPath())){
                    delFolderMap.add(deltaPath.getPath());
                }
            }
        }
        return delFolderMap;
    }


    private int findContacts(String deviceUUID,  String userName,  int cloudId,  boolean isFullBackup, int noOfFiles, String batchId,
            com.microsoft.graph.models.User userFound, String deviceDestCollection, String eventHubId) {
        List<String> contactsList = crawlEWSContacts(cloudId, userFound.id,  userName,  isFullBackup);
        List<DriveFileInfo> driveList = new ArrayList<>();
        List<CrawlDeltaFileInfo> crawldriveList = new ArrayList<>();
        List<String> existingIds = new ArrayList<>();
        DriveFileInfo driveFileInfo = null ;
        for (String contact : contactsList) {
            logger.debug("... contact details ... "+contact);
            driveFileInfo = new DriveFileInfo();
                driveFileInfo.setDeviceUUID(deviceUUID);
                driveFileInfo.setBackupBatchId(batchId);
                driveFileInfo.setItemPath("Contacts");
                driveFileInfo.setItemId(contact);
                driveFileInfo.setUserName(userName);
                driveFileInfo.setContact(true);
                driveFileInfo.setOperation("FILE");
                driveFileInfo.setGraphUserId(userFound.id);
                noOfFiles = noOfFiles+1;
                
                
                CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();
                BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);
                driveList.add(driveFileInfo);
                crawldriveList.add(crawlDeltaFileInfo);

            
        }
            msUtilDao.saveBulkDriveItem( cloudId, driveList, crawldriveList);
        msUtilDao.updateEventHubTime( cloudId,  eventHubId);
        
        return noOfFiles;
        
    }


    private int findTasks(String deviceUUID,  String userName,  int cloudId,  boolean isFullBackup, int noOfFiles, String batchId,
            com.microsoft.graph.models.User userFound, String deviceDestCollection, String eventHubId) {
        List<String> contactsList = crawlEWSTasks(cloudId, userFound.id,  userName,  isFullBackup);
        List<DriveFileInfo> driveList = new ArrayList<>();
        List<CrawlDeltaFileInfo> crawldriveList = new ArrayList<>();
        List<String> existingIds = new ArrayList<>();
        Set<String> existingIdsSet = new HashSet<>();
        DriveFileInfo driveFileInfo = null ;
        for (String contact : contactsList) {
            logger.debug("... task details1 ... "+contact);
            driveFileInfo = new DriveFileInfo();
                driveFileInfo.setDeviceUUID(deviceUUID);
                driveFileInfo.setBackupBatchId(batchId);
                driveFileInfo.setItemPath("Tasks");
                driveFileInfo.setItemId(contact);
                driveFileInfo.setUserName(userName);
                driveFileInfo.setTasks(true);
                driveFileInfo.setOperation("FILE");
                driveFileInfo.setGraphUserId(userFound.id);
                noOfFiles = noOfFiles+1;
                
                
                CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();
                BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);
                
                driveList.add(driveFileInfo);
                crawldriveList.add(crawlDeltaFileInfo);

            
        }
            logger.debug(existingIdsSet.size()+"..sss.."+existingIds.size()+"....existingids....");
            msUtilDao.saveBulkDriveItem( cloudId, driveList, crawldriveList);
        msUtilDao.updateEventHubTime( cloudId,  eventHubId);
        
        return noOfFiles;
        
    }
    
    private void handleDeletedMails(String deviceUUID,  String userName,  String emailId,  int cloudId,String deviceDestCollection,
        MailFolderCollectionRequestBuilder mailFolders, MailFolder fol) {
        logger.debug("...handle deleted mails...");
        
        MailFolderRequestBuilder byId = null;
        logger.debug(fol.displayName+"..allowedpaths.. "+ fol.totalItemCount);
        String messagesDelta = msUtilDao.getDeltaLinkForPathAndUser( fol.displayName, userName);
        messagesDelta = getDeltaToken(messagesDelta);
        final List<Option> requestOptions = new LinkedList<Option>();
        MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;

        requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));
        try {
            byId = mailFolders.byId(fol.id);
            if(StringUtils.isEmpty(messagesDelta)){
                iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions)
                        .select("id,from,toRecipients,body,subject").get();
            }else{
                logger.debug(fol.displayName+"... old delta... ..."+messagesDelta);
                iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions)
                    .deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get();
            }
        } catch (GraphServiceException ee) {
            if (ee.getResponseCode() == 401) {
                try {
                    Thread.sleep(120000);
                } catch (InterruptedException e) {
                }
                if(StringUtils.isEmpty(messagesDelta)){
                    iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions)
                            .select("id,from,toRecipients,body,subject").get();
                }else{
                    logger.debug("... old delta... ..."+messagesDelta);
                    iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions)
                        .deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get();
                }
            }
            logger.error("...response code ..." + ee.getResponseCode());
        }
        
        
        
        boolean isNextPageExistsv = false;
        int j = 0;
        String messDeltaLink = "";
        String nextRequestUrl = "";
        List<Message> currentPage2 = null;
        do {
            if (iMessageDeltaCollectionPage != null) {
                try{
                    currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();
                    if (currentPage2 != null) {
                        logger.debug("....files for current page delete ..." + currentPage2.size());
                    } else {
                        logger.debug("....files for current page ..nuull...");
                    }
                    
                    for (Message deletedMessage : currentPage2) {
                        try {
                            logger.debug(".....delete file...." + deletedMessage.id);
                            BackUpImage backUpImageold =
                                    msUtilDao.getBackupImageForItemId( cloudId, deletedMessage.id, deviceDestCollection, 
                                            deviceUUID);
                            if (backUpImageold != null) {
                                BackUpImage deletedBkpImage = convertToBkpImage( deviceUUID, backUpImageold);
                                msUtilDao.saveDeletedBackupImage( cloudId, deletedBkpImage, deviceDestCollection);
                            }
                        } catch (Exception e) {
                            logger.error(".... unable to delete..... " + e.getMessage());
                        }
                    }
                    messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
                    if (iMessageDeltaCollectionPage.getNextPage() != null) {
                        iMessageDeltaCollectionPage = iMessageDeltaCollectionPage.getNextPage().buildRequest(requestOptions)
                            .select("id,from,toRecipients,body,subject").get();
                        if(iMessageDeltaCollectionPage.getNextPage() != null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())){
                            nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
                        }
                        j++;
                        if(currentPage2.size()>0){
                            isNextPageExistsv = true;
                        }else{
                            if(messDeltaLink == null)
                            messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
                            msUtilDao.updateDeltaForPathAndUser(fol.displayName,userName,messDeltaLink);
                            return;
                        }
                    }else {
                        msUtilDao.updateDeltaForPathAndUser(fol.displayName,userName,messDeltaLink);
                        return;
                    }
                }catch (GraphServiceException e) {
                    if (e.getResponseCode() == 401) {
                        try {
                            Thread.sleep(120000);
                        } catch (InterruptedException e1) {
                        }
                    }
                    logger.debug("...token waited ..."+nextRequestUrl);
                    byId = getMailFolders(cloudId, userName, fol.id,getGraphClient());
                    if(StringUtils.isEmpty(nextRequestUrl)){
                        iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions)
                                .select("id,from,toRecipients,body,subject").get();
                    }else{
                        logger.debug("... old delta1... ..."+messDeltaLink);
                        iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions)
                            .deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get();
                    }
                    logger.debug("...token waited11 ..."+nextRequestUrl);
                }catch(Exception eee){
                    eee.printStackTrace();
                    logger.error("..broken.... "+eee.getMessage());
                }
            }

        } while (isNextPageExistsv);

        
    }

    
    private int processMessageList(Set<String> messageSet, Set<String> deletedMessageSet, String deviceUUID, String userName,
            int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String batchId,
            Map<String, String> folderMap, int i, String mailPath, String graphUserId, String deviceDestCollection,
            String eventHubId, boolean isNewDevice) {
        List<DriveFileInfo> driveList = new ArrayList<>();
        int noOfFiles = 0;
        String basePath = "";
        BackUpImage backUpImageold = null;
        
        List<CrawlDeltaFileInfo> crawldriveList = new ArrayList<>();
        DriveFileInfo driveFileInfo = null ;
        for (String msgId : messageSet) {
            i += 1;
            basePath = "";
            boolean isPresent = true;
          
            oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName( cloudId, userName, 
                    oneDriveBackupPolicy.getPolicyType());
            if (!(PCHelperConstant.getComponentName()
                    .equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt()))) {
                logger.error(PCHelperConstant.getComponentName()+".....wrong agent for backup..."+oneDriveBackupPolicy.getMsAppBluKrypt());
                continue;
            }

            backUpImageold = null;

            if (isNewDevice) {
                backUpImageold = msUtilDao.getBackupImageForItemId( cloudId, msgId, 
                        deviceDestCollection, deviceUUID);
            }

            if (backUpImageold != null && !isFullBackup) {
                BackUpImage deletedBkpImage = convertToBkpImage( deviceUUID, backUpImageold);
                msUtilDao.saveDeletedBackupImage( cloudId, deletedBkpImage, deviceDestCollection);
                continue;
            }

            driveFileInfo = new DriveFileInfo();
            driveFileInfo.setDeviceUUID(deviceUUID);

            String folderPath = "Files" + basePath;
            driveFileInfo.setItemPath(mailPath);

            driveFileInfo.setItemId(msgId);

            driveFileInfo.setFolder(false);
            driveFileInfo.setFilePresent(isPresent);
            driveFileInfo.setOperation("FILE");
            driveFileInfo.setBackupBatchId(batchId);

            driveFileInfo.setMail(true);
            driveFileInfo.setFullBackup(isFullBackup);
            driveFileInfo.setGraphUserId(graphUserId);
            logger.debug("....messagefullbkp...."+isFullBackup);
            String folderItemId = "";
            if (folderMap.get(folderPath) != null) {
                folderItemId = folderMap.get(folderPath);
            }

            driveFileInfo.setParentItemId(folderItemId);
            driveFileInfo.setUserName(userName);
            
            CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();
            BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);
            driveList.add(driveFileInfo);
            crawldriveList.add(crawlDeltaFileInfo);
            noOfFiles = noOfFiles + 1;
        }
        logger.debug(noOfFiles + ".... before bulk save ...." + crawldriveList.size());
        msUtilDao.saveBulkDriveItem( cloudId, driveList, crawldriveList);
        msUtilDao.updateEventHubTime( cloudId,  eventHubId);
        logger.debug(".... after bulk save ....");
        for (String msgId : deletedMessageSet) {
            logger.debug("..deleted message list .... " +msgId);
            backUpImageold = msUtilDao.getBackupImageForItemId( cloudId, msgId, 
                    deviceDestCollection, deviceUUID);
    
            if (backUpImageold != null && !isFullBackup) {
                BackUpImage deletedBkpImage = convertToBkpImage( deviceUUID, backUpImageold);
                msUtilDao.saveDeletedBackupImage( cloudId, deletedBkpImage, deviceDestCollection);
            }
        
        }
        return noOfFiles;
    }

    
    private int processDriveItems(List<Message> currentPage, String deviceUUID, String userName,
            int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, int noOfFiles, String batchId,
            Map<String, String> folderMap, int i, String mailPath, MailFolderRequestBuilder byId, 
            String graphUserId, String deviceDestCollection, String eventHubId) {
        List<DriveFileInfo> driveList = new ArrayList<>();
        List<CrawlDeltaFileInfo> crawldriveList = new ArrayList<>();
        String basePath = "";
        BackUpImage backUpImageold = null;
        DriveFileInfo driveFileInfo = null ;
        
        for (Message message : currentPage) {
            i += 1;
            basePath = "";
            boolean isPresent = true;
            

            backUpImageold = msUtilDao.getBackupImageForItemId( cloudId, message.id,
                    deviceDestCollection, deviceUUID);

            if (backUpImageold != null && !isFullBackup) {
                BackUpImage deletedBkpImage = convertToBkpImage( deviceUUID, backUpImageold);
                msUtilDao.saveDeletedBackupImage( cloudId, deletedBkpImage, deviceDestCollection);
                continue;
            }
            
            driveFileInfo = new DriveFileInfo();
            driveFileInfo.setDeviceUUID(deviceUUID);

            String folderPath = "Files" + basePath;
            driveFileInfo.setItemPath(mailPath);

            driveFileInfo.setItemId(message.id);

            driveFileInfo.setFolder(false);
            driveFileInfo.setFilePresent(isPresent);
            driveFileInfo.setOperation("FILE");
            driveFileInfo.setBackupBatchId(batchId);

            driveFileInfo.setMail(true);
            driveFileInfo.setFullBackup(isFullBackup);
            driveFileInfo.setGraphUserId(graphUserId);

            String folderItemId = "";
            if (folderMap.get(folderPath) != null) {
                folderItemId = folderMap.get(folderPath);
            }

            driveFileInfo.setParentItemId(folderItemId);
            driveFileInfo.setUserName(userName);
            CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();
            BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);
            driveList.add(driveFileInfo);
            crawldriveList.add(crawlDeltaFileInfo);
            noOfFiles = noOfFiles + 1;
        }
            
        logger.debug(noOfFiles+".... before bulk save ...."+crawldriveList.size());
        msUtilDao.saveBulkDriveItem( cloudId, driveList, crawldriveList);
        msUtilDao.updateEventHubTime( cloudId,  eventHubId);
        logger.debug(".... after bulk save ....");
        return noOfFiles;
    }

}
