package com.pg.service.impl;

import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderDeltaCollectionRequest;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserCollectionRequest;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.DeltaPath;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EWSAppSetting;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.service.MSService;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import okhttp3.Request;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

    private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	GraphServiceClient<Request> graphServiceClient;

	private UserDao userDao;
	private DeviceDao deviceDao;
	private MSUtilDao msUtilDao;

	@Override
	public void processDeltaChangesForUserMail(User userObj, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oldBackupPolicy, boolean isPolicyModified, boolean isFullBackup, String eventHubId,
			long batchStartTime) {
		graphServiceClient = getGraphClient();
		String userName = userObj.getUserName();
		String emailId = userObj.getEmailId();
		int cloudId = cloud.getCloudId();

		Device device = deviceDao.getOutlookDeviceForUserName(cloudId, userName);
		if (device == null) {
			logger.debug("... no mail device for user... " + userName);
			return;
		}
		if (device.isBlocked() || device.isDeleted()) {
			logger.debug("... device blocked for user... " + userName);
			return;
		}
		String deviceUUID = device.getDeviceUUID();

		boolean isODBEnabled = isODBEnabled(cloud.getCloudCustomisableDetails());

		if (isODBEnabled && userObj != null && !userObj.isBackupTargetAssigned()) {
			logger.debug(".....backupTargetAssigned is false so return..." + userName);
			createBatchForTargetUnAssignedUser(cloudId, device.getDeviceUUID(), userName, oneDriveBackupPolicy,
					batchStartTime);
			return;
		}
		try {
			logger.debug(isFullBackup + ".....policy is modified........." + isPolicyModified);

			String deltaToken = device.getDeltaToken();

			List<DeltaPath> allDeltaLinkUser = msUtilDao.getAllDeltaLinkUser(userName);
			if (CollectionUtils.isEmpty(allDeltaLinkUser)) {
				isFullBackup = true;
			}
			logger.debug(isFullBackup + ".....policy is modified1........." + allDeltaLinkUser);

			if (isFullBackup) {
				deltaToken = "";
				logger.debug(device.getDeviceUUID() + ".....policy is modified2........." + userName);
				msUtilDao.deleteOldBatchAndFiles(device.getDeviceUUID(),
						oneDriveBackupPolicy.getPolicyName(), userName);
				Thread.sleep(Duration.ofSeconds(15).toMillis());
			}
			logger.debug(device.getDeviceUUID() + ".....policy is modified3........." + userName);

			List<Message> listItems = new ArrayList<Message>();
			String prevDeviceToken = deltaToken;

			com.microsoft.graph.models.User userFound = null;
			List<Option> requestOptions = new ArrayList<Option>();
			// single quotes are doubled to keep the OData filter literal intact
			requestOptions.add(new QueryOption("$filter", "mail" + " eq "
					+ "'" + String.valueOf(emailId).replace("'", "''") + "'"));
			userFound = getUserFromOffice(emailId, userFound, requestOptions, graphServiceClient);
			if (userFound == null) {
				logger.error(".... user not found ..." + emailId + "..." + userName);
				return;
			}

			UserRequestBuilder users = getGraphClient().users(userFound.id);
			MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
			try {
				MailFolderDeltaCollectionRequest request = (MailFolderDeltaCollectionRequest) mailFolders.delta()
						.buildRequest(new Option[0]);
				request.get();

			} catch (GraphServiceException e2) {
				logger.error("...error-trying to get folders..... " + e2.getResponseCode());
				if (e2.getResponseCode() == 404) {
					ODBBackupBatch backupBatch = new ODBBackupBatch();
					backupBatch.setDeviceUUID(deviceUUID);
					backupBatch.setUserName(userName);
					backupBatch.setNoOfFiles(0L);
					backupBatch.setTotalNoOfFiles(String.valueOf(0));
					backupBatch.setStatus("COMPLETED");
					backupBatch.setBatchStartTimestamp(batchStartTime);
					backupBatch.setErrorCode("544");
					msUtilDao.saveBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(),
							batchStartTime);
					userDao.updateFailedMailBox(cloudId, userName);
				}
				return;
			}

			String destCollection = device.getDestCollection();
			if (isPolicyModified) {
				listItems = new ArrayList<Message>();
				logger.debug(".... policymodified new log .... " + deviceUUID);

				List<BackupFolders> deletedBackupFolders = getMailBackupFolders(oldBackupPolicy, oneDriveBackupPolicy);
				logger.debug(".....deletedBackupFolders Folders .... " + deletedBackupFolders.size());
				handleModifiedMailItems(deviceUUID, userName, emailId, cloudId, oneDriveBackupPolicy, isFullBackup,
						destCollection, deltaToken, eventHubId, batchStartTime);
				for (BackupFolders backupFolders : deletedBackupFolders) {
					List<CrawlDeltaFileInfo> deletedFoldersList = msUtilDao.getCrawlDeltaList(cloudId,
							backupFolders.getFolderPath());
					do {
						if (!CollectionUtils.isEmpty(deletedFoldersList)) {
							for (CrawlDeltaFileInfo crawlDeltaFileInfo : deletedFoldersList) {
								try {
									BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId,
											crawlDeltaFileInfo.getItemId(), destCollection, deviceUUID);
									if (backUpImageold != null) {
										BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
										logger.debug(deletedBkpImage.getDevicePath() + "...delelete item .... "
												+ deletedBkpImage.getFileName());
										msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, destCollection);
										msUtilDao.deleteCrawlInfo(cloudId, crawlDeltaFileInfo.getId());
									}
								} catch (Exception e) {
									logger.error(".... unable to delete..... " + e.getMessage());
								}
							}
						}
						deletedFoldersList = msUtilDao.getCrawlDeltaList(cloudId, backupFolders.getFolderPath());
					} while (!CollectionUtils.isEmpty(deletedFoldersList));
				}
			}else {
				logger.debug(isFullBackup + "... backup token1.... " + deltaToken);
				deltaToken = handleMailItems(listItems, deviceUUID, userName, emailId, cloudId, oneDriveBackupPolicy,
						isFullBackup, destCollection, deltaToken, eventHubId, batchStartTime);
			}
			logger.debug(listItems.size() + "...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);
			deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);

		} catch (Error e) {
			e.printStackTrace();
			logger.error(e.getMessage() + " ...exception trying to process .. user ... " + userName);

			try {
				if (batchStartTime > 0) {
					msUtilDao.deleteBatchFromOdServer(deviceUUID, batchStartTime,
							oneDriveBackupPolicy.getPolicyName());
					msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");
				}
			} catch (Exception eventHubDeleteError) {
				eventHubDeleteError.printStackTrace();
				logger.debug("...unable to delete event hub...." + deviceUUID);
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage() + " ...exception trying to process .. user ... " + userName);

			try {
				if (batchStartTime > 0) {
					msUtilDao.deleteBatchFromOdServer(deviceUUID, batchStartTime,
							oneDriveBackupPolicy.getPolicyName());
					msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");
				}
			} catch (Exception eventHubDeleteError) {
				eventHubDeleteError.printStackTrace();
				logger.debug("...unable to delete event hub...." + deviceUUID);
			}

		}
	}

	private com.microsoft.graph.models.User getUserFromOffice(String emailId, com.microsoft.graph.models.User userFound,
			List<Option> requestOptions, GraphServiceClient<Request> graphClient) {
		UserCollectionPage iUserCollectionPage = null;
		try {
			iUserCollectionPage = (UserCollectionPage) ((UserCollectionRequest) graphClient.users()
					.buildRequest(requestOptions)).top(1).get();
			for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {
				if (emailId.equalsIgnoreCase(user.mail) && emailId.equalsIgnoreCase(user.userPrincipalName)) {
					userFound = user;
					break;
				}
			}
		} catch (ClassCastException ee) {
			logger.error("...classcast exception .. so wait for 30 sec and retry .... ");
			try {
				Thread.sleep(30000L);
			} catch (InterruptedException e) {
			}
			try {
				iUserCollectionPage = (UserCollectionPage) ((UserCollectionRequest) graphClient.users()
						.buildRequest(new Option[0])).top(1).get();
				for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {
					logger.debug("................userfound.........." + user.mail);
				}
			} catch (ClassCastException eea) {
				logger.debug(".....error in retry2..... ");
				userFound = getUserFromOffice(emailId, userFound, requestOptions, graphClient);
			}
		}

		if (userFound == null) {
			for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {
				if (emailId.equalsIgnoreCase(user.mail)) {
					userFound = user;
					break;
				}
			}
		}
		return userFound;
	}

	private List<BackupFolders> getMailBackupFolders(OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oldBackupPolicy) {
		List<BackupFolders> oldFolders = oldBackupPolicy.getBackupFolders();
		Predicate<BackupFolders> somePre = newItem -> oldFolders.stream()
				.noneMatch(prevItem -> (newItem.getFolderPath().compareTo(prevItem.getFolderPath()) == 0));
		List<BackupFolders> currentFolders = oneDriveBackupPolicy.getBackupFolders();
		List<BackupFolders> newFoldersToBeAdded = currentFolders.stream().parallel().filter(somePre)
				.collect(Collectors.toList());
		logger.debug("..new getMailBackupFolders.. " + newFoldersToBeAdded.size());
		return newFoldersToBeAdded;
	}

	private List<BackupFolders> getMailMatchBackupFolders(OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oldBackupPolicy) {
		List<BackupFolders> oldFolders = oldBackupPolicy.getBackupFolders();
		Predicate<BackupFolders> somePre = newItem -> oldFolders.stream()
				.anyMatch(prevItem -> (newItem.getFolderPath().compareTo(prevItem.getFolderPath()) == 0));
		List<BackupFolders> currentFolders = oneDriveBackupPolicy.getBackupFolders();
		List<BackupFolders> newFoldersToBeAdded = currentFolders.stream().parallel().filter(somePre)
				.collect(Collectors.toList());
		logger.debug("..new getMailBackupFolders.. " + newFoldersToBeAdded.size());
		return newFoldersToBeAdded;
	}

	public MailFolderRequestBuilder getMailFolders(int cloudId, String userName, String folderName,
			GraphServiceClient<Request> graphClient) {
		com.microsoft.graph.models.User userFound = null;
		List<Option> requestOptions = new ArrayList<Option>();
		// single quotes are doubled to keep the OData filter literal intact
		requestOptions.add(new QueryOption("$filter", "mail" + " eq "
				 + "'" + String.valueOf(userName).replace("'", "''") + "'"));
		UserCollectionPage iUserCollectionPage = (UserCollectionPage) ((UserCollectionRequest) graphClient.users()
				.buildRequest(requestOptions)).top(1).get();
		for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {
			if (userName.equalsIgnoreCase(user.mail) && userName.equalsIgnoreCase(user.userPrincipalName)) {
				userFound = user;
				break;
			}
		}
		if (userFound == null) {
			for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {
				if (userName.equalsIgnoreCase(user.mail)) {
					userFound = user;
					break;
				}
			}
		}

		UserRequestBuilder users = graphClient.users(userFound.id);
		MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
		return (MailFolderRequestBuilder) mailFolders.byId(folderName);
	}

	public static synchronized String getEWSAccesToken(final EWSAppSetting ewsAppSetting) {
		System.out.println("getEWSAccesToken....");
		String accessToken = "";
		try {
			// Configure the AuthenticationContext with the tenant URL
			System.currentTimeMillis();
			final ExecutorService es = Executors.newFixedThreadPool(2);
			final AuthenticationContext context = new AuthenticationContext(
					"https://login.microsoftonline.com/" + ewsAppSetting.getTenantId(), false, es);

			// Callback only writes a trace to the console on success and
			// rethrows on failure
			AuthenticationCallback<AuthenticationResult> callback = new AuthenticationCallback<AuthenticationResult>() {
				public void onSuccess(AuthenticationResult result) {
					// this is the callback that is invoked when a token is
					// returned
					System.out.println("received token");
				}

				public void onFailure(Throwable exc) {
					// this is the callback that is invoked when an error
					// occurs.
					throw new RuntimeException(exc);
				}
			};

			// Acquire a token with the client ID and secret
			System.out.println("requesting token.....");
			Future<AuthenticationResult> future = context.acquireToken("https://outlook.office365.com",
					new ClientCredential(ewsAppSetting.getClientId(), ewsAppSetting.getClientSecretKey()), callback);

			AuthenticationResult result = future.get(30, TimeUnit.SECONDS);
			accessToken = result.getAccessToken();
			System.out.println("requesting token last.....");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return accessToken;

	}

	public static ExchangeService getAuthenticatedService(String token, String senderAddr) {
		ExchangeService service = null;
		try {
			service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
			service.getHttpHeaders().put("Authorization", "Bearer " + token);

			// Set this header as well to keep requests targeted to a
			// specific
			// endpoint
			service.getHttpHeaders().put("X-AnchorMailbox", senderAddr);

			service.setUrl(new URI("https://outlook.office365.com/EWS/Exchange.asmx"));
			ImpersonatedUserId impersonatedUserId = new ImpersonatedUserId(ConnectingIdType.PrincipalName, senderAddr);
			service.setImpersonatedUserId(impersonatedUserId);

		} catch (Exception e) {
			logger.error("....error trying ....." + e.getMessage());
		}
		return service;
	}

	@Override
	public ObjectId saveEventHubAction(int cloudId, EventHub eventHub) {
		return msUtilDao.saveEventHubAction(cloudId, eventHub);
	}

	@Override
	public void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory) {
		msUtilDao.saveStatisticToDatabase(cloudId, auditHistory);
	}

	@Override
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID, String userName) {
		return deviceDao.getAllUserDefinedInclusionFolders(cloudId, deviceUUID, userName);
	}

	@Override
	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID, String userName) {
		return deviceDao.getAllUserDefinedExclusionFolders(cloudId, deviceUUID, userName);
	}

	@Override
	public Device getMailDeviceForUserName(int cloudId, String userName) {
		return deviceDao.getMailDeviceForUserName(cloudId, userName);
	}

	@Override
	public RestoreEvents getRestoreEventsByUUID(int cloudId, String deviceUUID) {
		return deviceDao.getRestoreEventsByUUID(cloudId, deviceUUID);
	}

	@Override
	public boolean isPrevBkpDeferred(String actionToDeviceUUID, String policyName) {
		return msUtilDao.isPrevBkpDeferred(actionToDeviceUUID, policyName);
	}

	@Override
	public void updateDeferredBkp(String actionToDeviceUUID, String policyName) {
		msUtilDao.updateDeferredBkp(actionToDeviceUUID, policyName);
	}

	@Override
	public DeviceBackupOverView getDeviceBackupOverViewForDevice(int cloudId, String deviceUUID) {
		return deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
	}

	@Override
	public List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId) {
		return msUtilDao.getStartBackupEventHubListForBlukrypt(cloudId);
	}

	@Override
	public void removeOldEventHub(int cloudId) {
		msUtilDao.removeOldEventHub(cloudId);
	}

	@Override
	public void deleteEventHub(int cloudId, ObjectId eventHubId) {
		msUtilDao.deleteEventHub(cloudId, eventHubId);
	}

	public static String getKeyFromValue(Map<String, String> hm, Object value) {
		for (Object o : hm.keySet()) {
			if (hm.get(o).equals(value)) {
				return (String) o;
			}
		}
		return null;
	}

	private DriveRequestBuilder getDrive(int cloudId, String deviceUUID) {
		DriveRequestBuilder drives = null;
		try {
			drives = getGraphClient().drives(deviceUUID);
		} catch (GraphServiceException ee) {
			logger.error(ee.getMessage() + "... error in getting drives ...." + deviceUUID + "...error code..."
					+ ee.getResponseCode());
			graphServiceClient = getGraphClient();
		} catch (Error ee) {
			logger.error(ee.getMessage() + "... error in getting drives ...." + deviceUUID);
		}
		return drives;
	}
}
