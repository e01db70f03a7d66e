package com.pg.service.impl;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemDeltaParameterSet;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import okhttp3.Request;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

    private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

    GraphServiceClient<Request> graphServiceClient;

    private String getDriveIdForUser(Cloud cloud, String emailId) {
        Drive drive = null;
        try {
            graphServiceClient = getGraphClient();
            List<Option> requestOptions = new ArrayList<Option>();
            // OData string literals escape a single quote by doubling it
            requestOptions.add(new QueryOption("$filter", "mail eq '" + StringUtils.replace(emailId, "'", "''") + "'"));
            UserCollectionPage iUserCollectionPage = graphServiceClient.users()
                    .buildRequest(requestOptions).top(1).get();
            String userId = "";
            for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                userId = userObj.id;
            }
            logger.debug(userId + ".. get drive1 for user given name.... " + emailId);
            drive = getDrive(graphServiceClient, userId);

            if (drive == null)
                return null;

            logger.debug(emailId + "....drive id for user ... " + drive.id);
            return drive.id;
        } catch (GraphServiceException e) {
            logger.error(" ... error trying to get token ..." + e.getResponseCode());
            if (e.getResponseCode() == 401) {
                // unauthorized: wait and try again
                logger.debug("..sleep for 90 sec...");
                try {
                    Thread.sleep(90000);
                    return getDriveIdForUser(cloud, emailId);
                } catch (InterruptedException e1) {
                    return null;
                }
            } else if (e.getResponseCode() == 404) {
                logger.error(
                        "... not able to access resource check right user token is mapped .... " + emailId);
            }
            return null;
        } catch (Exception ee) {
            logger.error(".... exception......" + ee.getMessage());
            return null;
        }

    }

    private static Drive getDrive(GraphServiceClient<Request> graphClient, String userId) {
        Drive drive = graphClient.users(userId).drive().buildRequest().get();
        return drive;
    }

    private String findFiles(String deviceUUID, String deltaToken, List<DriveItem> listItems, String userName,
            String emailId, Cloud cloud) {
        String deltaLink = "";
        DriveItemDeltaCollectionPage deltaPage = null;

        logger.debug("... before drive..." + deviceUUID);
        int cloudId = cloud.getCloudId();

        graphServiceClient = getGraphClient();
        String driveId = getDriveIdForUser(cloud, emailId);
        DriveRequestBuilder drives = getDrive(cloudId, driveId);
        logger.debug(driveId + "... after drive..." + drives);
        try {

            if (!StringUtils.isEmpty(deltaToken)) {
                DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();
                driveItemDeltaParameterSet.token = deltaToken;
                deltaPage = drives.root().delta(DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build())
                        .buildRequest().get();
            } else {
                deltaPage = drives.root().delta().buildRequest().get();
            }
        } catch (Error e) {
            logger.error(driveId + " ... unable to get drive so pause for 1 min ... " + userName);
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e1) {

            }
            logger.debug("... retry for drive..." + drives);
            drives = getDrive(cloudId, driveId);
            if (!StringUtils.isEmpty(deltaToken)) {
                DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();
                driveItemDeltaParameterSet.token = deltaToken;
                deltaPage = drives.root().delta(DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build())
                        .buildRequest().get();
            } else {
                deltaPage = drives.root().delta().buildRequest().get();
            }
        } catch (GraphServiceException e) {
            if (e.getResponseCode() == 401) {
                logger.error(" ...inside GraphServiceException and 401 case... ");
            } else {
                logger.error(e.getResponseCode() + " ...inside GraphServiceException unable to get drive so pause for 1 min ... " + userName + "...devuuid.."
                        + deviceUUID);

                if (e.getResponseCode() == 403) {
                    logger.debug("403...check for permisiion for user ..." + userName);
                    return deltaToken;
                }

                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e1) {

                }
            }
            logger.debug(deviceUUID + "... retry for drive..." + drives);
            drives = getDrive(cloudId, driveId);
            if (!StringUtils.isEmpty(deltaToken)) {
                DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();
                driveItemDeltaParameterSet.token = deltaToken;
                deltaPage = drives.root().delta(DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build())
                        .buildRequest().get();
            } else {
                deltaPage = drives.root().delta().buildRequest().get();
            }
        } catch (Exception e) {
            logger.error(e.getMessage() + " ...inside Exception unable to get drive so pause for 1 min ... " + userName);
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e1) {

            }
            logger.debug("... retry for drive..." + drives);
            drives = getDrive(cloudId, driveId);
            if (!StringUtils.isEmpty(deltaToken)) {
                DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();
                driveItemDeltaParameterSet.token = deltaToken;
                deltaPage = drives.root().delta(DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build())
                        .buildRequest().get();
            } else {
                deltaPage = drives.root().delta().buildRequest().get();
            }
        }
        logger.debug("... after deltapage..." + deltaPage);
        boolean isNextPageExists = false;

        List<DriveItem> currentPage = null;
        List<Option> requestOptions = new ArrayList<Option>();
        int i = 0;
        do {
            currentPage = deltaPage.getCurrentPage();
            logger.debug("... after currentpage...");
            listItems.addAll(currentPage);
            logger.debug(i + "... itempage size... " + currentPage.size());

            deltaLink = deltaPage.deltaLink();
            DriveItemDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();

            if (deltaLink == null) {
                // no delta link yet: derive it from the next page url
                logger.error("... delta link is null... " + nextPage.getRequestUrl());

                String serviceRoot = " https://graph.microsoft.com";
                deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(serviceRoot, "");
            }
            deltaToken = getDeltaToken(deltaLink);
            requestOptions = new LinkedList<Option>();
            requestOptions.add(new QueryOption("token", deltaToken));
            deltaPage = drives.root().delta().buildRequest(requestOptions).get();
            logger.debug("... after currentpage deltaToken...");
            i++;
            if (currentPage.size() > 0 && nextPage != null) {
                isNextPageExists = true;
            } else {
                isNextPageExists = false;
                break;
            }

        } while (isNextPageExists);

        return deltaToken;
    }

    private String findOdFiles(String deviceUUID, String deltaToken, String userName,
            OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection, boolean isMail,
            ODBBackupBatch backupBatch, String batchId, String eventHubId, String emailId, Cloud cloud,
            boolean firstCrawl) {
        logger.debug("... before drive..." + deviceUUID);

        try {
            deltaToken = getODFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup,
                    deviceDestCollection, backupBatch, batchId, eventHubId, emailId, cloud, firstCrawl);
        } catch (GraphServiceException ee) {
            logger.error("...response code ....wait 2 mins.." + ee.getResponseCode());
            try {
                Thread.sleep(120000);
            } catch (InterruptedException e) {

            }
            logger.debug(" graph service exception found so retry ..... ");
            deltaToken = getODFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup,
                    deviceDestCollection, backupBatch, batchId, eventHubId, emailId, cloud, firstCrawl);

        } catch (Exception ee) {
            logger.debug(" od files exception found so retry ..... ");
            deltaToken = getODFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup,
                    deviceDestCollection, backupBatch, batchId, eventHubId, emailId, cloud, firstCrawl);
        }
        return deltaToken;
    }

}
