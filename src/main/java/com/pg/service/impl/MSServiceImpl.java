/*
 * Backs up the drives, mailboxes and sites of a tenant. It crawls them through the Graph SDK,
 * plain Graph REST calls and EWS, and queues every item that passes the office backup policy as a
 * DriveFileInfo and CrawlDeltaFileInfo pair through msUtilDao. The three entry points are
 * processDeltaChangesForUserDrive, processDeltaChangesForUserMail and processDeltaChangesForSite.
 * Each checks the device, opens an ODBBackupBatch with status STARTED, crawls from a stored delta
 * token or sync state, filters with handleElement, handleMailElement or handleSPElement, then
 * completes the batch and stores the new token. During a crawl the policy is re-read, and work
 * stops once its msAppBluKrypt no longer equals PCHelperConstant.getComponentName().
 */
package com.pg.service.impl;

import com.azure.core.http.ProxyOptions;
import com.azure.core.util.HttpClientOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.PciAuthorizationTokensDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Service;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItemDeltaParameterSet;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import java.util.LinkedList;
import com.microsoft.graph.core.ClientException;
import com.parablu.pcbd.domain.EWSAppSetting;
import com.pg.graph.helper.Graph;
import java.util.Iterator;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;
import okhttp3.Call;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;
import com.microsoft.graph.models.Deleted;
import com.microsoft.graph.models.DriveItemVersion;
import com.microsoft.graph.requests.DriveItemVersionCollectionPage;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.pg.domain.DriveFileInfo;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import microsoft.exchange.webservices.data.core.service.item.Task;
import org.apache.http.client.ClientProtocolException;
import org.springframework.beans.BeanUtils;
import com.google.gson.JsonElement;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionRequest;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.requests.MailFolderDeltaCollectionPage;
import com.microsoft.graph.requests.MailFolderDeltaCollectionRequest;
import com.microsoft.graph.requests.MailFolderDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.microsoft.graph.requests.MessageDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import java.util.Arrays;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import com.microsoft.graph.models.Event;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.requests.EventDeltaCollectionPage;
import com.microsoft.graph.requests.EventDeltaCollectionRequestBuilder;
import com.parablu.pcbd.domain.DeltaPath;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemRequestBuilder;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.InclusionFilter;
import com.parablu.pcbd.domain.UserDefinedFolders;
import org.apache.commons.io.FilenameUtils;
import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.RestoreEvents;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.requests.ListCollectionPage;
import com.microsoft.graph.requests.ListCollectionRequestBuilder;
import com.parablu.pcbd.domain.SiteDeltaPath;
import com.microsoft.graph.requests.DriveItemVersionCollectionRequestBuilder;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import com.microsoft.graph.requests.SiteCollectionPage;
import com.microsoft.graph.requests.SiteCollectionRequestBuilder;
import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.CloudProperties;
import com.parablu.pcbd.domain.UserPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;

/**
 * Spring service bean. Its five DAOs are supplied through the setters below, and the crawl methods
 * dereference them without null checks, so every DAO must be set before any entry point runs.
 * Apart from the three crawl entry points, the overridden MSService methods are thin DAO
 * delegations.
 */
@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	/**
	 * Root folder name put in front of every drive item path. A file whose parentReference.path is
	 * '/drive/root:/Docs' is stored under 'Files/Docs', and a file at the drive root under
	 * 'Files'. getModifiedFolderFiles builds paths in the same form, so stored and current folder
	 * paths can be compared as plain strings.
	 */
	private static final String BASE_FOLDER = "Files";
	/**
	 * Prefix, including its trailing slash, of every in-place archive folder path.
	 * findAllSubFolders removes every occurrence of it and then adds it back once, so recursion
	 * never doubles it. getInPlaceArchiveFolders puts it in front of each key it returns, and
	 * checkForBackupFolders and removeDeletedFolderFiles test paths for it.
	 */
	private static final String IN_PLACE_ARCHIVE = "In-Place Archive/";
	
	/**
	 * Resource for which getEWSAccesToken requests an ADAL client-credential token. That token is
	 * then sent as the bearer header of every ExchangeService built by getAuthenticatedService.
	 */
	private static final String RESOURCE = "https://outlook.office365.com";
	/**
	 * Graph service root. The mail-folder delta loops strip it from an absolute next-page URL to
	 * get a relative link, and handleModifiedMailItems uses it to recognise per-folder delta
	 * values that were stored as full URLs.
	 */
	private static final String SERVICE_ROOT = "https://graph.microsoft.com";
	/**
	 * Minutes to wait before each attempt in the ClientException retry loop of getODFiles. With at
	 * most five attempts the waits are 1, 3, 5, 8 and 10 minutes, so a page that keeps failing
	 * costs 27 minutes of sleep before the loop gives up. The array must hold at least as many
	 * entries as that attempt limit, or the index runs past its end.
	 */
	private final static int[] EXPONENTIAL = { 1, 3, 5, 8, 10 };
	private static long expiryTimeMs;
	private static final long REFRESH_BEFORE_EXPIRY_MS = Duration.ofMinutes(5).toMillis();
	/**
	 * Login authority prefix. The tenant id is appended to it to form the authority passed to each
	 * AuthenticationContext.
	 */
	private static final String AUTHORITY = "https://login.microsoftonline.com/";
	/**
	 * EWS endpoint set on every ExchangeService that getAuthenticatedService returns.
	 */
	private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
	/**
	 * Shared Graph client field. getDriveIdForUser, findFiles, handleMailItems, findSPFiles,
	 * getSPFiles and processDeltaChangesForUserMail each overwrite it with a fresh client from
	 * getGraphClient(), while most other calls build a client inline. The field therefore holds
	 * whichever client was built last, and every thread using this singleton bean shares it.
	 */
	GraphServiceClient<Request> graphServiceClient;

	public GraphServiceClient<Request> getGraphServiceClient() {
		return graphServiceClient;
	}

	public void setGraphServiceClient(GraphServiceClient<Request> graphServiceClient) {
		this.graphServiceClient = graphServiceClient;
	}

	/**
	 * DAO fields. None has a default value; each is set through its setter. userDao supplies users
	 * and per-user office policies. deviceDao supplies devices, device tokens, user-defined
	 * folders and overviews. cloudDao supplies cloud records. msUtilDao handles batches, crawl
	 * entries, backup images, delta paths and event hub entries. pciAuthorizationTokensDao is
	 * called only by crawlTasks.
	 */
	private UserDao userDao;
	private DeviceDao deviceDao;
	private CloudDao cloudDao;
	private PciAuthorizationTokensDao pciAuthorizationTokensDao;	
	private MSUtilDao msUtilDao ;
	
	  public void setCloudDao(CloudDao cloudDao) { this.cloudDao = cloudDao; }	 	 	 
	 
	 
	  public void setUserDao(UserDao userDao) { this.userDao = userDao; }
	 	  
	  public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	public void setPciAuthorizationTokensDao(PciAuthorizationTokensDao pciAuthorizationTokensDao) {
		this.pciAuthorizationTokensDao = pciAuthorizationTokensDao;
	}

	public void setMsUtilDao(MSUtilDao msUtilDao) {
		this.msUtilDao = msUtilDao;
	}

	/**
	 * Returns the first cloud listed by cloudDao.getAllClouds(), or null when that list is empty.
	 * processDeltaChangesForSite dereferences the result without checking it for null.
	 */
	@Override
	public Cloud getCloud(int cloudId) {
		 return cloudDao.getAllClouds().stream().findFirst().orElse(null);
	}

	@Override
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String policyType) {
		return msUtilDao.getAllOfficeBackupPolicies(cloudId, policyType);
	}

	@Override
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName, String productType) {
		return userDao.getAllUsersForOfficeBackupPolicy(cloudId, policyName, productType);
	}
	

	/**
	 * Scans the cloud's customisable licence details for an entry named 'ODB Enabled', ignoring
	 * case, and stops at the first match. Null entries are skipped and an empty list gives false,
	 * while a null list throws NullPointerException in the loop. The entry points use the result
	 * to decide whether a user with no assigned backup target gets a placeholder batch instead of
	 * a crawl.
	 */
	private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails) {

		boolean isODBEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "ODB Enabled".equalsIgnoreCase(license.getName())) {
				isODBEnabled = true;
				break;
			}
		}
		return isODBEnabled;
	}
	

	/**
	 * Runs one drive backup for a user, in a fixed order: device checks, the full-backup decision,
	 * the ODB target check, then either a policy-modified comparison or a normal delta crawl. A
	 * normal crawl opens a STARTED batch and lets findOdFiles queue items page by page. If nothing
	 * was queued it retries once after five seconds. It then writes the batch totals and stores
	 * the new delta token on the device, together with the token it started from.
	 */
	@Override
	public void processDeltaChangesForUserDrive(User userObj, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy, OfficeBackupPolicy oldBackupPolicy ,boolean isPolicyModified , String eventHubId , long batchStartTime) {
		String userName = userObj.getUserName();
		int cloudId = cloud.getCloudId();
		
		// A missing, blocked or deleted device ends the run silently. No batch is written and no
		// event hub entry is touched.
		Device device = deviceDao.getODDeviceForUserName(cloudId, userName);
		if (device == null) {
			logger.debug("... no onedrive device for user... " + userName);
			return;
		}
		if (device.isBlocked() || device.isDeleted()) {
			logger.debug("... device blocked for user... " + userName);
			return;
		}

		// A FULL_BACKUP action in the device's event hub entries forces a full crawl. An empty
		// stored delta token, checked a few steps later, forces one as well.
		boolean isFullBackup = isFullBkpStarted(cloud, device, userName);
		
		// When the ODB licence entry is present, a user whose backup target is not assigned gets a
		// COMPLETED batch with zero files and error code 543 instead of a crawl. The run then
		// returns.
		if(isODBEnabled(cloud.getCloudCustomisableDetails()) )
		{
			if(userObj != null && userObj.isBackupTargetAssigned() == false )
			{
				logger.debug(".....backupTargetAssigned is false so return..."+userName);
				this.createBatchForTargetUnAssignedUser(cloudId , device.getDeviceUUID() , userName,  oneDriveBackupPolicy, batchStartTime );
				return;
			}
		}		

		String deviceUUID = device.getDeviceUUID();
		String batchId ="";
		
		try {
			logger.debug(isFullBackup+".....policy is modified........."+isPolicyModified);
			String deltaToken = device.getDeltaToken();
			if (StringUtils.isEmpty(device.getDeltaToken())) {
				isFullBackup = true;
			}

			// A full backup clears the token, turns off the policy-modified path, and deletes
			// earlier batches and files for this device, policy and user. All of this happens
			// before anything new is queued, so stale entries cannot mix with the fresh crawl.
			if (isFullBackup) {
				deltaToken = "";
				isPolicyModified = false;
				msUtilDao.deleteOldBatchAndFiles(device.getDeviceUUID(), oneDriveBackupPolicy.getPolicyName(),userName);
			}
			
			    List<DriveItem> listItems =  new ArrayList<DriveItem>();
			    // Token the device held before this run. updateDeviceDeltaToken receives it as the
			    // previous token, and the policy-modified comparison crawls again from it.
			    String prevDeviceToken = deltaToken;
				// Policy-modified path. The whole drive is listed from an empty token, filtered
				// once by the current policy and once by the old one, and the two results are
				// compared by item id. For example, if the current policy allows ids {A,B,C} and
				// the old one allowed {B,C,D}, then A is queued as new and D is marked deleted.
				// Items allowed by both policies are left alone.
				if(isPolicyModified) {
					listItems = new ArrayList<DriveItem>();
					logger.debug(".... policymodified new log .... "+deviceUUID);
					// findFiles appends every item of the drive to listItems and returns the delta
					// token reached at the end of the listing.
					deltaToken = findFiles(deviceUUID, "" ,  listItems,userName ,userObj.getEmailId(),cloud );
					logger.debug(listItems.size()+".... policymodified before current policy .... "+deviceUUID);
					List<DriveItem> currentPolicyItems =  getAllFilesForPolicy( listItems,deviceUUID,userName ,cloudId, oneDriveBackupPolicy , device.getDestCollection()	,false);
					logger.debug(listItems.size()+".... policymodified before prevPolicyItems policy .... "+deviceUUID);
					List<DriveItem> prevPolicyItems =  getAllFilesForPolicy( listItems,deviceUUID,userName ,cloudId,oldBackupPolicy , device.getDestCollection()	 ,false);
				
				logger.debug("......currentpolicyItemsyu ... "+ currentPolicyItems.size());
				logger.debug("......prevPolicyItemsyu ... "+ prevPolicyItems.size());
				
				List<DriveItem> newItems =  new ArrayList<DriveItem>( currentPolicyItems);
				List<DriveItem> itemsToBeDeleted =  new ArrayList<DriveItem>( prevPolicyItems);				
				
				logger.debug("...sleep removed..."+newItems.size());
				logger.debug("..before getting new items...");
				// getDiffItems(x, y) keeps the items of x whose id does not appear in y. This call
				// gives current minus old; the next call gives old minus current.
				List<DriveItem> finalNewITems =  getDiffItems(newItems,prevPolicyItems );

				logger.debug("..after getting new items..."+finalNewITems.size());
				List<DriveItem> finalDeleteITems = getDiffItems(itemsToBeDeleted,currentPolicyItems );
				logger.debug("......itemsToBeDeleted ... "+ finalDeleteITems.size());
				logger.debug("......finalNewITems ... "+ finalNewITems.size());
				
				// When the policy change adds nothing, items changed since the previous token
				// still have to be queued. The previous-token crawl yields the changed set.
				// Old-policy items minus that set are the unchanged ones, and removing those from
				// the current-policy items leaves items that are new to the policy or changed.
				// Example: current {A,B}, old {A,B}, changed since the token {B}; old minus
				// changed is {A}, so {B} is queued.
				if(finalNewITems.size() == 0) {
					//doing same thing with previous delta token get all files from previous delta ttoken including old files
					// and then compare with prevdelta token
					List<DriveItem>  prevTokenItems =  new ArrayList<DriveItem>();
					findFiles(deviceUUID, prevDeviceToken ,  prevTokenItems,userName ,userObj.getEmailId(),cloud );
					List<DriveItem> finalprevDiffNewITems = getDiffItems(prevTokenItems,prevPolicyItems );
					logger.debug("......listItems1 ... "+ prevTokenItems.size());
					logger.debug("...finalprevDiffNewITems11..."+finalprevDiffNewITems.size());
					List<DriveItem> finalprevDiffNewITems2 = getDiffItems(prevPolicyItems,prevTokenItems);
					logger.debug("...finalprevDiffNewITems2..."+finalprevDiffNewITems2.size());
					List<DriveItem> finalNewITemsprev = getDiffItems(newItems,finalprevDiffNewITems2);
					logger.debug("...items to be addedfromprev ... "+ finalNewITemsprev.size());
					finalNewITems.addAll(finalNewITemsprev);
					logger.debug("......finalNewITems after comparing ... "+ finalNewITems.size());
					
				}
				// With neither additions nor deletions, the changes since the previous token are
				// appended to the empty new-item list, and the token returned by that crawl is
				// kept, so modified files are still queued.
				if(CollectionUtils.isEmpty(finalDeleteITems) &&  CollectionUtils.isEmpty(finalNewITems)) {
					logger.debug(prevDeviceToken+"....checkingzero files case ... "+deltaToken);
					deltaToken  = findFiles(deviceUUID, prevDeviceToken ,  finalNewITems,userName ,userObj.getEmailId(),cloud );
				}
				
				// handleModifiedPolicyItems opens and completes its own batch and returns its id.
				// The id is kept so the catch block can delete that batch if a later step throws.
				batchId = handleModifiedPolicyItems(   finalNewITems, finalDeleteITems, deviceUUID, userName, cloudId,
						oneDriveBackupPolicy, device.getDestCollection(), eventHubId , batchStartTime);
				
			}else {
				logger.debug("... backup token.... " + deltaToken);
				// Normal path. The batch is saved as STARTED with zero files first, because
				// findOdFiles tags every queued item with the returned batch id, and the totals
				// are read back from the DAO by that id afterwards.
				ODBBackupBatch backupBatch = new ODBBackupBatch();
				backupBatch.setDeviceUUID(deviceUUID);
				backupBatch.setUserName(userName);
				backupBatch.setNoOfFiles(0L);
				backupBatch.setStatus("STARTED");
				batchId = msUtilDao.saveBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName() , batchStartTime);
				// Token the crawl started from. The zero-file retry restarts from here, even
				// though getODFiles may already have stored newer page tokens on the device.
				String retryToken = deltaToken;
				boolean  firstCrawl = true;
				// Returns one of three values: the new delta token; the sentinel DIFF-BLUKRYPT
				// when the policy moved to another component during the crawl; or the unchanged
				// token when the drive could not be resolved or access was denied.
				deltaToken = findOdFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup, device.getDestCollection(),false, backupBatch,
						batchId, eventHubId,userObj.getEmailId() ,cloud , firstCrawl);
				
				// The retry below passes firstCrawl as false, so handleItemsForOd does not record
				// the same deletions a second time.
				firstCrawl = false;
				
				// DIFF-BLUKRYPT: this run's batch and the device's START_BACKUP action are
				// deleted, and the device token is left unchanged, so the owning component can
				// crawl from the same point.
				if ("DIFF-BLUKRYPT".equalsIgnoreCase(deltaToken) ) {
					logger.debug("....diff blukrypt....");
					msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId)  , oneDriveBackupPolicy.getPolicyName());
					msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId,
							deviceUUID, "START_BACKUP");
				} else {
					// update files count and total size for all the uploaded files
					long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
					// A crawl that queued nothing is repeated once, after five seconds, from the
					// same starting token, and the count is read again. If the second attempt also
					// queues nothing, the batch is still completed with zero files.
					if(totalNoOfFiles ==0) {
						logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");
						Thread.sleep(5000);
						logger.debug("...retrt one more time after 5 sec because it is 0 files...");
						deltaToken = retryToken;
						deltaToken = findOdFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup, device.getDestCollection(),false, backupBatch,
								batchId, eventHubId,userObj.getEmailId() ,cloud , firstCrawl);
						totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
						}
					// Totals come from the DAO by batch id rather than from the crawl's own
					// counters, so whatever either attempt stored under this batch is counted. The
					// new token is written only after the batch has been marked COMPLETED.
					long totalSizeToUpload = msUtilDao.getTotalSizeByBatchId(batchId);

					logger.debug("...total files and size...." + totalNoOfFiles + "...size..." + totalSizeToUpload);
					backupBatch.setId(new ObjectId(batchId));
					backupBatch.setStatus("COMPLETED");
					backupBatch.setTotalSizeToUpload(totalSizeToUpload);
					backupBatch.setNoOfFiles(totalNoOfFiles);
					backupBatch.setTotalNoOfFiles("" + totalNoOfFiles);
					logger.debug(oneDriveBackupPolicy.getPolicyName() +"...update batch for completion..."
							+ backupBatch.getId().toString());
					msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
					logger.debug(listItems.size()
							+ "...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);
					deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);

				}
			}
		

			
		} catch (Error e) {			
			// An Error is only logged and leaves any STARTED batch in place. An Exception deletes
			// this run's batch and the START_BACKUP action when a batch id exists. Failures during
			// that cleanup are logged and swallowed, so no Exception reaches the caller.
			e.printStackTrace();
			logger.error(e.getMessage()+ " ...error trying to process .. user ... " + userName);		
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(batchId+ " ...exception trying to process .. user ... " + userName);
			try {
				if(!StringUtils.isEmpty(batchId)) {
					msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId)  , oneDriveBackupPolicy.getPolicyName());
					msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId,
							deviceUUID, "START_BACKUP");
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				logger.debug("...unable to delete event hub...."+ deviceUUID);
			}
		}
	}
	
	/**
	 * Records a COMPLETED batch with zero files, error code 543 and the run's start time for a
	 * user whose backup target is not assigned. The run then appears as a batch even though no
	 * crawl happened.
	 */
	private void createBatchForTargetUnAssignedUser(int cloudId, String deviceUUID, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy, long batchStartTime) {
		ODBBackupBatch backupBatch = new ODBBackupBatch();
		backupBatch.setDeviceUUID(deviceUUID);
		backupBatch.setUserName(userName);
		backupBatch.setNoOfFiles(0L);
		backupBatch.setTotalNoOfFiles("0");
		backupBatch.setStatus("COMPLETED");
		backupBatch.setErrorCode("543");		
		backupBatch.setBatchStartTimestamp(batchStartTime);	
		msUtilDao.saveBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(),batchStartTime);
		
	}
	
	private static List<DriveItem> getDiffItems (List<DriveItem> newDriveItems ,List<DriveItem> prevDriveItems){

		// keeps the items of newDriveItems whose id is not in prevDriveItems
		Predicate<DriveItem> notInPrevItems =  newItem ->  prevDriveItems.stream()
				.noneMatch(prevItem ->newItem.id.compareTo(prevItem.id) == 0);     
		 // Every new item is compared with every previous one, so the cost grows with the product
		 // of the two list sizes. The parallel stream still returns the kept items in the order of
		 // newDriveItems. A null id on either side throws NullPointerException from compareTo.
		 List<DriveItem> newItemsToBeAdded = newDriveItems.stream().parallel().filter(notInPrevItems).collect(Collectors.toList());    
		logger.debug("..itemnewlogic.. "+  newItemsToBeAdded.size());
		 return newItemsToBeAdded;
		
	}

	
	/**
	 * Builds a drive request builder on a fresh client. On GraphServiceException the shared field
	 * gets yet another new client and null is returned; an Error is logged and also gives null.
	 * Callers must expect null.
	 */
	private DriveRequestBuilder getUserDrive(int cloudId, String deviceUUID) {
		DriveRequestBuilder drives = null;
		
		try {
			 drives = getGraphClient().drives(deviceUUID);
		} catch (GraphServiceException  ee) {
			logger.error(ee.getMessage()+ "... error in getting drives ...." + deviceUUID + "...error code..."+ee.getResponseCode());
			
			graphServiceClient = getGraphClient();
		} catch(Error ee) {
			logger.error(ee.getMessage()+ "... error in getting drives ...." + deviceUUID);
		}
		return drives;
		
	}
	
	
	/**
	 * Builds a new Graph client on every call from the client id, secret and tenant in
	 * PCHelperConstant, using the '.default' scope so the app's configured application permissions
	 * are requested. A proxy is used only when the configured host is non-empty and the port is
	 * non-zero. Nothing is cached: each call creates a new credential and OkHttp client, so a
	 * caller that invokes this for every request builds one client per request.
	 */
	private static GraphServiceClient<Request> getGraphClient() {
		final String authorityHost = "https://login.microsoftonline.com";
		logger.debug("...helper constant with okhttpclient ...."+PCHelperConstant.getMSClientId());
		GraphServiceClient<Request> graphClient = null;

		// Proxy branch. The same host and port go to the credential, so token requests pass
		// through the proxy, and to the OkHttp client used for Graph calls. This branch turns on
		// retry after connection failure but sets no explicit timeouts.
		if ((!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0)) {
			logger.debug("....using proxy latest......");	
			// set up proxy
			InetSocketAddress proxyInetAddress = new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort());
			logger.debug("....using proxy latest before createDefault 1bb......"+PCHelperConstant.getProxyHost()+"..pwd..."+PCHelperConstant.getProxyPort()  );
			// ProxyOptions serves the identity library's token requests, while the java.net Proxy
			// below serves OkHttp; both point at the same address.
			ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP, new InetSocketAddress(PCHelperConstant.getProxyHost(),PCHelperConstant.getProxyPort()));
			HttpClientOptions clientOptions = new HttpClientOptions();
			clientOptions.setProxyOptions(proxyOptions);
			logger.debug("....using proxy latest before createDefault 2a with host latest" );
			final ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
			        .clientId(PCHelperConstant.getMSClientId())
			        .clientSecret(PCHelperConstant.getMSClientSecret())
			        .tenantId(PCHelperConstant.getMSTenantId())
			        .proxyOptions(proxyOptions)
					.authorityHost(authorityHost)
			        .build();
			List<String> scopes = new ArrayList<String>();
			// The '.default' scope is needed for the client-credential flow, which cannot request
			// individual delegated scopes.
			scopes.add("https://graph.microsoft.com/.default");
			final TokenCredentialAuthProvider tokenCredAuthProvider =
			    new TokenCredentialAuthProvider(scopes, clientSecretCredential);
			
			OkHttpClient httpClient = null;
			Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);
			logger.debug("....using proxy latest before createDefault 3a" );
			httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder().
			         retryOnConnectionFailure(true).
			        proxy(proxy).
			        build();
			logger.debug("....using proxy latest before createDefault 4");
			graphClient = GraphServiceClient
			        .builder()
			        .authenticationProvider(tokenCredAuthProvider)			        
			        .httpClient(httpClient)			    			        
			        .buildClient();

			logger.debug("....using proxy latest before createDefault 5");             
		}else {
			final ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
									        .clientId(PCHelperConstant.getMSClientId())
									        .clientSecret(PCHelperConstant.getMSClientSecret())
									        .tenantId(PCHelperConstant.getMSTenantId())
									        .authorityHost(authorityHost)
									        .build();
			List<String> scopes = new ArrayList<String>();
			scopes.add("https://graph.microsoft.com/.default");
			final TokenCredentialAuthProvider tokenCredAuthProvider =
			    new TokenCredentialAuthProvider(scopes, clientSecretCredential);
			
			// Direct branch. The connect, read and whole-call timeouts all equal the configured
			// number of minutes, so a setting of 5 lets one Graph call, retries included, run for
			// up to five minutes before OkHttp aborts it.
			OkHttpClient okhttpClient = HttpClients.createDefault(tokenCredAuthProvider)
								    .newBuilder()
								    .connectTimeout(Duration.ofMinutes(PCHelperConstant.getGraphTimeoutInMins()))
								    .readTimeout(Duration.ofMinutes(PCHelperConstant.getGraphTimeoutInMins()))
								    .callTimeout(Duration.ofMinutes(PCHelperConstant.getGraphTimeoutInMins()))
								    .retryOnConnectionFailure(true)
								    .build();
	

	graphClient = GraphServiceClient
	    .builder()
	    .authenticationProvider(tokenCredAuthProvider)
	    .httpClient(okhttpClient)
        .buildClient();
		}
	return graphClient;
	
	
	
	}

		



    /**
     * Resolves the drive id of the user whose mail equals emailId, using a filtered user query
     * limited to one result and then that user's drive. A 401 waits 90 seconds and recurses, with
     * no limit on attempts. A 404, and every other failure, returns null, which getODFiles treats
     * as a user that can no longer be found.
     */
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
            // With top(1) at most one user comes back. When none does, userId stays empty and the
            // drive request is sent with it, and whatever that throws ends in the catch blocks
            // below.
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
                    // An interrupt during the wait returns null instead of retrying.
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

    /**
     * One network call that fetches the default drive of the given user id.
     */
    private static Drive getDrive(GraphServiceClient<Request> graphClient, String userId) {
        return graphClient.users(userId).drive().buildRequest().get();
    }

    /**
     * Lists every drive item changed since deltaToken, or the whole drive when the token is empty,
     * appending each page to listItems, and returns the token reached at the end. A failed first
     * request is retried once after a 60-second pause, except that 403 returns the input token at
     * once and 401 retries without waiting. If the retry fails, the exception propagates.
     */
    private String findFiles(String deviceUUID, String deltaToken, List<DriveItem> listItems, String userName,
            String emailId, Cloud cloud) {
        String deltaLink = "";
        DriveItemDeltaCollectionPage deltaPage = null;

        logger.debug("... before drive..." + deviceUUID);
        int cloudId = cloud.getCloudId();

        graphServiceClient = getGraphClient();
        String driveId = getDriveIdForUser(cloud, emailId);
        // getDrive(int, String) only builds a request builder for the id, so a bad drive id shows
        // up later, when the delta request is sent.
        DriveRequestBuilder drives = getDrive(cloudId, driveId);
        logger.debug(driveId + "... after drive..." + drives);
        try {

            if (!StringUtils.isEmpty(deltaToken)) {
                DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();
                driveItemDeltaParameterSet.token = deltaToken;
                // Here the token goes through the delta function's parameter set. The paging loop
                // below passes it as a 'token' query option instead.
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
        // Each pass adds the current page, derives the next token from deltaLink or, while more
        // pages remain, from the next-page URL, and requests the page for that token. The loop
        // ends on an empty page or when there is no next page. The page fetched on that last pass
        // is never read, and the token computed on that pass is the one returned.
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
            // The token derived on each pass replaces deltaToken, so the value returned is the one
            // computed for the final page.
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

    /**
     * Wraps getODFiles with one retry: after a GraphServiceException it waits two minutes, after
     * any other Exception it retries at once. The retry starts from the token passed in, because a
     * failed call assigns nothing, so pages already queued by the first attempt are crawled again.
     * An Error, or a failure of the retry, propagates to processDeltaChangesForUserDrive.
     */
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






	/**
	 * get files to backup based on onedrive crawl using delta API
	 * 
	 * @param deviceUUID
	 * @param deltaToken
	 * @param userName
	 * @param oneDriveBackupPolicy
	 * @param isFullBackup
	 * @param deviceDestCollection
	 * @return the latest delta token, or DIFF-BLUKRYPT when the policy belongs to another agent
	 */
	private String getODFiles(String deviceUUID, String deltaToken, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection,
			ODBBackupBatch backupBatch, String batchId, String eventHubId, String emailId, Cloud cloud,
			boolean firstCrawl) {
		// Crawls the drive page by page. It resolves the drive id by email, then requests the
		// first page, with retries that depend on the status code. Each page is then checked
		// against the current policy owner and passed to handleItemsForOd. The next page's token
		// is saved on the device before that page is fetched, so an interrupted crawl resumes from
		// the last saved page.
		DriveItemDeltaCollectionPage deltaPage = null;

		LinkedList<Option> requestOptions = null;
		String drive = "";
		String deltaLink = "";

		// getDriveIdForUser builds its own client and returns null on any failure, including a
		// user that no longer exists.
		drive = getDriveIdForUser(cloud, emailId);

		// check for case when user is deleted in office
		logger.error(".... user not found ..." + emailId + "..." + userName);
		// An empty drive id means the user could not be resolved. The device overview gets status
		// 2003 and the input token is returned unchanged, so the device keeps its old token and
		// the caller goes on to complete the batch with whatever count it finds.
		if (StringUtils.isEmpty(drive) || (!StringUtils.isEmpty(drive) && "404".equals(drive))) {

			// overiview update
			updateOverViewStatus(cloud.getCloudId(), deviceUUID, 2003);

			return deltaToken;
		} else {
			logger.debug(drive + "... after drive...");
			int cloudId = cloud.getCloudId();

			try {
				// The token is sent as a 'token' query option on the drive-root delta request. An
				// empty token requests a full enumeration of the drive.
				if (!StringUtils.isEmpty(deltaToken)) {
					logger.debug("...inside delta...." + deltaToken);
					requestOptions = new LinkedList<>();
					requestOptions.add(new QueryOption("token", deltaToken));
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest(requestOptions).get();
				} else {
					logger.debug("...empty delta...." + deltaToken);
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest().get();
					logger.debug("...after empty delta...." + deltaToken);
				}
			} catch (Error e) {
				// Any Error waits one minute and retries once with a new client. A failure on that
				// retry propagates to findOdFiles.
				logger.error(deviceUUID + " ... unable to get drive so pause for 1 min ... " + userName + "..." + drive);

				// there it wait for 1 min to get drive again and just retry again to get drive
				try {
					Thread.sleep(60000);
				} catch (InterruptedException ie) {
				}

				logger.debug("... retry for drive...");
				if (!StringUtils.isEmpty(deltaToken)) {
					requestOptions = new LinkedList<>();
					requestOptions.add(new QueryOption("token", deltaToken));
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest(requestOptions).get();
				} else {
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest().get();
				}
			} catch (GraphServiceException e) {
				logger.debug("...graph response code...." + e.getResponseCode());

				// 401 falls through to the common retry below without waiting. 429 waits a minute
				// and then repeats the request until a response is not throttled; a
				// GraphServiceException with any other status ends that loop. Control then still
				// reaches the common retry, which sends one more request whose page replaces the
				// one just obtained.
				if (e.getResponseCode() == 401) {
					logger.error(" ...inside GraphServiceException and 401 case... ");

				} else if (e.getResponseCode() == 429) {
					logger.error(" ...inside GraphServiceException and 429 case... ");
					try {
						Thread.sleep(60000);
					} catch (InterruptedException ie) {
					}
					boolean throttled = true;
					do {
						try {
							if (!StringUtils.isEmpty(deltaToken)) {
								requestOptions = new LinkedList<>();
								requestOptions.add(new QueryOption("token", deltaToken));
								deltaPage = getGraphClient().drives(drive).root().delta().buildRequest(requestOptions)
										.get();
							} else {
								deltaPage = getGraphClient().drives(drive).root().delta().buildRequest().get();
							}
							throttled = false;
						} catch (GraphServiceException ge) {
							// retry until the 429 error is solved
							throttled = ge.getResponseCode() == 429;
						}
					} while (throttled);
				} else {
					logger.error(e.getResponseCode()
							+ " ...inside GraphServiceException unable to get drive so pause for 1 min ... " + userName
							+ "...devuuid.." + deviceUUID);
					// 403 returns the input token, so the device keeps its position. 410 means the
					// token is no longer valid: the token is cleared and isFullBackup is set, so
					// the common retry below starts a full enumeration.
					if (e.getResponseCode() == 403) {
						logger.debug("403...check for permisiion for user ..." + userName);
						return deltaToken;
					}
					if (e.getResponseCode() == 410) {
						logger.debug("...token is out of sync .. so empty delta....");
						deltaToken = "";
						isFullBackup = true;
					}
				}
				logger.debug(drive + "... retry for drive...");
				if (!StringUtils.isEmpty(deltaToken)) {
					requestOptions = new LinkedList<>();
					requestOptions.add(new QueryOption("token", deltaToken));
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest(requestOptions).get();
				} else {
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest().get();
				}
			} catch (Exception e) {
				// Any other exception waits a minute and retries once; a failure on that retry
				// propagates.
				logger.error(e.getMessage() + " ...inside Exception unable to get drive so pause for 1 min ... "
						+ userName);

				try {
					Thread.sleep(60000);
				} catch (InterruptedException ie) {
				}
				logger.debug("... retry for drive...");
				if (!StringUtils.isEmpty(deltaToken)) {
					requestOptions = new LinkedList<>();
					requestOptions.add(new QueryOption("token", deltaToken));
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest(requestOptions).get();
				} else {
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest().get();
				}

			}

			logger.debug("... after deltapage..." + deltaPage);

			boolean exists = false;
			List<DriveItem> currentPage = null;
			int pageIndex = 0;
			int totalFiles = 0;
			int dCount = 0;
			// firstTime is true only for the first page, so handleItemsForOd checks for moved
			// folders once per crawl. prevToken holds the token last written to the device and is
			// passed as the previous value on the next write.
			boolean firstTime = true;
			String prevToken = "";

			do {
				currentPage = deltaPage.getCurrentPage();
				logger.debug("... after currentpage..." + totalFiles);
				List<DriveItem> items = new ArrayList<>();
				items.addAll(currentPage);

				int filesProcessed = 0;
				// The policy is reloaded for every page. As soon as its msAppBluKrypt stops naming
				// this component, the crawl returns DIFF-BLUKRYPT, and the caller deletes the
				// batch and the START_BACKUP action.
				oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloud.getCloudId(), userName,
						oneDriveBackupPolicy.getPolicyType());
				if (!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
					logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
							+ oneDriveBackupPolicy.getMsAppBluKrypt());
					return "DIFF-BLUKRYPT";
				}
				// Returns how many file versions were saved for this page. Deleted entries,
				// folders and filtered files add nothing.
				filesProcessed = handleItemsForOd(items, deviceUUID, userName, cloudId, oneDriveBackupPolicy,
						isFullBackup, deviceDestCollection, false, backupBatch, batchId, eventHubId, drive,
						deltaToken, firstTime, firstCrawl);

				firstTime = false;

				logger.debug(pageIndex + "... itempage size... " + currentPage.size());
				totalFiles += filesProcessed;

				logger.debug(filesProcessed + "...total files processedd...." + totalFiles);
				deltaLink = deltaPage.deltaLink();
				DriveItemDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();
				logger.debug("....before deltalink.... "+deltaLink);
				// Only the last page of a delta enumeration carries deltaLink. Earlier pages have
				// only a next-page link, whose token is used until the final page supplies one.
				if(deltaLink==null) {
					logger.error("... delta link is null... "+nextPage.getRequestUrl());
					String baseUrl = " https://graph.microsoft.com";
					deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(baseUrl, "");
				}
				logger.debug("....after deltalink.... "+deltaLink);

				deltaToken = getDeltaToken(deltaLink);
				logger.debug("...token...val..." + deltaToken);
				requestOptions = new LinkedList<>();
				requestOptions.add(new QueryOption("token", deltaToken));

				if (++dCount == 500) {
					logger.debug("...retry drive after 500 checks ...." + dCount);
					dCount = 0;
				}
				
				// Fetches the page for the token just derived. A 429 repeats the request until a
				// response is not throttled. A 410 clears the token, sets isFullBackup and
				// restarts with a full enumeration. A ClientException leads to the timed retries
				// below.
				try {
					deltaPage = getGraphClient().drives(drive).root().delta().buildRequest(requestOptions).get();
				
				} catch (GraphServiceException e) {
					logger.debug("...graph response code...." + e.getResponseCode());

					logger.error(e.getResponseCode()
							+ " ...inside GraphServiceException unable to get drive so pause for 1 min ... " + userName
							+ "...devuuid.." + deviceUUID);

					if (e.getResponseCode() == 429) {
						// retry until the 429 error is solved
						boolean throttled = true;
						do {
							try {
								if (!StringUtils.isEmpty(deltaToken)) {
									requestOptions = new LinkedList<>();
									requestOptions.add(new QueryOption("token", deltaToken));
									deltaPage = getGraphClient().drives(drive).root().delta()
											.buildRequest(requestOptions).get();
								} else {
									deltaPage = getGraphClient().drives(drive).root().delta().buildRequest().get();
								}
								throttled = false;
							} catch (GraphServiceException ge) {
								throttled = ge.getResponseCode() == 429;
							}
						} while (throttled);

					} else if (e.getResponseCode() == 410) {
						// recrawl when the delta is old ...
						logger.debug("...token is out of sync .. so empty delta....");
						deltaToken = "";
						isFullBackup = true;
						if (!StringUtils.isEmpty(deltaToken)) {
							requestOptions = new LinkedList<>();
							requestOptions.add(new QueryOption("token", deltaToken));
							deltaPage = getGraphClient().drives(drive).root().delta().buildRequest(requestOptions)
									.get();
						} else {
							deltaPage = getGraphClient().drives(drive).root().delta().buildRequest().get();
						}
					} else {
						String value = null;
						logger.error("....check this case...." + e.getResponseCode());
						if (value.equalsIgnoreCase("UNKKNOWNEXCEPTION")) {
							logger.debug("...check for null....");
						}
					}
				} catch (ClientException e) {
					// Up to five attempts follow. Attempt i first waits EXPONENTIAL[i] minutes, so
					// the third attempt waits five minutes. The loop stops at the first attempt
					// that returns a page and swallows every exception raised by the attempts.
					deltaPage = null;
					try {
						int i = 0;
						// max number of retries
						int max = 5;

						do {

							try {
								logger.debug(i + "...retry iteration...." + userName);
								Thread.sleep(EXPONENTIAL[i] * 1000 * 60);
								deltaPage = getGraphClient().drives(drive).root().delta().buildRequest(requestOptions)
										.get();

							} catch (GraphServiceException client) {
								
							} catch (ClientException ge) {
					
							} catch (Exception ge) {	

							}
							//retry loop
						} while (++i != max && null == deltaPage);

					} catch (GraphServiceException ge) {
						
					}
					

				}
				
				logger.debug(totalFiles + "... after currentpage deltaToken..." + filesProcessed + "....current..." + currentPage.size());

				pageIndex++;
				// A non-empty page that had a next link keeps the loop going and stores the new
				// token on the device, passing the previously stored one. The final token is not
				// stored here; processDeltaChangesForUserDrive stores it after completing the
				// batch.
				if (currentPage.size() > 0 && nextPage != null) {
					exists = true;	
					deviceDao.updateDeviceDeltaToken(cloudId, deviceUUID, deltaToken,prevToken);
					prevToken = deltaToken;
				} else {
					exists = false;
				}
	
				

			} while (exists);
		}
		
		return deltaToken;
	}

	/**
	 * collect contact ids using graph rest api
	 * @param cloudId
	 * @param userId
	 * @param userName
	 * @param isFullBackup
	 */
	private List<String> crawlContacts(int cloudId,String userId,String userName,boolean isFullBackup) {
		
		// Collects contact ids from the Graph contacts delta endpoint. The stored 'contacts' delta
		// is reused unless isFullBackup is set. Pages are followed through @odata.nextLink until
		// none is returned, entries marked @removed are skipped, and the token from the final
		// @odata.deltaLink is stored for the next run.
		List<String> cidList = new ArrayList<>();
		String token = "";
		
		// The user id goes into the path as given, so the caller must pass a directory user id,
		// not an email.
		String downloadurl = "https://graph.microsoft.com/v1.0/users/"+userId+"/contacts/delta";
		String prevDelta = "";
		if(!isFullBackup) {
			prevDelta = msUtilDao.getDeltaLinkForPathAndUser("contacts", userName);
		}
		
		 String deltaLinkForNext = "";
		 String deltaLink = "";
		 // With a stored token the request resumes through $deltatoken; without one it starts a
		 // full listing that selects all fields.
		 if(!StringUtils.isEmpty(prevDelta)) {
			 downloadurl = downloadurl+"?$deltatoken="+prevDelta;
		 }else {
			  downloadurl = downloadurl + "?$select=*";
		 }
		
		 try {
		do {


			//token based calls
			OkHttpClient httpClient = Graph.getInstance().getOkHttpClient();
			// No authorization header is added here. The request relies on the OkHttp client
			// returned by Graph.getInstance().
			Request request = new Request.Builder().url(downloadurl).build();
			Call httpCall = httpClient.newCall(request);
			Response response = httpCall.execute();
			int respStatus = response.code();
			logger.debug(" tasks Response Code : " + respStatus);
			
			String bodyStr = response.body().string();
			
			logger.debug("...."+bodyStr);
			JSONObject jsnObj = new JSONObject(bodyStr);
			
			
			logger.debug(prevDelta+" token + contacts Response Code : " + respStatus);
			
			logger.debug("...new status code.... "+respStatus);
			
			
			
			// A 400 ends the crawl without reading any further pages.
			if(respStatus==400) {
				break;
			}
			
			
			String bodyList = jsnObj.optString("value");
		
			
			// An empty or missing 'value' jumps straight to the loop test. On the first page
			// deltaLink is still empty at that point, so the crawl ends.
			if(StringUtils.isEmpty(bodyList)) {
				logger.debug("...."+deltaLink);
				continue;
			}
			JSONArray contentList = new JSONArray(bodyList);
			logger.debug("...new status code 5... ");
			deltaLink = jsnObj.optString("@odata.nextLink");
			
			for(int k=0;k < contentList.length(); k++ ) {
				JSONObject con = (JSONObject)contentList.get(k);
				
				logger.debug("..contactobj..."+con);
				
				boolean isExcDeleted = false;
				try {
					if(con.get("@removed")!=null) {// check for condition here ...exception will be thrown if not
						logger.debug(".. contact deleted.....");
						isExcDeleted=true;
					};
				}catch(Exception e) {
					isExcDeleted = false;
				}
				
				// Removed contacts are dropped here; this method does not record their deletion
				// anywhere.
				if(isExcDeleted) {
					
					logger.debug("..contact deleted so skip ....");
					
					continue;
				}
				
				
				String cid = (String)con.get("id");
				cidList.add(cid);
			}
			downloadurl = deltaLink;
			
            // Proceed until no @odata.nextLink is returned and is null        
            if(StringUtils.isEmpty(deltaLink)) {
               // The delta token is read only from the last page. If the loop ends early through a
               // 400 or an exception, deltaLinkForNext is still empty when it is stored, so the
               // next incremental call starts a full listing.
               deltaLinkForNext = getDeltaToken(jsnObj.optString("@odata.deltaLink"));
            }	
			
		}while(!StringUtils.isEmpty(deltaLink));
		 }catch (Exception e) {
			 logger.debug("......error trying to get contacts .... "+e.getMessage());
		}
		 
		 logger.debug("...total contacts ... "+cidList.size());
		 msUtilDao.updateDeltaForPathAndUser("contacts", userName, deltaLinkForNext);
		 
		 return cidList;
		
		
	}
	
	/**
	 * collect contact ids using ews api
	 * @param cloudId
	 * @param userId
	 * @param userName
	 * @param isFullBackup
	 */
	private List<String> crawlEWSContacts(int cloudId,String userId,String userName,boolean isFullBackup) {
		
		// EWS version of the contact crawl. SyncFolderItems on the Contacts folder returns changes
		// in batches, starting from the stored 'contacts' sync state. Each batch gets a fresh
		// token and service, and the loop continues while a batch holds any change. A failed sync
		// is retried once after 45 seconds, then up to five more times at 20-second intervals.
		List<String> cidList = new ArrayList<>();
		String token = "";

		ExchangeService service;
		String syncState = "";
		
		if(!isFullBackup) {
			syncState = msUtilDao.getDeltaLinkForPathAndUser("contacts", userName);
		}
		if(StringUtils.isEmpty(syncState)) {
			syncState="";
		}
		
		logger.debug(syncState+"......ews calendar...."+userName);
		 EWSAppSetting ews = msUtilDao.getEwsAppSettingDetail(cloudId);
		 token = getEWSAccesToken(ews);
			
		 service = getAuthenticatedService(token,userName);
		
		 FolderId folderId = new FolderId(WellKnownFolderName.Contacts);
		 
		 int filesProcessed = 0;
			try {
			String emailId = userName;
		    boolean moreChangesAvailable  = false;
		    List<Item> itemList = new ArrayList<>();
		    Iterator<ItemChange> state= null;
			do {
				ChangeCollection<ItemChange> changes = null;
				// A token is requested for every batch, so a long sync does not outlive a single
				// token.
				token = getEWSAccesToken(ews);
		
				service = getAuthenticatedService(token,userName);

				logger.debug("...ewstoken...."+token);
				
				try {
					// The batch size is 400 on the first attempt and 510 on retries. For 900
					// contacts in batches of 400 the loop makes four calls, returning 400, 400,
					// 100 and then none, because hasNext, not the server's more-changes flag, is
					// the continue condition.
					changes = service.syncFolderItems(folderId, PropertySet.FirstClassProperties, null, 400,SyncFolderItemsScope.NormalItems, syncState);
				}catch (Exception e) {
					e.printStackTrace();
					logger.debug("...error parsing token for folder retry after 15 sec  ");
					
					try {
						Thread.sleep(45000);
						changes = service.syncFolderItems(folderId, PropertySet.FirstClassProperties, null, 510,SyncFolderItemsScope.NormalItems, syncState);
					}catch (Exception e2) {
						e2.printStackTrace();
					}
				}
								
				
				// Only a still-null result enters this loop: five attempts at most, each after 20
				// seconds with a new token and service. If all five fail, changes stays null and
				// the batch is skipped.
				if(changes==null) {
		
					int retry = 0;
					do {
					
					try {
						logger.debug("...wait for 20 sec...."+emailId);
						Thread.sleep(20000);
						token = getEWSAccesToken(ews);
						
						service = getAuthenticatedService(token,userName);
						changes = service.syncFolderItems(folderId, PropertySet.FirstClassProperties, null, 510,SyncFolderItemsScope.NormalItems, syncState);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					retry++;
					}while(changes==null && retry < 5);
				}
				
				
				if(changes!=null) {
				// The new sync state replaces the old one only after a batch arrives, so a failed
				// batch is requested again from the same state.
				syncState =	changes.getSyncState();
			    
				 state = changes.iterator();
					
				moreChangesAvailable  = state.hasNext();
				while(state.hasNext()) {
					ItemChange curState = state.next();
					Item item = curState.getItem();
					// Only Contact instances are collected. Changes of any other item class, and
					// changes that carry no item object, fail the instanceof test and are skipped.
					if (!(item instanceof Contact)) {
						continue;
					}
					Contact contact = (Contact) item;
					cidList.add(contact.getId().getUniqueId());
					logger.debug(item.getSubject()+"....contact state...."+cidList.size());
					filesProcessed++;
					
				}
				
				logger.debug("....files processed...."+filesProcessed);

				

				
				// The service is closed after each processed batch; a new one is created at the
				// top of the next pass.
				if(service!=null) {
				service.close();
				}
				}
		    
			}while(moreChangesAvailable);
			
			
			logger.debug("........folderfilesews...."+filesProcessed);

			 // The sync state reached is stored under the 'contacts' path for the next incremental
			 // run. If an exception escapes the loop it is not stored, but the ids gathered so far
			 // are still returned.
			 msUtilDao.updateDeltaForPathAndUser("contacts", userName, syncState);
		    
		    
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("...error processing ....."+e.getMessage());

		}
		 logger.debug("...total contacts ... "+cidList.size());
		
		 
		 
		 return cidList;
		
		
	}







  /**
   * Task crawl with the same EWS batching and retries as crawlEWSContacts, on the Tasks folder
   * with the 'tasks' sync state. Only Task instances are collected. The sync state is stored under
   * userName, even when another email is impersonated.
   */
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
    // The user is looked up with cloud id 1. The stored email replaces userName as the
    // impersonated mailbox only when a user is found and that email differs from userName.
    User user = userDao.getUserByName(1, userName);
    if (user != null && !userName.equalsIgnoreCase(user.getEmailId())) {
      emailId = user.getEmailId();
    }
    logger.debug(syncState + "......ews task...." + emailId);
    EWSAppSetting appSetting = msUtilDao.getEwsAppSettingDetail(cloudId);
    String token = getEWSAccesToken(appSetting);

    ExchangeService service = getAuthenticatedService(token, emailId);
    FolderId folderId = new FolderId(WellKnownFolderName.Tasks);
    int tasksProcessed = 0;
    try {
      boolean hasMoreItems = false;
      List<Task> tasks = new ArrayList<Task>();
      do {

        token = getEWSAccesToken(appSetting);

        service = getAuthenticatedService(token, emailId);
        ChangeCollection<ItemChange> changes = null;

        logger.debug("...ewstoken...." + token);
        try {
          // A first failure waits 45 seconds and retries once with a batch size of 510. A null
          // result after that enters the five-attempt loop below.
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
            if (!(item instanceof Task)) {
              continue;
            }

            Task task = (Task) item;
            list.add(task.getId().getUniqueId());
            logger.debug(item.getSubject() + "....task state...." + list.size());
            tasksProcessed++;
          }
          logger.debug("....files processed...." + tasksProcessed);
          if (service != null) {
            service.close();
          }
        }

      } while (hasMoreItems);
      logger.debug("........task...." + tasksProcessed);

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
        Request request = new Request.Builder().url(downloadurl)
            .build();

        Call call = okHttpClient.newCall(request);
        Response response = call.execute();
        int statusCode = response.code();
        logger.debug(" tasks Response Code : " + statusCode);
        String bodyStr = response.body().string();
        logger.debug("...." + bodyStr);
        JSONObject jsonObject = new JSONObject(bodyStr);

        if (statusCode == 400) {

          break;
        } else {

          String valueJson = jsonObject.optString("value");

          if (StringUtils.isEmpty(valueJson)) {
            logger.debug("...." + deltaLink);

          } else {
            JSONArray jsonArray = new JSONArray(valueJson);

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

  /**
   * Sends a GET for the given URL with the shared OkHttp client and returns the raw Response,
   * which the caller must read and close.
   */
  private Response getContacts(String accessToken, String downloadurl)
      throws IOException, ClientProtocolException {
    OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
    Request request = new Request.Builder().url(downloadurl).build();
    Call call = okHttpClient.newCall(request);
    return call.execute();
  }

  /**
   * True when any event hub entry for the device has the action FULL_BACKUP, ignoring case. Null
   * entries and an empty list give false.
   */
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
  private static String getDeltaToken(String link) {
    // Example: "...delta(token='a1b2')" leaves "'a1b2')" after the last '=', and removing the
    // quote and ')' characters leaves a1b2; "...delta?token=xyz" gives xyz. A link with no '='
    // comes back whole, minus quotes and ')'. An empty link gives an empty token, and null throws
    // NullPointerException.
    link = link.substring(link.lastIndexOf('=') + 1);
    link = link.replace("'", "");
    link = link.replace(")", "");
    return link;
  }

  /**
   * Handles one drive delta page and returns the number of file versions saved. A first pass
   * records each live folder's path and id in folderMap; on the first page of a crawl, children
   * found by getModifiedFolderFiles are then appended. A second pass re-checks the policy owner
   * for each item, records deletions on the first crawl, skips folders, applies handleElement, and
   * saves one DriveFileInfo per selected version. At the end folderMap is saved as FolderFileInfo
   * rows.
   */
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
          // A folder's key is BASE_FOLDER, plus the path after 'root:', plus its name: a folder
          // 'Reports' under '/drive/root:/Docs' becomes 'Files/Docs/Reports'. That is the same
          // string the second pass builds as a file's folder path, so files in the same page find
          // their parent id.
          String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");


          basePath = parentPath;

          String newPath = parentPath + "/" + driveItem.name;
          String folderPathVal = BASE_FOLDER + newPath;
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

    // The folder check runs only for the first page of a crawl, so that subtrees listed by
    // getModifiedFolderFiles are appended once per crawl rather than once per page.
    if (firstTimeCheckForFolders) {
      List<DriveItem> listItems = getModifiedFolderFiles(cloudId, deviceDestCollection, folders,
          deviceUUID, driveID, deltaToken);

      currentPage.addAll(listItems);
    }

    logger.debug("... files to process... " + currentPage.size());
    i = 0;
    boolean isLinkPolicyEnabled = false;
    // Link creation counts as enabled only when the policy turns it on and sets a threshold above
    // zero. In that case deleted items are not copied as deleted images.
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

      // The policy is reloaded for every item, so an ownership change in the middle of a page
      // stops the remaining items from being queued. Skipped items are not counted.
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
      // Deletions are recorded only on the first crawl of a run, so the zero-file retry does not
      // copy the same images again. A deleted item whose backup image exists gets a deleted-state
      // copy from convertToBkpImage. Errors are logged, and the item is skipped either way.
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
        // For a folder, the stored backup image is looked up by parent path and name only to log
        // whether it exists. The folder itself is then skipped, because folders are recorded
        // through folderMap.
        String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
        if (StringUtils.isEmpty(parentPath)) {
          parentPath = BASE_FOLDER;
        } else {
          parentPath = BASE_FOLDER + parentPath;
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

        // parentReference.path looks like '/drive/root:/Docs/2023'. The text after the last
        // 'root:' is '/Docs/2023', which becomes the stored path 'Files/Docs/2023'. At the drive
        // root that text is empty and the path is just 'Files'.
        String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
        basePath = parentPath;
      }
      if (StringUtils.isEmpty(basePath)) {
        basePath = "";
      }

      if (StringUtils.isEmpty(itemName)) {
        continue;
      }
      // Policy filter on the path without BASE_FOLDER, the lower-cased name and the size. It runs
      // before the link-file check, and a rejected file is only logged.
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
        // Only the first page of the version list is read. Unless the policy backs up all
        // versions, only the first version listed is kept.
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

        // Version ids are sorted numerically by parsing them as Double, so '3.0', '1.0', '2.0'
        // become 1.0, 2.0, 3.0 and are queued oldest first. Converting back with String.valueOf
        // turns an id like '2' into '2.0', and a non-numeric id throws NumberFormatException.
        versions = versions.stream().map(Double::valueOf)
            .sorted().map(String::valueOf)
            .collect(Collectors.toList());
        for (String versionId : versions) {

          BackUpImage backUpImageold =
              msUtilDao.getBackupImageForItemIdAndVersionId(cloudId, driveItem.id, versionId,
                  deviceDestCollection, deviceUUID);
          // A version is queued on a full backup, or when no backup image exists for this item and
          // version. Versions already backed up are skipped on incremental runs.
          if (isFullBackup || backUpImageold == null) {
            DriveFileInfo driveFileInfo = new DriveFileInfo();
            driveFileInfo.setDeviceUUID(deviceUUID);
            String folderPath = BASE_FOLDER + basePath;
            driveFileInfo.setItemPath(folderPath);
            driveFileInfo.setItemName(itemName);
            driveFileInfo.setItemId(driveItem.id);
            driveFileInfo.setVersionId(versionId);
            driveFileInfo.setFolder(isFolder);
            driveFileInfo.setFilePresent(isPresent);
            driveFileInfo.setOperation("FILE");
            driveFileInfo.setBackupBatchId(batchId);
            driveFileInfo.setFullBackup(isFullBackup);
            // The modification time falls back to the creation time; if both are null a
            // NullPointerException is thrown.
            if (driveItem.lastModifiedDateTime != null) {

              driveFileInfo
                  .setO365LastModifiedTime((driveItem.lastModifiedDateTime.toInstant().toEpochMilli()));
            } else {
              driveFileInfo
                  .setO365LastModifiedTime((driveItem.createdDateTime.toInstant().toEpochMilli()));
            }
            logger.debug(itemName + "....filenameo365...." + driveFileInfo.getO365LastModifiedTime());
            String folderItemId = "";
            // The parent id comes from folders seen in this same page. A file whose folder is not
            // in the page gets an empty parent id.
            if (folderMap.get(folderPath) != null) {
              folderItemId = folderMap.get(folderPath);
            }
            driveFileInfo.setParentItemId(folderItemId);
            driveFileInfo.setUserName(userName);
            driveFileInfo.setSize(driveItem.size);
            totalSizeToUpload = totalSizeToUpload + driveItem.size.intValue();

            CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();
            BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);

            // saveDriveItem reports whether the item was stored, and only stored items are
            // counted. The event hub timestamp is updated for every attempt, stored or not.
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
    // Every folder seen in the page is saved as a FolderFileInfo, with the device UUID taken from
    // the batch.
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




	/**
	 * Collects all child folders of fol for the given user id, across pages, and then their
	 * children recursively. Each child's path is recorded in folderPathMap before recursing, so
	 * grandchildren can build their paths from it. For Inbox > Projects > 2023 the entries become
	 * 'Inbox', 'Inbox/Projects' and 'Inbox/Projects/2023'. Children are appended to sublistItems.
	 */
	private static void addChildFolders(String userPrincId, List<MailFolder> sublistItems,
			Map<String, String> folderPathMap, MailFolder fol) {
		MailFolderCollectionPage iMailFolderCollectionPage = getGraphClient().users(userPrincId).mailFolders()
				.byId(fol.id).childFolders().buildRequest().get();

		boolean isNextPageExists = false;
		List<MailFolder> listFolderItems = new ArrayList<MailFolder>();
		List<MailFolder> mailcurrentPage = null;
		do {
			mailcurrentPage = iMailFolderCollectionPage.getCurrentPage();

			listFolderItems.addAll(mailcurrentPage);
			// Paging stops at the last page. After the first page it continues only while
			// something has been collected.
			if (iMailFolderCollectionPage.getNextPage() == null) {
				break;
			}
			iMailFolderCollectionPage = iMailFolderCollectionPage.getNextPage().buildRequest().get();
			if (listFolderItems.size() > 0) { // go on to the next page only when items were collected

				isNextPageExists = true;
			}

		} while (isNextPageExists);

		String folderPath = folderPathMap.get(fol.id);
		if (StringUtils.isEmpty(folderPath)) {
			String path = fol.displayName;
			if (!StringUtils.isEmpty(folderPath)) {
				path = folderPath + "/" + fol.displayName;
			}
			folderPathMap.put(fol.id, path);
		}
		listFolderItems.forEach((chfol) -> {
			String parentPath = folderPathMap.get(chfol.parentFolderId);
			String path = getPath(fol, chfol, parentPath);
			folderPathMap.put(chfol.id, path);
			if (chfol.childFolderCount > 0) {
				addChildFolders(userPrincId, sublistItems, folderPathMap, chfol);
				sublistItems.addAll(listFolderItems);
			}
		});
		sublistItems.addAll(listFolderItems);
	}

	/**
	 * Same walk as the user-id overload, but it reuses the given mail-folder request builder
	 * instead of building a client for each folder.
	 */
	private static void addChildFolders(MailFolderCollectionRequestBuilder mailFolders, List<MailFolder> sublistItems,
			Map<String, String> folderPathMap, MailFolder fol) {
		MailFolderCollectionPage iMailFolderCollectionPage = mailFolders.byId(fol.id).childFolders()
				.buildRequest().get();

		boolean isNextPageExists = false;
		List<MailFolder> listFolderItems = new ArrayList<MailFolder>();
		List<MailFolder> mailcurrentPage = null;
		do {
			mailcurrentPage = iMailFolderCollectionPage.getCurrentPage();

			listFolderItems.addAll(mailcurrentPage);
			if (iMailFolderCollectionPage.getNextPage() == null) {
				break;
			}
			iMailFolderCollectionPage = iMailFolderCollectionPage.getNextPage().buildRequest().get();
			if (listFolderItems.size() > 0) { // go on to the next page only when items were collected

				isNextPageExists = true;
			}

		} while (isNextPageExists);

		String folderPath = folderPathMap.get(fol.id);
		if (StringUtils.isEmpty(folderPath)) {
			String path = fol.displayName;
			if (!StringUtils.isEmpty(folderPath)) {
				path = folderPath + "/" + fol.displayName;
			}
			folderPathMap.put(fol.id, path);
		}
		listFolderItems.forEach((chfol) -> {
			String parentPath = folderPathMap.get(chfol.parentFolderId);
			String path = getPath(fol, chfol, parentPath);
			folderPathMap.put(chfol.id, path);
			if (chfol.childFolderCount > 0) {
				addChildFolders(mailFolders, sublistItems, folderPathMap, chfol);
				sublistItems.addAll(listFolderItems);
			}
		});
		sublistItems.addAll(listFolderItems);
	}

	/**
	 * Child path: the parent's recorded path plus '/' plus the child's name, or, when the parent
	 * has no recorded path, the parent's display name plus '/' plus the child's name. With
	 * parentPath 'Inbox/Projects' and child '2023' the result is 'Inbox/Projects/2023'.
	 */
	private static String getPath(MailFolder fol, MailFolder chfol, String parentPath) {
		String path = fol.displayName + "/" + chfol.displayName;
		if (!StringUtils.isEmpty(parentPath)) {
			path = parentPath + "/" + chfol.displayName;
		}
		return path;
	}

	/**
	 * Matches each new item against the previous list by name and by the path after 'root:', both
	 * ignoring case. An item without parentReference uses an empty path.
	 */
	private static void getItemsToBeAdded(List<DriveItem> newDriveItems, List<DriveItem> prevDriveItems) {
		List<DriveItem> newItemsToBeAdded = new ArrayList<>();
		for (DriveItem item : newDriveItems) {
			boolean itemFound = false;
			String itemPath = "";
			if (item.parentReference != null) {
				itemPath = StringUtils.substringAfterLast(item.parentReference.path, "root:");
			}

			logger.debug("..item.. " + item.name);
			for (DriveItem previtem : prevDriveItems) {
				logger.debug("..previtem.. " + previtem.name);
				String prevItemPath = "";
				if (previtem.parentReference != null) {
					prevItemPath = StringUtils.substringAfterLast(previtem.parentReference.path, "root:");
				}
				if (previtem.name != null && item.name.equalsIgnoreCase(previtem.name)) {
					if (itemPath.equalsIgnoreCase(prevItemPath)) {
						itemFound = true;
						break;
					}

				}

			}
			if (!itemFound) {
				newItemsToBeAdded.add(item);
			}
		}
	}

	/**
	 * Whole-word test. partWord is wrapped in \b word boundaries, so 'invoice' matches 're:
	 * invoice due' but not 'invoices'. partWord is compiled as a regular expression without
	 * quoting, so a character such as '.' keeps its regex meaning and an unbalanced '(' throws
	 * PatternSyntaxException. Callers lower-case both strings first.
	 */
	private static boolean isContainExactWord(String fullString, String partWord) {
		String pattern = "\\b" + partWord + "\\b";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(fullString);
		return m.find();
	}

	private void removeDeletedFolderFiles(int cloudId, String userName, String deviceUUID,
			Map<String, String> folderPathMap, String deviceDestCollection, String userPrincId,
			Map<String, String> inplaceFolderPathMap) {
		Set<String> deletedFolders = getDeletedFolderList(userName, folderPathMap);
		logger.debug("..folder delete size..." + deletedFolders.size());
		Map<String, String> deleteFolderPathMap = new HashMap<>();
		Set<String> finalDeletedFolders = new HashSet<>();
		for (String deleteFolder : deletedFolders) {
			// The 'Deletions' path is never treated as a deleted folder.
			if ("Deletions".equalsIgnoreCase(deleteFolder)) {
				continue;
			}
			logger.debug("...folder to delete...." + deleteFolder);

			// getKeyFromValue returns a folder id whose recorded path equals the candidate, or
			// null when there is none.
			String key = MSServiceImpl.getKeyFromValue(folderPathMap, deleteFolder);
			logger.debug(deleteFolder + ".......folderdelete...." + key);
			if (!StringUtils.isEmpty(key)) {

				MailFolder mailFolderVal = getGraphClient().users(userPrincId).mailFolders().byId(key)
						.buildRequest().get();
				if (mailFolderVal != null) {
					JsonElement jsonElement = mailFolderVal.additionalDataManager().get("@removed");
					boolean isDeleted = false;
					if (jsonElement != null) {
						isDeleted = true;
					}
					logger.debug(deleteFolder + "..is folder deleted..." + isDeleted);
					if (isDeleted) {
						deleteFolderPathMap.put(key, deleteFolder);
						finalDeletedFolders.add(deleteFolder);

					}
				}
				logger.debug("......valdelete...." + mailFolderVal);
			} else {
				logger.debug("....else dleete folder ..." + deleteFolder);
				// When an in-place archive map exists, a path with no folder id counts as deleted
				// only if it is not one of the archive paths. Without that map, every such path
				// counts as deleted.
				if (inplaceFolderPathMap != null && inplaceFolderPathMap.size() > 0) {
					List<String> list = new ArrayList<String>(inplaceFolderPathMap.keySet());
					if (!list.contains(deleteFolder)) {
						logger.debug(deleteFolder + "..is folder deleted key null...");
						deleteFolderPathMap.put(key, deleteFolder);
						finalDeletedFolders.add(deleteFolder);
					}

				} else {
					logger.debug(deleteFolder + "..is folder deleted key null...");
					deleteFolderPathMap.put(key, deleteFolder);
					finalDeletedFolders.add(deleteFolder);
				}

			}

		}
		if (!CollectionUtils.isEmpty(finalDeletedFolders)) {

			for (String newPathVal : finalDeletedFolders) {
				if (StringUtils.isEmpty(newPathVal)) {
					continue;
				}
				String parentpath = newPathVal;
				String child = "";
				try {
					// Splits at the last '/': 'Inbox/Old' gives parent 'Inbox' and child 'Old'. A
					// path without '/' makes substring throw; the catch leaves parentpath as the
					// whole path and child empty.
					parentpath = newPathVal.substring(0, newPathVal.lastIndexOf('/'));
					child = newPathVal.substring(newPathVal.lastIndexOf('/'));
					child = child.replaceFirst("/", "");
				} catch (Exception e) {
					logger.error("...try checking path..." + parentpath);

				}
				logger.debug("...deleting folderrep lates..." + parentpath + "...." + child);
				// Archive paths, and paths whose parent starts with recoverableitemsdeletions, are
				// left untouched.
				if (!StringUtils.isEmpty(newPathVal) && (newPathVal.startsWith("In-Place Archive")
						|| (!StringUtils.isEmpty(parentpath) && parentpath.startsWith("recoverableitemsdeletions")))) {

				} else {
					BackUpImage deletedBkpImage = msUtilDao.getBackupImageFolder(cloudId, parentpath, child,
							deviceDestCollection, deviceUUID);
					// Mails are deleted when there is no stored folder image, when the image is
					// not a folder, or when it is still marked present. A folder image already
					// marked absent is passed over, so a folder handled on an earlier run is not
					// handled again.
					if (deletedBkpImage == null
							|| (deletedBkpImage != null && (!deletedBkpImage.isFolder() || deletedBkpImage.isPresent()))) {
						logger.debug(
								"...start of delete files for path..." + newPathVal + "....devicuuid..." + deviceUUID);
						msUtilDao.deleteMailsForPath(cloudId, newPathVal, deviceUUID, deviceDestCollection);
						logger.debug("...end of delete files for path..." + newPathVal + "....devicuuid..." + deviceUUID);
						try {
							try {
								parentpath = newPathVal.substring(0, newPathVal.lastIndexOf('/'));
								child = newPathVal.substring(newPathVal.lastIndexOf('/'));
								child = child.replaceFirst("/", "");
							} catch (Exception e) {
								logger.error("...try checking path..." + parentpath);

							}
							logger.debug("...deleting folderrep lates..." + parentpath + "...." + child);

							if (deletedBkpImage != null && deletedBkpImage.isFolder()) {
								BackUpImage deletedBkpImageFold = convertToBkpImage(deletedBkpImage.getDeviceUUID(),
										deletedBkpImage);
								msUtilDao.saveDeletedBackupImageForMail(cloudId, deletedBkpImageFold,
										deviceDestCollection);
								// The delta path removed is the image's devicePath plus '/' plus
								// fileName, so that folder is no longer a deletion candidate on
								// later runs.
								msUtilDao.deletedeltPathForUser((deletedBkpImageFold.getDevicePath() + "/"
										+ deletedBkpImageFold.getFileName()), userName);
							}
						} catch (Exception e) {
							e.printStackTrace();
							logger.debug("...unable to delete folder..." + newPathVal);
						}
					}
				}

			}
		}
	}

	
 
	
	
	
	

	/**
	 * Mail backup when the policy has not changed. It opens a STARTED batch and resolves the Graph
	 * user. It builds folderPathMap from top-level folders by name, children by path, and
	 * optionally the recoverable-items folders. It loads each path's stored delta, falling back to
	 * a full crawl when none exists, and removes deleted folders. Each allowed folder's message
	 * delta is then crawled in pages of 20 and passed to processMessageList. Contacts, tasks, the
	 * in-place archive and the calendar follow. Finally the batch is completed or, after an
	 * ownership change, handed to saveBatch.
	 */
	private String handleMailItems(List<Message> currentPage, String deviceUUID, String userName,String emailId,
			int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection,
			String delta,String eventHubId,long batchStartTime) {
		int folder = 0;
		int noOfFiles = 0;
		graphServiceClient=getGraphClient();
		ODBBackupBatch backupBatch = new ODBBackupBatch();
		backupBatch.setDeviceUUID(deviceUUID);
		backupBatch.setUserName(userName);
		backupBatch.setNoOfFiles(noOfFiles);
		backupBatch.setStatus("STARTED");
		
		String orgPolicyName=oneDriveBackupPolicy.getPolicyName();
		final String batchId=msUtilDao.saveBatchDetails(cloudId,backupBatch,oneDriveBackupPolicy.getPolicyName(),batchStartTime);
		
		List<Message> folders = new ArrayList<>();
		
		Map<String, String> folderMap = new HashMap<>();
		int i = 0;
		logger.debug(userName + "......folders.... " + folders.size());
		logger.debug("... files to process... " + currentPage.size());		
		

		i = 0;
		

			// isNewDevice is true when an overview exists without a first-backup end time.
			// processMessageList looks up existing images only in that case.
			DeviceBackupOverView deviceBackupOverView = getDeviceBackupOverViewForDevice(cloudId, deviceUUID);
			boolean isNewDevice = false;
			if (deviceBackupOverView != null && StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())) {
				isNewDevice = true;	
			}
			
			
			com.microsoft.graph.models.User userFound=null;
			
			List<Option> requestOptions = new ArrayList<Option>();
			// The email goes into an OData string literal with each single quote doubled, so an
			// address such as a'b stays a single literal.
			requestOptions.add(new QueryOption("$filter", "mail eq '" + String.valueOf(emailId).replace("'", "''") + "'"));

			UserCollectionPage iUserCollectionPage = getGraphClient().users()
			   .buildRequest(requestOptions).top(1).get();
			
			
			for(com.microsoft.graph.models.User userObj:iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName+"... vals..."+userObj.givenName);
				if(emailId.equalsIgnoreCase(userObj.mail) && emailId.equalsIgnoreCase(userObj.userPrincipalName)) {
					userFound=userObj;
					break;
				} 
			}
			// fall back to a match on the mail address alone
			if(userFound==null) {
				for(com.microsoft.graph.models.User userObj:iUserCollectionPage.getCurrentPage()) {
					if(emailId.equalsIgnoreCase(userObj.mail)) {
						userFound=userObj;
						break;
					} 
				}
			}
			
			
			// With no matching directory user the method returns an empty token.
			if(userFound==null) {				
				logger.error(".... user not found ..."+userName);
				return "";
			}
			
			String userPrincId=userFound.id;
			// Folder requests are built from the directory user id, not from the email.
			UserRequestBuilder users = getGraphClient().users(userFound.id);
			MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
			logger.debug(mailFolders+".. mail-folders..."+userName);	
			
			boolean isNextFolderPageExists = false;
			String deltaLink="";
			MailFolderDeltaCollectionPage deltaPage= null;
			if(isFullBackup) {
				delta="";
			}
			// A Graph failure on the folder delta returns 'ACCESS_DENIED', and the caller stores
			// that value as the device token.
			try {
				deltaPage = mailFolders.delta().buildRequest().get();
			} catch(GraphServiceException e2) {
				logger.error("...error trying to get folders..... "+e2.getResponseCode());
				return "ACCESS_DENIED";
				
			}
			List<MailFolder> mailcurrentPage = null;
			
			List<MailFolder> listFolderItems = new ArrayList<MailFolder>();
			List<Folder> archivelistFolderItems = new ArrayList<Folder>();
			// Reads every page of the mail-folder delta into listFolderItems, stopping at the last
			// page or after an empty page. The token computed here is discarded later, because
			// delta is reset before the per-folder tokens are loaded.
			do {
				 mailcurrentPage = deltaPage.getCurrentPage();		
				 listFolderItems.addAll(mailcurrentPage);
				 deltaLink=deltaPage.deltaLink();
				 if(deltaLink==null) {
					 deltaLink=deltaPage.getNextPage().getRequestUrl().replaceFirst(SERVICE_ROOT, "");
				 }
				delta=getDeltaToken(deltaLink);
				
				
				if (deltaPage.getNextPage() != null) {
					deltaPage = deltaPage.getNextPage().buildRequest().get();
				} else {
					break;
				}
				i++;
				
				if(mailcurrentPage.size()>0) {
					isNextFolderPageExists=true;
				} else {
					break;
				}
				
			}while(isNextFolderPageExists);
			
			logger.debug(delta+"...total folders.. "+listFolderItems.size());
			
			logger.debug(userName + "...userNameval....inplacearchive flag.... "
					+ oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());
			
			
			
			List<MailFolder> sublistItems = new ArrayList<MailFolder>();	

			Map<String, String> folderPathMap = new HashMap<>();
			String rootId = getRootFolderId(userPrincId);
			// Each listed folder's parent is fetched, one request per folder. A folder whose
			// parent is the message-folder root is recorded under its display name, and folders
			// with children are walked by addChildFolders.
			listFolderItems.forEach(fol -> {			
				MailFolder parentFolder = mailFolders.byId(fol.parentFolderId).buildRequest().get();
				if (parentFolder.id.equalsIgnoreCase(rootId)) {
					folderPathMap.put(fol.id, fol.displayName);
				}
				if (fol.childFolderCount > 0) {
					addChildFolders(mailFolders, sublistItems, folderPathMap, fol);
				}	
			});
			
			String userDisp = userFound.displayName;
			
			delta="";

			List<Cloud> cloudList = cloudDao.getAllClouds();
			Cloud cloud = cloudList.get(0);
			// When the cloud enables recoverable items, the deletions and purges folders are added
			// under 'Recoverable Items' and 'Purged Items'. checkForBackupFolders always allows
			// paths containing those names.
			if (cloud.getMailRecoverableItemsEnabled()==1) {
				MailFolder recoverableItemsFolder = users.mailFolders("recoverableitemsdeletions").buildRequest().get();
				folderPathMap.put(recoverableItemsFolder.id, "Recoverable Items");
				recoverableItemsFolder = users.mailFolders("RecoverableItemsPurges").buildRequest().get();
				folderPathMap.put(recoverableItemsFolder.id, "Purged Items");
			}
			
			
			Map<String, String> inplaceFolderPathMap = new HashMap<>();
			// The in-place archive folder map is built here only so that removeDeletedFolderFiles
			// does not treat archive paths as deleted folders.
			if (oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {
				EWSAppSetting appSetting = msUtilDao.getEwsAppSettingDetail(cloudId);
				logger.debug(".....ewsapppp......" + appSetting.getClientId());

				String token = getEWSAccesToken(appSetting.getClientId(), appSetting.getClientSecretKey(),appSetting.getTenantId());
				ExchangeService service = getAuthenticatedService(token, emailId);
				inplaceFolderPathMap = getInPlaceArchiveFolders(service, emailId);
				service.close();

			}			
			
			Map<String,String> deltaMap = new HashMap<>();
			boolean allTokenDeleted=true;
			// Each path's stored delta is loaded unless this is a full backup. If no path has a
			// stored delta, as on a first run or after all tokens were removed, the whole run
			// switches to a full backup.
			for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {

				if(!isFullBackup) {
					delta = msUtilDao.getDeltaLinkForPathAndUser(entry.getValue(), userName);					
				}
				logger.debug("...all paths....."+entry.getValue()+"...."+delta);
				if(!StringUtils.isEmpty(delta)) {
					allTokenDeleted=false;
				}
				deltaMap.put(entry.getValue(), delta);
				
			}
			if(allTokenDeleted) {
				isFullBackup=true;
			}
			removeDeletedFolderFiles(cloudId, userName, deviceUUID, folderPathMap, deviceDestCollection, userPrincId,inplaceFolderPathMap);
			
			int totalCount = 0;
			
			int totalFolderCount=folderPathMap.size();
			int folderProcessed=0;
			boolean diffBlukrypt=false;
			for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {	
				folderProcessed++;
				logger.debug(entry.getValue()+"..allowedpathslatest check.. ");
						String folderId = entry.getKey();
				
						
						MailFolder fol = mailFolders.byId(folderId).buildRequest().get();

						
						
							// Policy checks use two forms of the path. For 'Inbox/Projects/2023',
							// actualPath is the whole string and parentPath is 'Inbox', the first
							// segment.
							String parentPath = entry.getValue();
							String actualPath = parentPath;
							if (entry.getValue().contains("/")) {
								String[] parentPatharr = entry.getValue().split("/");
								parentPath = parentPatharr[0];
							}
						
						
						boolean isFileAllowed = handleMailElement(actualPath, parentPath, oneDriveBackupPolicy,
								deviceUUID, userName, cloudId, false);
						logger.debug(entry.getValue()+"..."+isFileAllowed);
						if (!isFileAllowed) {
							
							logger.debug("...path cannot be allowed... "+fol.displayName);
						} else {
							folderMap.put(fol.displayName, fol.id);
							totalCount=totalCount+fol.totalItemCount.intValue();

							
							
							// The policy owner is re-checked for each folder. A folder reached
							// after ownership moved is skipped, and diffBlukrypt makes the run
							// hand its batch over at the end.
							oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
									oneDriveBackupPolicy.getPolicyType());

								if (!PCHelperConstant.getComponentName()
										.equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {

									logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
											+ oneDriveBackupPolicy.getMsAppBluKrypt());
									diffBlukrypt = true;
									continue;
								}
							
							String messagesDelta="";
							
							MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;
							// Stored per-folder values can be full next-page URLs. getDeltaToken
							// keeps the part after the last '=', which is the form deltaToken()
							// expects.
							if(deltaMap.get(entry.getValue())!=null) {
							messagesDelta = deltaMap.get(entry.getValue());
							messagesDelta=getDeltaToken(messagesDelta);
							}
							
							// Mails
							
							if (isFullBackup) {
								messagesDelta = "";
							} 
								
									int j = 0;
									
									
									requestOptions = new LinkedList<Option>();								
									// The Prefer header limits each message page to 20 entries.
									// The ClientException retries below lower it to 10.
									requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));
									try {
										if (StringUtils.isEmpty(messagesDelta)) {
											
											iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
													.messages().delta().buildRequest(requestOptions)
													.select("id,from,toRecipients,body,subject").get();
											
										} else {
											
											iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
													.messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta)
													.select("id,from,toRecipients,body,subject").get();
											
											logger.debug("... old delta... ..." + messagesDelta);
										}
									}catch (ClientException ee) {
										logger.debug(folderId+"...fol retry..."+fol.displayName+"..."+fol.id);
										// If the server no longer knows the sync state, this
										// folder restarts from an empty token. The loop then waits
										// 60 seconds before each attempt and repeats until a
										// request succeeds, with no limit on attempts.
										if(!StringUtils.isEmpty(ee.getMessage()) && ee.getMessage().contains("SyncStateNotFound") | ee.getMessage().contains("SyncStateInvalid")) {
											messagesDelta="";
										}
										
										boolean crawlCompleted=false;
										do {
											try { 
												logger.error(userPrincId+"...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..."+ee.getMessage());
												logger.error(folderProcessed+"/"+totalFolderCount+"...foldersprocessed ..."+ee.getMessage());
												
												
													
													requestOptions = new LinkedList<Option>();								
													requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=10"));
													
												
												try {
													Thread.sleep(60000);
												} catch (InterruptedException e) {
												}
												
												if (StringUtils.isEmpty(messagesDelta)) {
													iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
															.messages().delta().buildRequest(requestOptions)
															.select("id,from,toRecipients,body,subject").get();
													crawlCompleted=true;
												} else {
													logger.debug("... old delta... ..." + messagesDelta);
													iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
															.messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta)
															.select("id,from,toRecipients,body,subject").get();
													crawlCompleted=true;
												}

												
											} catch (ClientException eee) {
												crawlCompleted=false;
											}
										} while (!crawlCompleted);
										
									}
									
									logger.debug("....deltapage..." + iMessageDeltaCollectionPage);

									// If there is still no page after the retries, the folder is
									// skipped.
									if (iMessageDeltaCollectionPage == null) {
										continue;
									}

									boolean isNextMessagePageExists = false;

									String messDeltaLink = "";

									String nextRequestUrl = "";
									String prevRequestUrl = "";
									
						

									List<Message> currentMessagePage = null;
									do {
										try {
											
											oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
													oneDriveBackupPolicy.getPolicyType());
												if (!PCHelperConstant.getComponentName()
														.equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {

													logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
															+ oneDriveBackupPolicy.getMsAppBluKrypt());
													diffBlukrypt = true;
													break;
												}
										currentMessagePage = iMessageDeltaCollectionPage.getCurrentPage();
										
										if(currentMessagePage!=null) {
										logger.debug("....files for current page lat ..." + currentMessagePage.size());
										} else {
											logger.debug("....files for current page ..nuull...");
										}

										String path = fol.displayName;
										if (!StringUtils.isEmpty(folderPathMap.get(fol.id))) {

											path = folderPathMap.get(fol.id);
										}
										
										Map<String, String> mailFilterMap = oneDriveBackupPolicy.getOutlookFilters();
										
										Set<String> messageSet = new HashSet<>();
										Set<String> deletedMessageSet = new HashSet<>(); 
										
										for (Message message : currentMessagePage) {
											
											boolean isFromAllowed=true;
											boolean isToAllowed=true;
											boolean isSubjectAllowed=true;
											String fromVal="";
											String toVal="";
											String subject="";
											// Filters come from the policy's outlook filter map
											// under the keys from, to and subject. Each check
											// returns false when the message matches a blocked
											// value: a sender or recipient address containing a
											// listed value, or a subject containing a listed word
											// as a whole word.
											if(mailFilterMap!=null && mailFilterMap.size()>0) {
												
												for(Map.Entry<String, String> filterEntry:mailFilterMap.entrySet()) {
													if("from".equalsIgnoreCase(filterEntry.getKey())) {
														fromVal=filterEntry.getValue();
													}
													if("to".equalsIgnoreCase(filterEntry.getKey())) {
														toVal=filterEntry.getValue();
													}
													if("subject".equalsIgnoreCase(filterEntry.getKey())) {
														subject=filterEntry.getValue();
													}
												}
												if(!StringUtils.isEmpty(fromVal)) {
												isFromAllowed=fromFilterCheck(message,fromVal);
												}
												if(!StringUtils.isEmpty(toVal)) {
												isToAllowed=toFilterCheck(message,toVal);
												}
												if(!StringUtils.isEmpty(subject)) {
													String[] subjectArr=subject.split(",");
													List<String> subjList = new ArrayList<>();
													subjList = Arrays.asList(subjectArr); 
													if(!CollectionUtils.isEmpty(subjList)) {
														for(String subj:subjList) {
															logger.debug(message.subject+"....sub..."+subj);
															if(!StringUtils.isEmpty(message.subject) && isContainExactWord(message.subject.toLowerCase(), subj.toLowerCase())) {
																isSubjectAllowed=false;
															}
															
														}
													}
												}
											}
												
												// With one filter set, its check alone decides. With
												// two or three set, the mail is dropped only when
												// every set check failed. Example: with from '@news'
												// and subject 'promo', a mail whose sender contains
												// '@news' but whose subject is 'Meeting' fails the
												// sender check and passes the subject check, so it
												// is kept.
												boolean isMailAllowed=true;
												if(!StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(subject)) {
													if(!isFromAllowed) {
														isMailAllowed=false;
													}													
												}
												if(!StringUtils.isEmpty(toVal)&& StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
													if(!isToAllowed) {
														isMailAllowed=false;
														
													}													
												}
												if(!StringUtils.isEmpty(subject)&& StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
													if(!isSubjectAllowed) {
														isMailAllowed=false;
														
													}													
												}
												if(!StringUtils.isEmpty(subject)&& !StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal)) {
													if(!isSubjectAllowed && !isToAllowed && !isFromAllowed) {
														isMailAllowed=false;
														
													} else {
														isMailAllowed=true;
													}													
												}
												if(!StringUtils.isEmpty(subject)&& !StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
													if(!isSubjectAllowed && !isToAllowed) {
														isMailAllowed=false;
														
													} else {
														isMailAllowed=true;
													}													
												}
												if(!StringUtils.isEmpty(subject)&& !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal)) {
													if(!isSubjectAllowed && !isFromAllowed) {
														isMailAllowed=false;
														
													} else {
														isMailAllowed=true;
													}													
												}
												
												if(!StringUtils.isEmpty(toVal)&& !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
													logger.debug(message.subject+"...fromto condition...."+isToAllowed+".."+isFromAllowed);
													if(!isToAllowed && !isFromAllowed) {
														isMailAllowed=false;
														
													} else {
														isMailAllowed=true;
													}													
												}
												
												logger.debug(".......check for link....."+isFullBackup+"...."+oneDriveBackupPolicy.isCreateMailLinkEnabled());
												if (isMailAllowed) {
												
													boolean mailAllow=true;
												
												
												// On incremental runs a message that already has a
												// backup image is skipped, unless mail-link creation
												// is enabled and no link has been generated for it
												// yet.
												if(!isFullBackup) {
													
													BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId,
															message.id,deviceDestCollection,deviceUUID);

													if (backUpImageold != null) {
														if(oneDriveBackupPolicy.isCreateMailLinkEnabled()) {
															if(!backUpImageold.isMailLinkGenerated()) {
																mailAllow=true;
															} else {
																mailAllow=false;	
															}
														} else {
															mailAllow=false;
														}

													} else {
														mailAllow=true;
													}
												}
												boolean isDeleted=false;	
												
										          // A message carrying the @removed marker goes to the
										          // deleted set even when it would otherwise be
										          // skipped.
										          JsonElement jsonElement = message.additionalDataManager().get("@removed");
										          if (jsonElement != null) {
										        	  isDeleted=true;
										          }
										          
											         
													
												if(mailAllow || isDeleted) {
													if(isDeleted) {
														deletedMessageSet.add(message.id);
									          } else {
														messageSet.add(message.id);
												} 
											}
												}
										}
										
										logger.debug("....after iteraion..."+messageSet.size());
											
										// processMessageList saves this page's queued ids in one
										// bulk write and records deletions. i is passed by value,
										// so the increments made there are not seen here.
										int currentFiles = processMessageList(messageSet,deletedMessageSet,deviceUUID, userName, cloudId,
												oneDriveBackupPolicy, isFullBackup, batchId, folderMap, i, path, userFound.id, deviceDestCollection,eventHubId,isNewDevice);
										noOfFiles=noOfFiles+currentFiles;
											
										// After each page the next-page URL is stored as the
										// folder's delta, so an interrupted run resumes at the
										// following page. On the last page the final delta link
										// replaces it.
										if(iMessageDeltaCollectionPage!=null && iMessageDeltaCollectionPage.getNextPage()!=null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
											msUtilDao.updateDeltaForPathAndUser(entry.getValue(),userName,iMessageDeltaCollectionPage.getNextPage().getRequestUrl());
										}
									
										if (iMessageDeltaCollectionPage.getNextPage() == null) {
											messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
											msUtilDao.updateDeltaForPathAndUser(entry.getValue(),userName,messDeltaLink);
											break;
										}
										{
											
											oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
													oneDriveBackupPolicy.getPolicyType());
												if (!PCHelperConstant.getComponentName()
														.equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {

													logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
															+ oneDriveBackupPolicy.getMsAppBluKrypt());
													diffBlukrypt = true;
													break;
												}
											
											// The next page is requested by extracting the token
											// from the next-page URL and passing it to
											// deltaToken(). If no token can be extracted, the
											// folder ends without storing anything further.
											messDeltaLink = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
											nextRequestUrl=iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
											String deltaTokenval=getDeltaToken(nextRequestUrl);
											logger.debug(folderProcessed+"/"+totalFolderCount+"....before calling next page ..."+noOfFiles+"..noofiles...."+deltaTokenval);
											if (StringUtils.isEmpty(deltaTokenval)) {
												logger.debug(".....NODELTA...." + messDeltaLink);
												logger.debug(fol.displayName + "...................$$CRAWLSTATUS$$............"
														+ userName + "............ " + j+"..."+noOfFiles+"/"+totalCount);
												break;
											}
											
											try {
											
												iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
														.messages().delta().buildRequest(requestOptions).deltaToken(deltaTokenval)
														.select("id,from,toRecipients,body,subject").get();
												
											} catch (ClientException ee) {
												// A ClientException on a follow-up page restarts the
												// folder from messagesDelta, the token the folder
												// started from, in pages of 10. It waits 60 seconds
												// before each attempt and repeats until one
												// succeeds.
												ee.printStackTrace();
												boolean crawlCompleted=false;
												do {
													try { 
														logger.error(userPrincId+"...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..."+ee.getMessage());
														logger.error(folderProcessed+"/"+totalFolderCount+"...foldersprocessed stacktrace ..."+noOfFiles+"......"+ee.getMessage());
														
														requestOptions = new LinkedList<Option>();								
														requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=10"));
											try {
												Thread.sleep(60000);
											} catch (InterruptedException e) {
											}
											
											
											if (StringUtils.isEmpty(messagesDelta)) {
												iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
														.messages().delta().buildRequest(requestOptions)
														.select("id,from,toRecipients,body,subject").get();
												crawlCompleted=true;
											} else {
												logger.debug("... old delta... ..." + messagesDelta);
												iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
														.messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta)
														.select("id,from,toRecipients,body,subject").get();
												crawlCompleted=true;
											}
											
													} catch (GraphServiceException eee) {
														logger.error("...graph exception retry..."+eee.getResponseCode());
														crawlCompleted=false;
													} catch (ClientException eee) {
														logger.error("...Client  exception retry..."+eee.getMessage());
														crawlCompleted=false;
													}
												} while (!crawlCompleted);
												
												
											}

											
											logger.debug("....end of calling next page ...");
											if(iMessageDeltaCollectionPage.getNextPage() != null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
												nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
											}
											if(!StringUtils.isEmpty(nextRequestUrl)) {
											prevRequestUrl=nextRequestUrl;
											}
										} 
										
									
									
										j++;

										// An empty page ends the folder and stores its delta link,
										// falling back to the current page's link if none was
										// captured.
										if (currentMessagePage.size() > 0) {

											isNextMessagePageExists = true;
										} else {
											if(messDeltaLink==null) {
												messDeltaLink=iMessageDeltaCollectionPage.deltaLink();
											}
											msUtilDao.updateDeltaForPathAndUser(entry.getValue(),userName,messDeltaLink);
											break;
										} 

										
										logger.debug(fol.displayName + "...................$$CRAWLSTATUS$$............"
												+ userName + "............ " + j+"..."+noOfFiles+"/"+totalCount);
									
									} catch (GraphServiceException e) {
										
										// A 401 waits two minutes. The request is then repeated
										// from the latest next-page URL, or from the start of the
										// folder when no URL was captured.
										if(e.getResponseCode()==401) {
											try {
												Thread.sleep(120000);
											} catch (InterruptedException e1) {
											}
											
										}
																				
										logger.debug(e.getResponseCode()+"...token waited ..." + nextRequestUrl);
										if(StringUtils.isEmpty(nextRequestUrl)) {
											nextRequestUrl=prevRequestUrl;
										}
										
										logger.debug("....trying after 401...."+emailId+"..."+userName+"...."+folderId);
										if (StringUtils.isEmpty(nextRequestUrl)) {
											iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
													.messages().delta().buildRequest(requestOptions)
													.select("id,from,toRecipients,body,subject").get();
										} else {
											logger.debug("... old delta1... ..." + nextRequestUrl);
											String deltaTokenval=getDeltaToken(nextRequestUrl);
											iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
													.messages().delta().buildRequest(requestOptions).deltaToken(deltaTokenval)
													.select("id,from,toRecipients,body,subject").get();
										}
										logger.debug("...token waited11 ..." + nextRequestUrl);
										
									} catch (ClientException ee) {
										ee.printStackTrace();
										// A ClientException at this level retries every five
										// seconds until a request succeeds, using the last
										// captured next-page URL or the start of the folder.
										boolean isDeltaquerySucess=false;
										do {
											logger.debug(folderId+"....client exception eeeee wait for 5 sec... "+ee.getMessage());
											logger.debug(nextRequestUrl+"....nextRequestUrl eeeee prevRequestUrl... "+prevRequestUrl);
											logger.debug("....messDeltaLink... "+messDeltaLink);
											
											try {
												Thread.sleep(5000);
												if(StringUtils.isEmpty(nextRequestUrl)) {
													nextRequestUrl=prevRequestUrl;
												}
												
												if (StringUtils.isEmpty(nextRequestUrl)) {
													logger.debug("...no nextRequestUrl....");
													iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
															.messages().delta().buildRequest(requestOptions)
															.select("id,from,toRecipients,body,subject").get();
												} else {
													
													logger.debug("... old delta1..new. ..." );
													String deltaTokenval=getDeltaToken(nextRequestUrl);
													iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
															.messages().delta().buildRequest(requestOptions).deltaToken(deltaTokenval)
															.select("id,from,toRecipients,body,subject").get();
												}
												isDeltaquerySucess=true;
											} catch (Exception e) {
												isDeltaquerySucess=false;
											}
											
										} while (!isDeltaquerySucess);
										
										logger.debug("...token waited11 ..." + nextRequestUrl);

									}  catch (Exception eee) {
										// Any other exception ends this folder's page loop, and
										// processing continues with the next folder.
										eee.printStackTrace();

										logger.error("..broken.... " + eee.getMessage());
										isNextMessagePageExists = false;
									}
								} while (isNextMessagePageExists);
						}
				}

			

			// Allowed folders are saved as FolderFileInfo rows, keyed by display name.
			folderMap.forEach((path, itemId) -> {
				logger.debug("path  : " + path + " itemId : " + itemId);
				FolderFileInfo folderFileInfo = new FolderFileInfo();
				folderFileInfo.setItemId(itemId);
				folderFileInfo.setItemPath(path);
				folderFileInfo.setDeviceUUID(backupBatch.getDeviceUUID());
				msUtilDao.saveFolderItem(folderFileInfo);

			});
			try {
				logger.debug(".....is contacts enabled in office policy .... "+ oneDriveBackupPolicy.isContactsEnabled());
				// Contacts, tasks, the in-place archive and the calendar each add to noOfFiles,
				// and each is skipped once ownership has moved. They share one try block, so an
				// exception in one stops those after it.
				if (!diffBlukrypt && oneDriveBackupPolicy.isContactsEnabled()) {
					
					noOfFiles=findContacts(deviceUUID, userName, cloudId, isFullBackup, noOfFiles,  batchId, userFound,deviceDestCollection,eventHubId);
				} 

				logger.debug(".....is tasks enabled in office policy .... "+ oneDriveBackupPolicy.isTasksEnabled());
				if (!diffBlukrypt && oneDriveBackupPolicy.isTasksEnabled()) {
					noOfFiles=findTasks(deviceUUID, userName, cloudId, isFullBackup, noOfFiles,  batchId, userFound,deviceDestCollection,eventHubId);
								} 
				
								logger.debug(userName + "...userNameval....inplacearchive flag.... "
										+ oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());
								if (!diffBlukrypt && oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {
									noOfFiles = handleEWSInPlaceMailArchive(userName,emailId, cloudId,users, archivelistFolderItems, noOfFiles, deviceUUID, batchId, userFound.id, eventHubId,deviceDestCollection,oneDriveBackupPolicy,isFullBackup);
								}				
					
								if (!diffBlukrypt && oneDriveBackupPolicy.isCalendarEnabled()) {
									
									logger.debug("...start of calendars....");
									noOfFiles=findEWSCalendar(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound,deviceDestCollection,eventHubId);
									logger.debug("...end of calendars....");
								}
								
							
				
			} catch (Exception e) {
				logger.error("... error trying to crawl contacts and tasks ...."+e.getMessage());
				
			}

			// After an ownership change, saveBatch receives the batch id, the original and current
			// policy names, the event hub id and the new owner. Otherwise the batch is completed
			// with the counted items.
			if(diffBlukrypt) {
				logger.debug("....diff blukrypt....");
				oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
						oneDriveBackupPolicy.getPolicyType());
				msUtilDao.saveBatch(cloudId,batchId,orgPolicyName,oneDriveBackupPolicy.getPolicyName(),eventHubId,oneDriveBackupPolicy.getMsAppBluKrypt());
			} else {
			
			backupBatch.setId(new ObjectId(batchId));
			backupBatch.setStatus("COMPLETED");
			backupBatch.setNoOfFiles(noOfFiles);
			backupBatch.setTotalNoOfFiles(noOfFiles + "");
			logger.debug(oneDriveBackupPolicy.getPolicyName()+"...update batch for completion..."+backupBatch.getId().toString());
			msUtilDao.updateBatchDetails(cloudId, backupBatch,oneDriveBackupPolicy.getPolicyName(),batchStartTime);

			logger.debug(folder + ".....folder + file......." + noOfFiles);
			logger.debug(".....nooffiles....." + noOfFiles);
			}
			
			return delta;
		
	}
	
	
	
	
	
	/**
	 * Collects event ids from the Graph calendar-view delta for a fixed time window, following the
	 * delta token page by page. A Graph or client error on the next request is only logged.
	 */
	private List<String> crawlCalendar(int cloudId, String userId, String userName, boolean isFullBackup) {
		List<String> list = new ArrayList<String>();
		boolean isNextPageExists = false;
		EventDeltaCollectionPage eventResponse = null;
		String deltaLink = null;
		List<Event> currentPageVal = null;
		String deltaToken = "";
		List<Event> currentList = new ArrayList<Event>();
		List<Option> requestOptions = new ArrayList<Option>();
		requestOptions = new LinkedList<Option>();
		requestOptions.add(new QueryOption("startDateTime", "2024-01-20T01:00:00-08:00"));
		requestOptions.add(new QueryOption("endDateTime", "2024-01-20T22:00:00-08:00"));
		eventResponse = getGraphClient().users(userId).calendarView().delta().buildRequest(requestOptions).get();
		EventDeltaCollectionRequestBuilder nextPage = null;
		int i = 0;
		do {
			currentPageVal = eventResponse.getCurrentPage();
			for(Event event : currentPageVal) {
				list.add(event.id);
			}
			currentList.addAll(currentPageVal);
			i++;
			logger.debug("..."+i);
			deltaLink = eventResponse.deltaLink();
			nextPage = eventResponse.getNextPage();
			if(deltaLink == null) {
				String serviceRoot =
						" https://graph.microsoft.com";
						deltaLink = eventResponse.getNextPage().getRequestUrl().replaceFirst(serviceRoot, "");
			}				
				logger.debug("...delta link...."+deltaLink);			
				deltaToken = getDeltaToken(deltaLink);
				logger.debug("...token...val..."+deltaToken);
				requestOptions = new LinkedList<Option>();
				requestOptions.add(new QueryOption("token", deltaToken));
			try {				
				eventResponse = getGraphClient().users(userId).calendarView().delta().buildRequest(requestOptions).get();				
			} catch (GraphServiceException e) {
				logger.debug("...graph response code...."+e.getResponseCode()); 
			}catch(ClientException e) {}
			if (currentPageVal.size() > 0 && nextPage != null) {
				isNextPageExists = true;
			} else {
				isNextPageExists = false;
			}
			
		} while (isNextPageExists);

		logger.debug("...total calendars ... "+list.size());
		
		return list;
	}	

	/**
	 * Returns false if any recipient address contains one of the comma-separated filter values.
	 * @param message the message to check
	 * @param toVal comma-separated filter values, '*' is ignored
	 * @return whether the message passes the recipient filter
	 */
	private boolean toFilterCheck(Message message, String toVal) {
		// The comparison is case-sensitive and uses contains, so a filter '*@news' blocks any
		// recipient address containing '@news'. An empty piece, such as the middle of 'a,,b', or a
		// filter of just '*', becomes an empty string, which every address contains. A recipient
		// without an email address throws inside the try and counts as no match. A message with no
		// recipients is allowed.
		boolean isToAllowed = true;
		List<String> toList = new ArrayList<String>();
		List<Recipient> toRecipients = message.toRecipients;
		if (!CollectionUtils.isEmpty(toRecipients)) {
			String torecArr[] = toVal.split(",");
			if (torecArr != null) {
				toList = Arrays.asList(torecArr);
			}
			for (Recipient torec : toRecipients) {
				if (!CollectionUtils.isEmpty(toList)) {
					for (String to : toList) {
						to = to.replace("*", "");

						try {
							if (torec.emailAddress.address.contains(to)) {
								isToAllowed = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return isToAllowed;
	}

	/**
	 * Returns false if the sender address contains one of the comma-separated filter values.
	 * @param message the message to check
	 * @param fromVal comma-separated filter values, '*' is ignored
	 * @return whether the message passes the sender filter
	 */
	private boolean fromFilterCheck(Message message, String fromVal) {
		// Applies the matching of toFilterCheck to the sender: any listed value found in the
		// sender address blocks the message. A message without a sender throws inside the try for
		// each value, which leaves it allowed.
		boolean isFromAllowed = true;
		String fromValArr[] = fromVal.split(",");
		List<String> fromList = new ArrayList<String>();
		if (fromValArr != null) {
			fromList = Arrays.asList(fromValArr);
			if (!CollectionUtils.isEmpty(fromList)) {
				for (String from : fromList) {
					from = from.replace("*", "");
					try {
						if (message.from.emailAddress.address.contains(from)) {
							isFromAllowed = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return isFromAllowed;
	}
	
	/**
	 * Queues the calendar items found by crawlEWSCalendar. Ids already present in the stored
	 * calendar crawl entries are not queued again; the rest are saved under 'Calendar' with the
	 * calendar flag. After a full sync, any stored entry whose id did not come back, and which has
	 * a backup image, gets a deleted-state copy and has its crawl entry removed. Returns noOfFiles
	 * plus the newly queued items.
	 */
	private  int findEWSCalendar(String deviceUUID, String userName, int cloudId, boolean isFullBackup, int noOfFiles,
			String batchId, com.microsoft.graph.models.User userFound, String deviceDestinationCollection,String eventHubId) {
		String graphUserId = userFound.id;
		List<String> calendarsList = crawlEWSCalendar(cloudId,graphUserId, userName, isFullBackup);
		List<DriveFileInfo> driveList = new ArrayList<DriveFileInfo>();
		List<CrawlDeltaFileInfo> crawldriveList = new ArrayList<CrawlDeltaFileInfo>();
		
		List<CrawlDeltaFileInfo> oldList = msUtilDao.getExistingCalendarList(cloudId, userName);
		logger.debug("....existingids list ...");
		if(!CollectionUtils.isEmpty(oldList))
			logger.debug("....existingids list size..."+oldList.size());
		boolean alreadyExists = false;
		List<String> existingIds = new ArrayList<String>();
		for (String calendar : calendarsList) {
			// Each id is checked against the whole stored list, so the work grows with the product
			// of both sizes. A null stored list means no id counts as already present.
			alreadyExists = oldList != null && oldList.stream().anyMatch(item -> calendar.equals(item.getItemId()));
			if(alreadyExists) {
				existingIds.add(calendar);
				continue;

			}			
			logger.debug(alreadyExists+"... Calendar details1 ... "+calendar);
			DriveFileInfo driveFileInfo = new DriveFileInfo();
			driveFileInfo.setDeviceUUID(deviceUUID);
			driveFileInfo.setBackupBatchId(batchId);
			driveFileInfo.setItemPath("Calendar");
			driveFileInfo.setItemId(calendar);
			driveFileInfo.setUserName(userName);
			driveFileInfo.setCalendar(true);
			driveFileInfo.setOperation("FILE");
			driveFileInfo.setGraphUserId(graphUserId);
			CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();
			BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);
			driveList.add(driveFileInfo);
			crawldriveList.add(crawlDeltaFileInfo);
			noOfFiles++;
		}
		// only a full sync lists every calendar item; an incremental one lists the changes alone
		if(isFullBackup && !CollectionUtils.isEmpty(oldList)) {
			for (CrawlDeltaFileInfo crawlDeltaFileInfo : oldList) {
				try {
					 alreadyExists = existingIds.stream().anyMatch(item -> crawlDeltaFileInfo.getItemId().equals(item));
					 if(alreadyExists) {
						 continue;
					 }
					// mark as deleted task 
					BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId,crawlDeltaFileInfo.getItemId(), deviceDestinationCollection,deviceUUID);
					if(backUpImageold != null) {
						BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID,backUpImageold);
						msUtilDao.saveDeletedBackupImage(cloudId,deletedBkpImage, deviceDestinationCollection);
						msUtilDao.deleteCrawlInfo(cloudId,crawlDeltaFileInfo.getId());
					}
				}catch(Exception e) {
					logger.error("... unable to delete tasks ..."+e.getMessage());	
				}
			}
		}
		
		msUtilDao.saveBulkDriveItem(cloudId,driveList, crawldriveList);
		msUtilDao.updateEventHubTime(cloudId,eventHubId);
		return noOfFiles;
	}
	
	/**
	 * EWS sync of the Calendar folder with the same batching and retries as crawlEWSContacts,
	 * keeping the 'calendar' sync state. Items of any class are collected; changes without an item
	 * object are skipped.
	 */
	private List<String> crawlEWSCalendar(int cloudId,String userId, String userName, boolean isFullBackup) {
		List<String> list = new ArrayList<String>();
		String syncState ="";
		
		
		if (!isFullBackup) {
			 syncState = msUtilDao.getDeltaLinkForPathAndUser("calendar", userName);			
		}
		if(StringUtils.isEmpty(syncState)) {
			syncState = "";
		}
		logger.debug(syncState+"......ews calendar...."+userName);
		int itemsProcessed = 0;
		EWSAppSetting appSetting = msUtilDao.getEwsAppSettingDetail(cloudId);
		String token = getEWSAccesToken(appSetting);
		ExchangeService service = getAuthenticatedService(token,userName);
		FolderId folderId = new FolderId(WellKnownFolderName.Calendar);		
		try {
			String emailId = userName;		
			boolean hasMoreItems = false;
			List<ItemChange> itemsList = new ArrayList<ItemChange>();
			Iterator<ItemChange> iterator = null;
			do {
				token = getEWSAccesToken(appSetting);
				service = getAuthenticatedService(token,userName);
				ChangeCollection<ItemChange> syncFolderItems = null;
				logger.debug("...ewstoken obtained....");
				try {
					syncFolderItems = service.syncFolderItems(folderId,
								PropertySet.FirstClassProperties, null, 400, SyncFolderItemsScope.NormalItems, syncState);	
					
				}catch(Exception e) {	
					e.printStackTrace();
					logger.debug("...error parsing token for folder retry after 15 sec  ");
					try {
						Thread.sleep(45000);
					
						syncFolderItems = service.syncFolderItems(folderId,
							PropertySet.FirstClassProperties, null, 510, SyncFolderItemsScope.NormalItems, syncState);
					}catch(Exception e1) {
						e1.printStackTrace();
					}
				}
				// A result that is still null gets up to five more attempts, 20 seconds apart,
				// each with a fresh token and service.
				if(syncFolderItems == null) {
					int k=0;
					do {
						try {
							logger.debug("...wait for 20 sec...."+emailId);
							Thread.sleep(20000);
							token = getEWSAccesToken(appSetting);
							service = getAuthenticatedService(token,userName);
							syncFolderItems = service.syncFolderItems(folderId,
									PropertySet.FirstClassProperties, null, 510, SyncFolderItemsScope.NormalItems, syncState);
						}catch(Exception e1) {
							e1.printStackTrace();
						}
						k++;
					}while(syncFolderItems == null && k < 5);
				}
				if(syncFolderItems != null) {
					syncState = syncFolderItems.getSyncState();
					iterator = syncFolderItems.iterator();
					hasMoreItems = iterator.hasNext();			
					while (iterator.hasNext()) {
						ItemChange next = iterator.next();
						Item item = next.getItem();
						// A change without an item object, as happens for deletions, adds no id.
						if (item == null) {
							continue;
						}
						list.add(item.getId().getUniqueId());
						logger.debug(item.getSubject()+"....item state....");
						itemsProcessed++;
					}
					logger.debug("....files processed...."+itemsProcessed);
					if(service != null) {
						service.close();
					}
				}
			}while(hasMoreItems);
			logger.debug("........folderfilesews...."+itemsProcessed);
			// The sync state is stored only after the loop finishes; an exception before that
			// leaves the old state for the next run.
			msUtilDao.updateDeltaForPathAndUser("calendar", userName, syncState);
		}catch(Exception e) {
			e.printStackTrace();
			logger.error("...error processing ....."+e.getMessage());
		}

		logger.debug("...total calendars ... "+list.size());
		
		return list;
	}	
	
	
	


	
	
	/**
	 * Backs up a user's mail: walks the mail folders, applies the backup
	 * policy's filters, processes modified and deleted messages, and then
	 * handles contacts, tasks, in-place archives and calendars.
	 */
	@SuppressWarnings("unchecked")
	private String handleModifiedMailItems(String deviceUUID, String userName, String emailId,
			int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullSyncReq,
			String deviceDestCollection, String deltaToken, String eventHubId,long batchStartTime) {
		// Mail backup after a policy change, shaped like handleMailItems with these differences:
		// the user id comes from getAzureUserId; the in-place archive is crawled before the mail
		// folders; the EWS token comes from msUtilDao; message pages hold up to 40 entries; the
		// policy owner is checked for every message; and, with recoverable items enabled,
		// handleDeletedMails processes the deletions folder after the folder loop.
		int folder=0;
		int noOfFiles = 0;
		ODBBackupBatch backupBatch = new ODBBackupBatch();
		backupBatch.setDeviceUUID(deviceUUID);
		backupBatch.setUserName(userName);
		backupBatch.setNoOfFiles(noOfFiles);
		backupBatch.setBatchStartTimestamp(batchStartTime);
		backupBatch.setStatus("STARTED");
		String orgPolicyName = oneDriveBackupPolicy.getPolicyName();
		String batchId = msUtilDao.saveBatchDetails(cloudId, backupBatch,
				oneDriveBackupPolicy.getPolicyName(),batchStartTime);
		List<Message> folders = new ArrayList<>();
		Map<String,String> folderMap = new HashMap<>();
		DeviceBackupOverView deviceBackupOverView = getDeviceBackupOverViewForDevice(cloudId, deviceUUID);
		boolean isNewDevice = false;
		
		if(deviceBackupOverView != null && StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())){
			isNewDevice = true;
		}	
		
		int i=0;
		
		logger.debug(userName+ "......folders.... " + folders.size());
		
			i=0;
			
			// When no user id can be resolved, an empty token is returned.
			String userPrincId =  getAzureUserId(emailId);
			
			if(StringUtils.isEmpty(userPrincId)){
				logger.error(".... user not found ..."+userName);
				return "";
			}
			
			MailFolderCollectionRequestBuilder mailFolders = getGraphClient().users(userPrincId).mailFolders();
			logger.debug(".. mail folders..."+userName);
			
			
			
			
			String deltaLink="";
			
			MailFolderDeltaCollectionPage deltaPage = null;
			
			if(isFullSyncReq){
				deltaToken = "";
			}
			
			// This folder delta has no try block of its own, so a Graph failure propagates to
			// processDeltaChangesForUserMail, whose catch removes the run's batch by device and
			// start time.
			deltaPage = mailFolders.delta().buildRequest().get();
			
				boolean isNextPageExists = false;
				List<MailFolder> mailcurrentPage = null;
			    List<MailFolder> listFolderItems = new ArrayList<>();
			    List<Folder> archivelistFolderItems = new ArrayList<>();	
			    
				do{
					
					mailcurrentPage = deltaPage.getCurrentPage();
					listFolderItems.addAll(mailcurrentPage);
									
					deltaLink = deltaPage.deltaLink();
					
					if(deltaLink == null){
						deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(SERVICE_ROOT,"");
					}
					
					deltaToken = getDeltaToken(deltaLink);
					 
					if(deltaPage.getNextPage() == null) {
						break;
					}
					deltaPage = deltaPage.getNextPage().buildRequest().get();
											
					i = i+1;
					if(mailcurrentPage.size()<=0){
						break;
					}	
				
				   isNextPageExists = true;
				}while(isNextPageExists);
			
			logger.debug(deltaToken+"...total folders.. "+listFolderItems.size());	
			
		
			logger.debug(userName+"...userNameval....inplacearchive flag.... "+oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());
			
			// When the policy includes the in-place archive, its folders are crawled first, using
			// the user id found above.
			if(oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()){
				
				noOfFiles = handleEWSInPlaceMailArchive(userName, emailId,
						 cloudId, getGraphClient().users(userPrincId), archivelistFolderItems,
						noOfFiles, deviceUUID,  batchId,  userPrincId,
					 eventHubId,  deviceDestCollection, oneDriveBackupPolicy, isFullSyncReq);
			}
			
			List<MailFolder> sublistItems = new ArrayList<>();
			Map<String,String> folderPathMap = new HashMap<>();
			
			// top-level folders are mapped by name; child folders are added with their paths
			
			String rootId = getRootFolderId(userPrincId);
			 
			// One extra request per folder fetches its parent, so only folders directly under the
			// message-folder root are recorded under their bare display names.
			listFolderItems.forEach((fol)->{
				
				MailFolder parentFolder = getGraphClient().users(userPrincId).mailFolders().byId(fol.parentFolderId).buildRequest().get();
				if(parentFolder.id.equalsIgnoreCase(rootId)){
					folderPathMap.put(fol.id, fol.displayName);
				}
				if(fol.childFolderCount>0) {
					addChildFolders(userPrincId,sublistItems,folderPathMap,fol);
				}
			});
			
			List<Cloud> cloudList = cloudDao.getAllClouds();
			Cloud cloud =cloudList.get(0);
					
			// The recoverable-items folders are mapped under fixed display paths that
			// checkForBackupFolders always allows.
			if(cloud.getMailRecoverableItemsEnabled() == 1 ) {
				// include the recoverable items folders
				MailFolder mailFolder = getGraphClient().users(userPrincId).mailFolders("recoverableitemsdeletions")
					.buildRequest().get();
				folderPathMap.put(mailFolder.id, "Recoverable Items");
				mailFolder = getGraphClient().users(userPrincId).mailFolders("RecoverableItemsPurges")
						.buildRequest().get();
				folderPathMap.put(mailFolder.id, "Purged Items");
			}
			
			// deltaToken is cleared so that, on a full sync, every folder's entry in the delta map
			// is empty.
			deltaToken = "";
			
			Map<String,String> inplaceFolderPathMap = new HashMap<>();
			
			if(oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()){
				// Here the EWS token is read from msUtilDao, whereas handleMailItems requests one
				// through ADAL.
				String token = getEWSToken(cloudId);
				ExchangeService service = getAuthenticatedService(token, emailId);
				inplaceFolderPathMap = getInPlaceArchiveFolders(service, emailId);
				service.close();
			}
			
			removeDeletedFolderFiles(cloudId, userName, deviceUUID, folderPathMap, deviceDestCollection,userPrincId,
					inplaceFolderPathMap);
			 
			Map<String,String> deltaMap = new HashMap<>();
			
			boolean allTokenDeleted = true;
			
			for(Map.Entry<String, String> entry : folderPathMap.entrySet()){
				logger.debug(isFullSyncReq+"..."+entry.getValue()+"...all delta paths....."+entry.getValue());
				
				if(!isFullSyncReq)
					deltaToken = msUtilDao.getDeltaLinkForPathAndUser(entry.getValue(), userName);
				
				logger.debug("...all paths....."+entry.getValue()+"...."+deltaToken);
				
				deltaMap.put(entry.getValue(), deltaToken);
				
				if(!StringUtils.isEmpty(deltaToken)){
					allTokenDeleted = false;
				}
			}
			
			// If no folder has a stored delta, the whole run becomes a full sync, so existing
			// images are not checked for any message.
			if(allTokenDeleted){
				isFullSyncReq = true;
			}
			int totalCount = 0;
			boolean diffBlukrypt = false;
		    for(Map.Entry<String, String> entry : folderPathMap.entrySet()){
		    	
		    	// The owner check runs per folder; after a change every remaining folder is
		    	// skipped and the batch is handed over at the end.
		    	oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, oneDriveBackupPolicy.getPolicyType());
		    	 
		    	if(!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
		    		logger.error(PCHelperConstant.getComponentName()+".....wrong agent for backup..."+oneDriveBackupPolicy.getMsAppBluKrypt());
					 diffBlukrypt = true;	
					 continue;
		    	}
		    	  
		    	logger.debug(entry.getValue()+"..allowedpaths check.. ");
		    	
		    	// One request per folder fetches its display name and item count; the count only
		    	// feeds the progress log.
		    	MailFolder fol = mailFolders.byId(entry.getKey()).buildRequest().get();
		    	
		    	String parentPath = entry.getValue();
		    	String actualPath = parentPath;
		    	
		    	if(entry.getValue().contains("/")) {
		    		String[] parentPatharr = entry.getValue().split("/");
		    		parentPath = parentPatharr[0];
		    	}
		    	
			    	boolean isFileAllowed = handleMailElement(actualPath, parentPath,
							oneDriveBackupPolicy, deviceUUID,
							userName,
							cloudId, false);
			    	
			    	logger.debug(entry.getValue()+"..."+isFileAllowed);
			    
			    if(!isFileAllowed) {
			    	logger.debug("...path cannot be allowed... "+fol.displayName);
			    	continue;
			    }
		    	
		    	// Folders that pass the filter are recorded by display name and saved as
		    	// FolderFileInfo rows at the end.
		    	folderMap.put(fol.displayName, fol.id);
		    	
		    	logger.debug(fol.displayName+"..allowedpaths.. "+fol.totalItemCount	);		    	
		    	
		    	totalCount  = totalCount + fol.totalItemCount;
		    	
		    	logger.debug(".. fol id .. "+entry.getKey());
		    	
		    	MailFolderRequestBuilder byId = null;
		    	String messagesDelta = "";
		    	MessageDeltaCollectionPage iMessageDeltaCollectionPage=null;
		    	
		    	if(deltaMap.get(entry.getValue())!=null){
		    		
		    		messagesDelta = deltaMap.get(entry.getValue());
		    		
		    		// A stored value that is a full URL is reduced to the token after its last '='
		    		// before it is used.
		    		if(!StringUtils.isEmpty(messagesDelta) && (messagesDelta.startsWith(SERVICE_ROOT))){
		    			String serviceRoot = " https://graph.microsoft.com";
		    			messagesDelta = messagesDelta.replaceFirst(serviceRoot, "");
		    		}
			    	
			    	messagesDelta = getDeltaToken(messagesDelta);
		    	}
		    	
		    	LinkedList<Option> requestOptions = new LinkedList<Option>();
		    	// Pages of up to 40 messages; the same options are reused for every following
		    	// page.
		    	requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=40"));
			    
			    try {
			    	
			    	byId = mailFolders.byId(entry.getKey());
					if(StringUtils.isEmpty(messagesDelta)) {
						iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).
								mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get(); 
							}else {
								byId = null;
								logger.debug(fol.displayName+"... old delta... ..."+messagesDelta);
								iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).
										mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get(); 
							 }

				} catch (GraphServiceException ee) {
					// A 401 waits two minutes and retries once. Other status codes are only logged
					// and leave the page unset.
					if(ee.getResponseCode() == 401){
						try {
							Thread.sleep(120000);
						} catch (InterruptedException e) {
						}
						if(StringUtils.isEmpty(messagesDelta)) {
							iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).
									mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get(); 
								}else {
									logger.debug("... old delta... ..."+messagesDelta);
									iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).
											mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get(); 
								 }
					}
					logger.error("...response code ..."+ee.getResponseCode());
				} catch (ClientException ee) {
					// A ClientException waits 20 seconds and retries once; a failure on that retry
					// propagates.
					logger.error(byId+"...com.microsoft.graph.core.ClientException wait for 20 sec and retry byid ..."+ee.getMessage());
					try {
						Thread.sleep(20000);
					} catch (InterruptedException e) {
					}
					if(StringUtils.isEmpty(messagesDelta)) {
						iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).
								mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get(); 
							}else {
								logger.debug("... old delta... ..."+messagesDelta);
								iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).
										mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get(); 
							 }
				}
			    
			    // The filter map is read once per folder from the policy loaded at that point.
			    Map<String,String> mailFilterMap =  oneDriveBackupPolicy.getOutlookFilters();
			    
				boolean isNextMessagePageExists = false;
				int j = 0;
				String messDeltaLink = "";
				List<Message> currentMessagePage = null;
				
				String nextRequestUrl = ""; 
				do{
					
					try {
						
						oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, oneDriveBackupPolicy.getPolicyType());
				    	 
				    	if(!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
				    		logger.error(PCHelperConstant.getComponentName()+".....wrong agent for backup..."+oneDriveBackupPolicy.getMsAppBluKrypt());
							 diffBlukrypt = true;
							 isNextMessagePageExists = false;
							 break;
				    	}
					currentMessagePage = iMessageDeltaCollectionPage.getCurrentPage();
					
					if(currentMessagePage!=null)
					logger.debug("....files for current page ..."+currentMessagePage.size());
					else 
						logger.debug("....files for current page ..nuull...");
									
					String path = fol.displayName;
				    
				    if(!StringUtils.isEmpty(folderPathMap.get(fol.id))){
				    	path = folderPathMap.get(fol.id);
				    }
				    
				    Set<String> messageSet = new HashSet<>();
					Set<String> deletedMessageSet = new HashSet<>();
				    for(Message message : currentMessagePage) {
				    	
				    	boolean isFromAllowed = true;
				    	boolean isToAllowed = true;
				    	boolean isSubjectAllowed = true;
				    	logger.debug(message.subject+"......message from.21.....");
				    	
				    	// The policy owner is re-checked for every message. Once it changes, the
				    	// remaining messages of the page are skipped and diffBlukrypt is set.
				    	oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, oneDriveBackupPolicy.getPolicyType());
				    	 
				    	if(!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
				    		logger.error(PCHelperConstant.getComponentName()+".....wrong agent for backup..."+oneDriveBackupPolicy.getMsAppBluKrypt());
							 diffBlukrypt = true;
							 continue;
				    	}
				    	
				    	 String fromVal = "";
				    	 String toVal = "";
				    	 String subject = "";
				    	
				    	
				    	if(mailFilterMap!=null && mailFilterMap.size()>0) {
				    	for(Map.Entry<String, String> filterEntry : mailFilterMap.entrySet()){
				    		if("from".equalsIgnoreCase(filterEntry.getKey())) {
				    			fromVal = filterEntry.getValue();
				    		}
				    		if("to".equalsIgnoreCase(filterEntry.getKey())) {
				    			toVal = filterEntry.getValue();
				    		}
				    		if("subject".equalsIgnoreCase(filterEntry.getKey())) {
				    			subject = filterEntry.getValue();
				    		}
				    	}
				    	
				    	 logger.debug(fromVal+"......mailfilter..latest........."+toVal+"...."+subject);
				    	
				    	 if(!StringUtils.isEmpty(fromVal)) {
				    		 isFromAllowed = fromFilterCheck(message, fromVal);
				    	 }
				    	 if(!StringUtils.isEmpty(toVal)) {
				    		 
				    		 isToAllowed = toFilterCheck(message, toVal);
				    	 }
				    	 if(!StringUtils.isEmpty(subject)) {
				    		 
				    		 String[] subjectArr = subject.split(",");
				    		 List<String> subjList = new ArrayList<>();
				    		 subjList = Arrays.asList(subjectArr);
				    		 
				    		 if(!CollectionUtils.isEmpty(subjList)) {
				    			 for(String subj : subjList) {
				    				 logger.debug(message.subject+"....sub..."+subj);
				    				 if(!StringUtils.isEmpty(message.subject) && isContainExactWord(message.subject.toLowerCase(), subj.toLowerCase())) {
				    					 isSubjectAllowed = false;
				    				 }
				    			 }
				    		 }
				    	 }
				    	}
				    	 
				    	 boolean isMailAllowed = true;
				    	  
				    	 if(!StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(subject)) {
				    		 if(!isFromAllowed)
					    		 isMailAllowed = false;
				    	 }
				    	 
				    	 if(!StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
				    		 if(!isToAllowed)
					    		 isMailAllowed = false;
				    	 }
				    	 
				    	 if(!StringUtils.isEmpty(subject) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
				    		 if(!isSubjectAllowed)
					    		 isMailAllowed = false;
				    	 }
				    	 
				    	 if(!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal)) {
				    		 if(!isSubjectAllowed && !isToAllowed && !isFromAllowed) {
					    		 isMailAllowed = false;
					    	 }else{
					    		 isMailAllowed = true;
					    	 }
				    	 }
				    	 
				    	 if(!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
				    		 if(!isSubjectAllowed && !isToAllowed) {
					    		 isMailAllowed = false;
					    	 }else {
					    		 isMailAllowed = true; 
					    	 }
				    	 }
				    	 
				    	 if(!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal)) {
				    		 if(!isSubjectAllowed && !isFromAllowed) {
					    		 isMailAllowed = false;
					    	 }else {
					    		 isMailAllowed = true; 
					    	 }
				    	 }
						 
				    	 if(!StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
				    		 logger.debug(message.subject+"...fromto condition...."+isToAllowed+".."+isFromAllowed);
				    		 if(!isToAllowed && !isFromAllowed) {
					    		 isMailAllowed = false;
					    	 }else {
					    		 isMailAllowed = true; 
					    	 }
				    	 }
				    	 
				    	 if(!isMailAllowed) {
				    		 
				    		 logger.debug(isFromAllowed+".."+isToAllowed+".."+isSubjectAllowed+"...subject.."+message.subject);
				    		 continue;
				    	 }
				    
				    
				 	boolean mailAllow = true;
					// On a full sync every allowed message is queued again. Otherwise an existing
					// image blocks it, unless a mail link is still due.
					if (!isFullSyncReq) {
						BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, message.id, deviceDestCollection, deviceUUID);
						if (backUpImageold != null) {
							if ((oneDriveBackupPolicy.isCreateMailLinkEnabled() && !backUpImageold.isMailLinkGenerated())) {
								mailAllow = true;
							} else {mailAllow = false;}
						} else {mailAllow = true;}
					}
				    
				    boolean isDeleted = false;
				    
				    // A delta entry for a removed message carries @removed in its additional data;
				    // such ids go to the deleted set even when an image already exists.
				    JsonElement jsonElement = message.additionalDataManager().get("@removed");
					    if(jsonElement != null){
							isDeleted = true;
						}
				    	if(!mailAllow && !isDeleted) {
				    	continue;
				    	}
				    	
				    	if(isDeleted){		    		
							deletedMessageSet.add(message.id);
						}else{
							messageSet.add(message.id);
						}
				    }//for
				    
				    // Each page goes to processMessageList, which bulk-saves the queued ids and
				    // records deletions.
				    int currentFiles = processMessageList(messageSet, deletedMessageSet, 
							deviceUUID, userName, cloudId, oneDriveBackupPolicy, 
							isFullSyncReq, batchId, folderMap, i, path, userPrincId,
							deviceDestCollection,eventHubId,isNewDevice);
				   
				   noOfFiles = noOfFiles + currentFiles;
				 // The delta link is captured before paging on; it is set only on the final page
				 // of the folder.
				 messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
				 
                //store the next request url as delta for this path and user for next back up 
				 if(iMessageDeltaCollectionPage!=null && iMessageDeltaCollectionPage.getNextPage()!=null
						 && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
					 // The next-page URL is stored as the folder's delta after each page, so a
					 // stopped run resumes there; the final delta link replaces it on the last
					 // page.
					 msUtilDao.updateDeltaForPathAndUser
					 (entry.getValue(), userName, iMessageDeltaCollectionPage.getNextPage().getRequestUrl());
				 }
				 
				if(iMessageDeltaCollectionPage.getNextPage() == null) {
					 msUtilDao.updateDeltaForPathAndUser
						 (entry.getValue(), userName, messDeltaLink);
					break;
				}
				
				// Follows the next-page link with the same Prefer header and field selection.
				iMessageDeltaCollectionPage = iMessageDeltaCollectionPage.getNextPage().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();
				
				if(iMessageDeltaCollectionPage.getNextPage()!=null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
					nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
				}
				
				j=j+1;
				// An empty page ends the folder, storing the delta link of the page just fetched
				// when none was captured earlier.
				if(currentMessagePage.size()<=0){
					if(messDeltaLink==null)
					messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
					 msUtilDao.updateDeltaForPathAndUser
					 (entry.getValue(), userName, messDeltaLink);
					break;
				}
				
				logger.debug(fol.displayName+".... "+j+"..."+noOfFiles+"/"+totalCount);
				
				isNextMessagePageExists = true;
				}catch(GraphServiceException e){
					
					// A 401 waits two minutes. The folder builder is then resolved again through
					// getMailFolders, and the folder's delta is requested again from its start
					// only when no next-page URL was captured.
					if(e.getResponseCode() == 401){
						try {
							Thread.sleep(120000);
						} catch (InterruptedException e1) {
						}
					}
					
					logger.debug("...token waited ..."+nextRequestUrl);
					byId = getMailFolders(cloudId, userName, entry.getKey(),
							getGraphClient());
					
					if(StringUtils.isEmpty(nextRequestUrl))
					iMessageDeltaCollectionPage =  byId.messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();	
					else {
						byId = null;
						logger.debug("... old delta1... ..."+messDeltaLink);
					}
					logger.debug("...token waited11 ..."+nextRequestUrl);
				}catch (Exception eee) {
					logger.error("..broken.... "+eee.getMessage());
				}
				
			}while(isNextMessagePageExists); //while
				
		    }//end of for loop of folders
			
		    // With recoverable items enabled, the deletions folder is crawled separately, so its
		    // messages mark the matching backup images deleted.
		    if(cloud.getMailRecoverableItemsEnabled() == 1) {
		    MailFolder delfolder = getGraphClient().users(userPrincId).mailFolders("recoverableitemsdeletions")
						.buildRequest().get();
		    handleDeletedMails(deviceUUID, userName, emailId, cloudId, 
		    		deviceDestCollection, mailFolders, delfolder);
		    }
			 com.microsoft.graph.models.User userFound;
			 List<Option> requestOptions = new ArrayList<>();
			 // User lookup for the crawls that follow. An exact match on both mail and user
			 // principal name is preferred, then a match on mail alone. With no match an empty
			 // token is returned before contacts and the rest run.
			 requestOptions.add(new QueryOption("$filter", "mail eq '"+StringUtils.replace(emailId, "'", "''")+"'"));
			 UserCollectionPage iUserCollectionPage = getGraphClient().users().buildRequest(requestOptions).top(1).get();
			 userFound = null;
			 
			 for(com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage())
				{
				 logger.debug(userObj.userPrincipalName+"... vals..."+userObj.givenName);
				 if(emailId.equalsIgnoreCase(userObj.mail) && emailId.equalsIgnoreCase(userObj.userPrincipalName)) {
					 userFound = userObj;
					 break;
				 }
			 }
			 
			 if(userFound==null) {
				 for(com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage())
					{
					 if(emailId.equalsIgnoreCase(userObj.mail)) {
						 userFound = userObj;
						 break;
					 }
				 }
			 }
			 
			
			 if(userFound==null) {
				 logger.error(".... user not found ..."+userName);
					return "";
			 }
			 
			 logger.debug(".....is contacts enabled in office policy .... "+oneDriveBackupPolicy.isContactsEnabled());
			 
			 // Each optional crawl runs when its policy flag is set and adds its count to
			 // noOfFiles.
			 if(oneDriveBackupPolicy.isContactsEnabled()) {
			 noOfFiles = findContacts(deviceUUID, userName, cloudId, isFullSyncReq, noOfFiles, batchId, 
					 userFound, deviceDestCollection,eventHubId);
			 }
			 
			 logger.debug(".....is tasks enabled in office policy .... "+oneDriveBackupPolicy.isTasksEnabled());
			 
			 if(oneDriveBackupPolicy.isTasksEnabled()) {
				 noOfFiles = findTasks(deviceUUID, userName, cloudId, isFullSyncReq, noOfFiles, batchId,
						 userFound, deviceDestCollection,eventHubId);
			 }			
			 
			 logger.debug(userName+"...userNameval....inplacearchive flag.... "+oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());
				
				if(oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()){
					
					UserRequestBuilder users = getGraphClient().users(userFound.id);
					noOfFiles = handleEWSInPlaceMailArchive(userName, emailId,
							 cloudId, users, archivelistFolderItems,
							noOfFiles, deviceUUID,  batchId,  userFound.id,
						 eventHubId,  deviceDestCollection, oneDriveBackupPolicy,isFullSyncReq);
				}
			
			
			if(oneDriveBackupPolicy.isCalendarEnabled()){
					logger.debug("...start of calendars....");
					noOfFiles = findEWSCalendar(deviceUUID, userName, cloudId, isFullSyncReq,
							noOfFiles, batchId, userFound, deviceDestCollection,eventHubId);
					logger.debug("...end of calendars....");
			}
			
			
		 // Allowed folders are saved as FolderFileInfo rows. The batch is then either handed to
		 // saveBatch after an ownership change, or completed with the counted items and the start
		 // time.
		 folderMap.forEach((path,itemId)->{ 
			 FolderFileInfo folderFileInfo = new FolderFileInfo(); 
			 folderFileInfo.setItemId(itemId);
			 folderFileInfo.setItemPath(path);
			 folderFileInfo.setDeviceUUID(backupBatch.getDeviceUUID());
			 msUtilDao.saveFolderItem(folderFileInfo); 
		 });
		  
		  if(diffBlukrypt) {
				logger.debug("....diff blukrypt...."+eventHubId);
				oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, oneDriveBackupPolicy.getPolicyType());
				logger.debug(oneDriveBackupPolicy.getMsAppBluKrypt()+"....diff blukrypt...."+eventHubId);
				msUtilDao.saveBatch(cloudId,batchId,orgPolicyName,oneDriveBackupPolicy.getPolicyName(),eventHubId,oneDriveBackupPolicy.getMsAppBluKrypt());
			}else {
				backupBatch.setId(new ObjectId(batchId));
				backupBatch.setStatus("COMPLETED");
				backupBatch.setNoOfFiles(noOfFiles);
				backupBatch.setTotalNoOfFiles(""+noOfFiles);
				backupBatch.setBatchStartTimestamp(batchStartTime);
				logger.debug(oneDriveBackupPolicy.getPolicyName()+"...update batch for completion..."+backupBatch.getId().toString());
				msUtilDao.updateBatchDetails(cloudId, backupBatch,
					oneDriveBackupPolicy.getPolicyName(),batchStartTime);
			}
		 
		   logger.debug(folder
				+ ".....folder + file......." + noOfFiles);
		
		logger.debug(".....nooffiles....." + noOfFiles);
		return deltaToken;
	}
    
    



    /**
     * Returns the user's stored delta paths that are not keys of folderPathMap; no stored paths
     * gives an empty set.
     */
    private Set<String> getDeletedFolderList(String userName, Map<String, String> folderPathMap) {
        Set<String> deletedFolders = new HashSet<>();
        List<DeltaPath> list = msUtilDao.getAllDeltaLinkUser( userName);
        Set<String> currentFolders = new HashSet<>();
        for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
            currentFolders.add(entry.getKey());
        }
        
        if(!CollectionUtils.isEmpty(list)){
            for (DeltaPath deltaPath : list) {
                if(!currentFolders.contains(deltaPath.getPath())){
                    deletedFolders.add(deltaPath.getPath());
                }
            }
        }
        return deletedFolders;
    }


    /**
     * Queues every contact id found by crawlEWSContacts under 'Contacts', flagged as a contact and
     * tagged with the Graph user id, in one bulk save. The count returned is noOfFiles plus the
     * number of ids, with no check against earlier runs.
     */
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


    /**
     * Tasks counterpart of findContacts: every id from crawlEWSTasks is queued under 'Tasks' in
     * one bulk save and added to noOfFiles.
     */
    private int findTasks(String deviceUUID,  String userName,  int cloudId,  boolean isFullBackup, int noOfFiles, String batchId,
            com.microsoft.graph.models.User userFound, String deviceDestCollection, String eventHubId) {
        List<String> tasksList = crawlEWSTasks(cloudId, userFound.id,  userName,  isFullBackup);
        List<DriveFileInfo> driveList = new ArrayList<>();
        List<CrawlDeltaFileInfo> crawldriveList = new ArrayList<>();
        List<String> existingIds = new ArrayList<>();
        Set<String> existingIdsSet = new HashSet<>();
        DriveFileInfo driveFileInfo = null ;
        for (String task : tasksList) {
            logger.debug("... task details1 ... "+task);
            driveFileInfo = new DriveFileInfo();
                driveFileInfo.setDeviceUUID(deviceUUID);
                driveFileInfo.setBackupBatchId(batchId);
                driveFileInfo.setItemPath("Tasks");
                driveFileInfo.setItemId(task);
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
    
    /**
     * Walks the message delta of a recoverable-items folder. Each message that already has a
     * backup image gets a deleted-state copy. The folder's display name keys its stored delta,
     * which is read first and rewritten when the last page or an empty page is reached. A 401 on
     * the first request waits two minutes and retries once.
     */
    private void handleDeletedMails(String deviceUUID,  String userName,  String emailId,  int cloudId,String deviceDestCollection,
        MailFolderCollectionRequestBuilder mailFolders, MailFolder fol) {
        logger.debug("...handle deleted mails...");
        
        MailFolderRequestBuilder byId = null;
        logger.debug(fol.displayName+"..allowedpaths.. "+ fol.totalItemCount);
        String messagesDelta = msUtilDao.getDeltaLinkForPathAndUser( fol.displayName, userName);
        // The stored value is reduced to its token before use; pages hold up to 20 messages.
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
        
        
        
        boolean isNextPageExists = false;
        int j = 0;
        String messDeltaLink = "";
        String nextRequestUrl = "";
        List<Message> currentPage = null;
        do {
            if (iMessageDeltaCollectionPage != null) {
                try{
                    currentPage = iMessageDeltaCollectionPage.getCurrentPage();
                    if (currentPage != null) {
                        logger.debug("....files for current page delete ..." + currentPage.size());
                    } else {
                        logger.debug("....files for current page ..nuull...");
                    }
                    
                    // Each message is looked up and marked deleted on its own; a failure for one
                    // message is logged and the next continues.
                    for (Message deletedMessage : currentPage) {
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
                    // The delta link of the current page is captured before moving on. It is
                    // stored when there is no next page, or when the page just processed was
                    // empty.
                    messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
                    if (iMessageDeltaCollectionPage.getNextPage() != null) {
                        iMessageDeltaCollectionPage = iMessageDeltaCollectionPage.getNextPage().buildRequest(requestOptions)
                            .select("id,from,toRecipients,body,subject").get();
                        if(iMessageDeltaCollectionPage.getNextPage() != null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())){
                            nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
                        }
                        j++;
                        // A non-empty page keeps the loop going with the page just fetched. An
                        // empty page stores the link and returns.
                        if(currentPage.size()>0){
                            isNextPageExists = true;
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
                    // A 401 waits two minutes. The folder builder is resolved again and the delta
                    // is requested either from the start or from the stored token.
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

        } while (isNextPageExists);

        
    }

    
    /**
     * Turns message ids into queued mail entries and records deletions. For each id the policy
     * owner is re-checked. On a new device an existing backup image is looked up; when one exists
     * on an incremental run, a deleted-state copy is saved instead of a new entry. The remaining
     * ids are saved in one bulk write with the folder path as item path. Ids in deletedMessageSet
     * that have a backup image get a deleted-state copy on incremental runs. Returns the number of
     * queued ids.
     */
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

            // The image lookup happens only for a new device, so on other devices every id that
            // passes the owner check is queued.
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

            // folderPath is always BASE_FOLDER here because basePath stays empty, so the parent id
            // comes from a folderMap entry under that key, if one exists.
            String folderPath = BASE_FOLDER + basePath;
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
        // Deletions are handled after the bulk save, so queued and deleted ids of the same page
        // reach the DAO in that order.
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

    
    /**
     * Page-based variant of processMessageList. Every message is looked up; an existing image on
     * an incremental run gets a deleted-state copy instead of a queue entry. The rest are queued
     * in one bulk save, and the count continues from noOfFiles.
     */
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

            String folderPath = BASE_FOLDER + basePath;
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




	/**
	 * Applies a policy change to a drive. It opens a STARTED batch. Items the new policy drops get
	 * a deleted-state copy of their backup image, unless a deleted image with the same path and
	 * name already exists. Items the policy adds are queued as non-full backups without version
	 * ids; folders and the root are skipped. The batch is then completed with the count and total
	 * size, and its id is returned.
	 */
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

		// Deletions are written before additions; an error on one item is logged and the next
		// continues.
		for (DriveItem deletedItem : deletedItemsVal) {

			try {

				BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, deletedItem.id,
						deviceDestCollection, deviceUUID);
				if (backUpImageold != null) {

					// Checking for an existing deleted image by path and name keeps a repeated
					// policy change from adding a second deleted copy.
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
		// New items are queued one by one with saveDriveItem, not in bulk.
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

			// Folders are skipped outright, so only files reach the queue.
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
				// The file path is BASE_FOLDER plus the path after 'root:', and the parent id
				// comes straight from parentReference rather than from a folder map.
				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
				basePath = parentPath;
			}

			DriveFileInfo driveFileInfo = new DriveFileInfo();
			driveFileInfo.setDeviceUUID(deviceUUID);
			driveFileInfo.setItemPath(BASE_FOLDER + basePath);
			driveFileInfo.setItemName(itemName);
			driveFileInfo.setItemId(driveItem.id);
			driveFileInfo.setFolder(isFolder);
			driveFileInfo.setFilePresent(isPresent);
			driveFileInfo.setOperation("FILE");
			driveFileInfo.setBackupBatchId(batchId);
			driveFileInfo.setFullBackup(false);

			// The modification time falls back to the creation time, the same rule as the delta
			// crawl.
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
			// Every new item is counted, whether or not saveDriveItem stored it.
			msUtilDao.saveDriveItem(cloudId, driveFileInfo, crawlDeltaFileInfo);
			msUtilDao.updateEventHubTime(cloudId, eventHubId);
			noOfFiles++;
		}
		// The batch is completed with the local count and the summed sizes, not with totals read
		// back from the DAO.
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

	/**
	 * Returns the items of currentPage that handleElement allows, in their original order. Folders
	 * and the root are skipped, and a file's path is the part of parentReference.path after
	 * 'root:'. The remaining arguments are passed through to handleElement.
	 */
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

	/**
	 * Keeps the messages whose parent folder path passes handleMailElement, using the path from
	 * folderPathMap and its first segment as the crawls do. Messages without a parent folder id
	 * are kept unchecked.
	 */
	private List<Message> getAllMailForPolicy(List<Message> currentPage, String deviceUUID, String userName,
			int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, String deviceDestCollection,
			Map<String, String> folderPathMap) {

		List<Message> list = new ArrayList<>();
		for (Message message : currentPage) {

			logger.debug("...ssitems.val.. " + message);
			if (!StringUtils.isEmpty(message.subject) && message.subject.equalsIgnoreCase("root")) {
				logger.debug("...rooot vaal so skip...");
				continue;
			}

			if (!StringUtils.isEmpty(message.parentFolderId)) {
				String entryValue = folderPathMap.get(message.parentFolderId);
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
				list.add(message);
			} else {
				list.add(message);
			}

		}
		return list;
	}

	/**
	 * Finds files that need queuing because their folder is new or was moved. For a folder with a
	 * stored image, the stored 'devicePath/fileName' is compared with the current
	 * 'Files/parent/name'; stored 'Files/Docs/Old' against current 'Files/Docs/New' is a move.
	 * Then the children of the folder and of all its subfolders are listed, and the stored files
	 * under the old path are deleted. A folder without an image has its children listed the same
	 * way. An unchanged folder adds nothing, and an error only skips that folder.
	 */
	private List<DriveItem> getModifiedFolderFiles(int cloudId, String deviceDestCollection,
			List<DriveItem> folders, String deviceUUID, String driveId, String deltaToken) {

		List<DriveItem> listItems = new ArrayList<>();
		logger.debug("....iterating getModifiedFolderFiles......");

		for (DriveItem folderItem : folders) {

			try {
				// The stored image is looked up by the folder's item id, so a renamed or moved
				// folder is still found.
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
						// A top-level folder has an empty path after 'root:', which gives 'Files/'
						// plus its name.
						parentPath = "Files/";
					} else {
						parentPath = BASE_FOLDER + parentPath + "/";
					}

					String newPath = parentPath + folderItem.name;

					boolean isPathChanged = !newPathVal.equals(newPath);

					logger.debug(isPathChanged + "...." + newPathVal + ".... isPathChanged..." + newPath + "....."
							+ folderItem.name);
					if (isPathChanged) {

						boolean isNextPageExists = false;
						DriveItemRequestBuilder items = getGraphClient().drives(driveId).items(folderItem.id);

						List<Option> requestOptions = new ArrayList<Option>();
						// Children are listed 40 per page. A non-empty delta token is sent as a
						// 'token' query option.
						requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=" + 40));
						if (!StringUtils.isEmpty(deltaToken)) {
							requestOptions.add(new QueryOption("token", deltaToken));
						}

						// Paging continues while a page has entries and a next page exists; the
						// same options are sent with every page.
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

						// getSubfolderItems returns every folder below this one, and the loop that
						// follows lists each of those folders' direct children.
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

						// The stored files under the old path are deleted only after the children
						// under the new path have been collected. The caller appends those
						// children to its page, so they are queued again under the new path.
						msUtilDao.deleteAllFilesUnderFolder(cloudId, newPathVal, deviceUUID, deviceDestCollection);

					} else {
						logger.debug("... no children foor path");
						continue;
					}
				} else {
					logger.debug(".... no images...." + folderItem.name);

					// A folder with no stored image is new, so all of its descendants are listed
					// the same way.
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
		// Children are filtered to those with a folder facet and listed 40 per page, with the
		// token option when present. Each child is descended into before the next page is fetched.
		// The single list passed in is appended to at every level and then returned.
		boolean isNextPageExists = false;
		DriveItemRequestBuilder items = getGraphClient().drives(driveId).items(folderItem.id);
		List<Option> requestOptions = new ArrayList<Option>();
		requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=" + 40));
		DriveItemCollectionPage foldertemCollectionPage;
		if (!StringUtils.isEmpty(deltaToken)) {
			requestOptions.add(new QueryOption("token", deltaToken));
		}
		// The filter is applied server-side, so files never come back in this listing.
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
				// Paging continues while a page has entries and another page exists.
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
		return new ArrayList<>();
	}






	/**
	 * Drive and mail filter with a fixed order of checks. Legal hold allows everything. Otherwise
	 * the path must lie under an inclusion folder from the policy or the device, must not lie
	 * under an exclusion folder, and must have an extension the filter accepts; for non-mail items
	 * the size must also be within the limit. The first check that fails decides.
	 */
	public boolean handleElement(String path, String fileName, Long fileSize,
			OfficeBackupPolicy oneDriveBackupPolicy, String deviceUUID,
			String userName, int cloudId, boolean isMail) {
		boolean allow = false;
		// Path and name are lower-cased once here, so every later comparison ignores case.
		path = path.toLowerCase();
		fileName = fileName.toLowerCase();
		if (oneDriveBackupPolicy.isLegalHoldEnabled()) {
			logger.debug("...allow all .. becoz legal hold enabled ...");
			return true;
		}
		// A policy with no inclusion folders starts from an empty list; if the device adds none
		// either, checkForOdbBackupFolders allows every path.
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
		// Device-level exclusions are appended to the policy's exclusions before the check.
		addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);
		// check for exclusion
		allow = checkForPathNotExcluded(path, path, excludedFolders);
		if (!allow) {
			logger.error("... file not under excluded path..." + path);
			return allow;
		}
		// The extension check uses the policy's inclusion filter and filter type.
		allow = checkForExtensions(fileName,
				oneDriveBackupPolicy.getInclusionFilter(),
				oneDriveBackupPolicy.getFilterType());
		if (!allow) {
			logger.error("... file not allowed becoz of extension..."
					+ fileName);
			return allow;
		}
		// maxFileSize is parsed as a long on every call, so a non-numeric value throws
		// NumberFormatException. -1 means no limit and 0 rejects every file.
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

	/**
	 * Folder filter for mail paths. There is no legal-hold bypass and no extension or size check.
	 * The path must pass inclusion through checkForBackupFolders, which handles recoverable items
	 * and the in-place archive, and then exclusion on actualPath.
	 */
	public boolean handleMailElement(String actualPath, String path,
			OfficeBackupPolicy oneDriveBackupPolicy, String deviceUUID,
			String userName, int cloudId, boolean inplaceArchive) {
		boolean allow = false;
		// Only path is lower-cased here; checkForBackupFolders lower-cases actualPath itself.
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
		// Exclusions are checked on actualPath, so an excluded subfolder such as 'Inbox/Private'
		// rejects only that subtree.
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

	/**
	 * Folder-path filter for drives. Legal hold allows everything; otherwise inclusion through
	 * checkForBackupFolders and then exclusion apply, both with device-level folders added.
	 */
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

	/**
	 * Appends one ExcludedFolders entry for each of the user's device-level exclusion folders to
	 * the given list, which callers then pass to the exclusion check.
	 */
	private void addDeviceLevelExclusion(String deviceUUID, String userName,
			int cloudId, List<ExcludedFolders> excludedFolders) {
		List<UserDefinedFolders> userDeviceExcludedFoldersList = deviceDao
				.getAllUserDefinedExclusionFolders(cloudId, deviceUUID,
						userName);
		if (!CollectionUtils.isEmpty(userDeviceExcludedFoldersList)) {
			for (UserDefinedFolders userDefinedFolders : userDeviceExcludedFoldersList) {
				ExcludedFolders excludedFolderElement = new ExcludedFolders();
				excludedFolderElement.setFolderPath(userDefinedFolders
						.getFolderPath());
				excludedFolders.add(excludedFolderElement);
			}
		}
	}

	/**
	 * Appends the device-level inclusion folders to the given list in the same way, so policy and
	 * device inclusions are checked together.
	 */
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

	/**
	 * Returns true when the file must be skipped. A limit of 0 skips every file and -1 allows
	 * every file. Any other limit is in megabytes: 3,145,728 bytes is 3.0 MB and passes a limit of
	 * 5, while 10,485,760 bytes is 10.0 MB and is skipped. A null fileSize throws
	 * NullPointerException when unboxed.
	 */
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

	/**
	 * Adds a trailing '/' so prefix tests match whole segments: '/inbox/' is a prefix of
	 * '/inbox/2023/' but not of '/inboxold/'.
	 */
	private static String getNormalizedPath(String path) {
		String newPath = path;
		if (!newPath.endsWith("/")) {
			newPath = newPath + "/";
		}
		return newPath;
	}

	/**
	 * Inclusion check for mail and drive folders. A null or empty list allows everything. Both
	 * paths get a leading and trailing '/' and are lower-cased, so 'Inbox/Projects' becomes
	 * '/inbox/projects/'. Recoverable and purged items are always allowed. A configured '/' allows
	 * everything, except that when some configured path names the In-Place Archive, '/' is not
	 * applied to archive paths. Otherwise a configured folder allows any path that starts with it.
	 */
	private boolean checkForBackupFolders(String actualPath, String path,
			List<BackupFolders> backupFolders, boolean inPlaceArchive) {
		boolean allow = false;
		logger.debug("Checking fornn.." + path);
		if (backupFolders != null && backupFolders.size() > 0) {
			// Normalising both paths the same way lets the prefix test below compare whole
			// segments.
			path = updatePath(path);
			String newPath = getNormalizedPath(path);
			actualPath = updatePath(actualPath);
			String newActualPath = getNormalizedPath(actualPath);
			path = newPath.toLowerCase();
			actualPath = newActualPath.toLowerCase();
			logger.debug(path + "..before s trying path..." + actualPath);

			// Recoverable and purged items pass regardless of the configured folders.
			if (actualPath.contains("recoverable items")
					|| actualPath.contains("purged items")) {
				return true;
			}
			boolean inplaceFoldersConfigured = false;
			boolean inplaceSpecifFolderAdded = false;
			// This first pass only notes whether any configured path names the In-Place Archive,
			// because that decides how a '/' entry is treated in the matching pass.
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
				// With an archive-specific entry present, '/' is skipped for archive paths, so
				// only the listed archive folders can include them.
				if (inplaceSpecifFolderAdded && path.contains("in-place archive")
						&& normalizedPath.equalsIgnoreCase("/")) {
					continue;
				}
				// A path passes when it, or the whole actual path, starts with the configured
				// folder. Both carry trailing slashes, so 'Inbox' allows '/inbox/projects/' but
				// not '/inboxold/'.
				if (path.startsWith(normalizedPath)
						|| actualPath.equalsIgnoreCase(normalizedPath)
						|| actualPath.startsWith(normalizedPath)) {
					logger.debug(path + "..pathnormalized.." + normalizedPath);
					allow = true;
					break;
				}
			}
			// For archive paths, when no archive folder is configured and no entry matched, the
			// path is still allowed.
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

	/**
	 * Drive inclusion check. '/' allows everything; otherwise the lower-cased path, with a leading
	 * and trailing '/', must start with a configured folder in the same form. A file at the drive
	 * root has an empty path, which becomes '/', so with only 'Docs' configured it is rejected,
	 * while a file under path '/docs/' is allowed. An empty list allows everything.
	 */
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
			StringBuilder pathBuilder = new StringBuilder(path);
			path = pathBuilder.insert(0, "/").toString();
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
				MailFolderDeltaCollectionRequest request = mailFolders.delta()
						.buildRequest();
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
					int removed;
					do {
						removed = 0;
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
										removed++;
									}
								} catch (Exception e) {
									logger.error(".... unable to delete..... " + e.getMessage());
								}
							}
						}
						deletedFoldersList = msUtilDao.getCrawlDeltaList(cloudId, backupFolders.getFolderPath());
						// entries without a backup image of this device, or that could not be removed, stay
					} while (removed > 0 && !CollectionUtils.isEmpty(deletedFoldersList));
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
			iUserCollectionPage = graphClient.users()
					.buildRequest(requestOptions).top(1).get();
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
				iUserCollectionPage = graphClient.users()
						.buildRequest().top(1).get();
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
		Predicate<BackupFolders> notInOldFolders = newItem -> oldFolders.stream()
				.noneMatch(prevItem -> (newItem.getFolderPath().compareTo(prevItem.getFolderPath()) == 0));
		List<BackupFolders> currentFolders = oneDriveBackupPolicy.getBackupFolders();
		List<BackupFolders> newFoldersToBeAdded = currentFolders.stream().parallel().filter(notInOldFolders)
				.collect(Collectors.toList());
		logger.debug("..new getMailBackupFolders.. " + newFoldersToBeAdded.size());
		return newFoldersToBeAdded;
	}

	private List<BackupFolders> getMailMatchBackupFolders(OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oldBackupPolicy) {
		List<BackupFolders> oldFolders = oldBackupPolicy.getBackupFolders();
		Predicate<BackupFolders> inOldFolders = newItem -> oldFolders.stream()
				.anyMatch(prevItem -> (newItem.getFolderPath().compareTo(prevItem.getFolderPath()) == 0));
		List<BackupFolders> currentFolders = oneDriveBackupPolicy.getBackupFolders();
		List<BackupFolders> newFoldersToBeAdded = currentFolders.stream().parallel().filter(inOldFolders)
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
		UserCollectionPage iUserCollectionPage = graphClient.users()
				.buildRequest(requestOptions).top(1).get();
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
		return mailFolders.byId(folderName);
	}

	public static synchronized String getEWSAccesToken(final EWSAppSetting ewsAppSetting) {
		System.out.println("getEWSAccesToken....");
		String accessToken = "";
		try {
			// Configure the AuthenticationContext with the tenant URL
			final ExecutorService es = Executors.newFixedThreadPool(2);
			final AuthenticationContext context = new AuthenticationContext(
					AUTHORITY + ewsAppSetting.getTenantId(), false, es);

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
			Future<AuthenticationResult> future = context.acquireToken(RESOURCE,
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

			service.setUrl(new URI(EWS_URL));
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






	@Override
	public Device getSharePointDeviceForUserName(int cloudId, String userName) {

		return deviceDao.getSharePointDeviceForUserName(cloudId, userName);
	}


	@Override
	public void processDeltaChangesForSite(User userObj, int cloudId, OfficeBackupPolicy spPolicy,
			OfficeBackupPolicy spPolicyFromLocal, boolean isPolicyModified, boolean isFullBkp, String eventHubId,
			long batchStartTime, String siteId) {

		String userName = userObj.getUserName();
		
		Device device = deviceDao.getSharePointDeviceForUserName(cloudId, userName);
		if (device == null) {
			logger.debug("... no onedrive device for user... " + userName);
			return;
		} else if (device.isBlocked() || device.isDeleted()) {
			logger.debug("... device blocked for user... " + userName);
			return;
		}
		Cloud cloud = this.getCloud(cloudId);
		
		boolean isFullBackup = isFullBkpStarted(cloud, device, userName);
		
		if (isODBEnabled(cloud.getCloudCustomisableDetails()) && null != userObj && !userObj.isBackupTargetAssigned()) {
			logger.debug(".....backupTargetAssigned is false so return..."+ userName);

			createBatchForTargetUnAssignedUser(cloudId, device.getDeviceUUID(), userName, spPolicy, batchStartTime);

			return;
		}
		
		String deviceUUID = device.getDeviceUUID();
		String batchId = "";

		try {
			logger.debug(isFullBackup + ".....policy is modified........." + isPolicyModified);
			String deltaToken = device.getDeltaToken();

			if (StringUtils.isEmpty(deltaToken)) {
				isFullBackup = true;
			}

			if (isFullBackup) {
				deltaToken = "";
				isPolicyModified = false;
				msUtilDao.deleteOldBatchAndFiles(device.getDeviceUUID(), spPolicyFromLocal.getPolicyName(), userName);
			}
			List<DriveItem> listItems = new ArrayList<>();
			String prevDeviceToken = deltaToken;
			
			boolean siteActive = true;

			try {
				// checks that the site still exists
				getGraphClient().sites(siteId).buildRequest().get();
			} catch (GraphServiceException e) {
				e.printStackTrace();
				logger.error("..error..." + e.getMessage());

				logger.debug("..site not availabe latest ...." + e.getResponseCode());
				if (e.getResponseCode() == 404) {

					device = this.msUtilDao.getDeviceInfoByUUID(cloudId, deviceUUID);

					if (device != null) {
						msUtilDao.blockUnblockDevice(cloudId, device, true);
						AuditHistory audit = new AuditHistory();
						audit.setAction(" blocked a SharePoint Online site " + device.getUserName()
								+ " because site is deleted.");
						audit.setActionByUserName("AUTO");
						audit.setTimestamp(System.currentTimeMillis());
						audit.setActionType(14);
						this.saveStatisticToDatabase(cloudId, audit);
						msUtilDao.blockOrUnblockUser(cloudId, device.getUserName(), false);
						siteActive = false;

					}
				}
			}
			
			if(siteActive) {
				if (isPolicyModified) {
					logger.debug("... backup token.... " + deltaToken);
					ODBBackupBatch backupBatch = new ODBBackupBatch();
					backupBatch.setDeviceUUID(deviceUUID);
					backupBatch.setUserName(userName);
					backupBatch.setNoOfFiles(0L);

					backupBatch.setStatus("STARTED");

					batchId = msUtilDao.saveBatchDetails(cloudId, backupBatch, spPolicy.getPolicyName(), batchStartTime);
					String retryToken = deltaToken;
					deltaToken = this.findSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy, isFullBackup,
							device.getDestCollection(), false, backupBatch, batchId, eventHubId, siteId);

					if ("DIFF-BLUKRYPT".equalsIgnoreCase(deltaToken)) {
						logger.debug("....diff blukrypt....");
						msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId), spPolicy.getPolicyName());

						msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");
					} else {
						long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
						if (totalNoOfFiles == 0) {
							logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");
							Thread.sleep(5000);
							logger.debug("...retrt one more time after 5 sec because it is 0 files...");

							deltaToken = retryToken;
							deltaToken = this.findSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy,
									isFullBackup, device.getDestCollection(), false, backupBatch, batchId, eventHubId,
									siteId);

							totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
						}
						long totalSizeToUpload = msUtilDao.getTotalSizeByBatchId(batchId);

						logger.debug("...total files and size...." + totalNoOfFiles + "...size..." + totalSizeToUpload);

						backupBatch.setId(new ObjectId(batchId));
						backupBatch.setStatus("COMPLETED");
						backupBatch.setTotalSizeToUpload(totalSizeToUpload);
						backupBatch.setNoOfFiles(totalNoOfFiles);
						backupBatch.setTotalNoOfFiles(totalNoOfFiles + "");

						logger.debug(spPolicy.getPolicyName() + "...update batch for completion..."
								+ backupBatch.getId().toString());

						msUtilDao.updateBatchDetails(cloudId, backupBatch, spPolicy.getPolicyName(),
								batchStartTime);
					}
				} else {
					logger.debug("... backup token.... " + deltaToken);

					if(siteActive) {
					logger.debug("....BACKUPSTART...");

					ODBBackupBatch backupBatch = new ODBBackupBatch();
					backupBatch.setDeviceUUID(deviceUUID);
					backupBatch.setUserName(userName);
					backupBatch.setNoOfFiles(0L);

					backupBatch.setStatus("STARTED");

					batchId = msUtilDao.saveBatchDetails(cloudId, backupBatch, spPolicy.getPolicyName(), batchStartTime);
					String retryToken = deltaToken;
					deltaToken = this.findSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy, isFullBackup,
							device.getDestCollection(), false, backupBatch, batchId, eventHubId, siteId);

					if ("DIFF-BLUKRYPT".equalsIgnoreCase(deltaToken)) {
						logger.debug("....diff blukrypt....");
						msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId), spPolicy.getPolicyName());

						msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");
					} else {
						long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
						if (totalNoOfFiles == 0) {
							logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");
							Thread.sleep(5000);
							logger.debug("...retrt one more time after 5 sec because it is 0 files...");

							deltaToken = retryToken;
							deltaToken = this.findSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy,
									isFullBackup, device.getDestCollection(), false, backupBatch, batchId, eventHubId,
									siteId);

							totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
						}
						long totalSizeToUpload = msUtilDao.getTotalSizeByBatchId(batchId);

						logger.debug("...total files and size...." + totalNoOfFiles + "...size..." + totalSizeToUpload);

						backupBatch.setId(new ObjectId(batchId));
						backupBatch.setStatus("COMPLETED");
						backupBatch.setTotalSizeToUpload(totalSizeToUpload);
						backupBatch.setNoOfFiles(totalNoOfFiles);
						backupBatch.setTotalNoOfFiles(totalNoOfFiles + "");

						logger.debug(spPolicy.getPolicyName() + "...update batch for completion..."
								+ backupBatch.getId().toString());

						msUtilDao.updateBatchDetails(cloudId, backupBatch, spPolicy.getPolicyName(),
								batchStartTime);
						
						logger.debug( listItems.size() + "...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);

	                    deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);
					}
				}
				}
			}
			} catch (Error e) {
				e.printStackTrace();
				logger.error(e.getMessage() + " ...error trying to process .. user ... " + userName);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(batchId + " ...exception trying to process .. user ... " + userName);
				try {
					if (!StringUtils.isEmpty(batchId)) {
						msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId), spPolicy.getPolicyName());

						msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					logger.debug("...unable to delete event hub...." + deviceUUID);
				}
			}
		
	}

	private String findSPFiles(int cloudId, String deviceUUID, String deltaToken, String userName,
			OfficeBackupPolicy spPolicy, boolean isFullBackup, String deviceDestCollection, boolean isMail,
			ODBBackupBatch backupBatch, String batchId, String eventHubId, String siteId) {

		graphServiceClient = getGraphClient();
		
		logger.debug(siteId + "... before drive..." + deviceUUID);
        List<String> listIds = new ArrayList<>();
		
		String siteName = "";

		List<String> existListId = new ArrayList<>();
		Map<String,String> listMap = new HashMap<>();
        try {
            Site site = null;
            try {
				site = graphServiceClient.sites(siteId).buildRequest().get();
			} catch (Exception e) {
				logger.error("..error..." + e.getMessage());
				
				logger.debug("..site not availabe ....");
				Device device = msUtilDao.getDeviceInfoByUUID(cloudId, deviceUUID);
				if (device != null) {
					msUtilDao.blockUnblockDevice(cloudId, device, true);
					
					msUtilDao.blockOrUnblockUser(cloudId, device.getUserName(), false);
					   return "BLOCKED";
					}
			}
            siteName= site.displayName;
            logger.debug(site.displayName +"... before site..." + site.name);
            
            try {
            	existListId  =msUtilDao.getListIdsForSiteId( siteId );
            ListCollectionPage listCollectionPage = graphServiceClient
                    .sites(siteId)
                    .lists()
                    .buildRequest()
                    .get();
            List<com.microsoft.graph.models.List> currentListPageVal = null;
            ListCollectionRequestBuilder nextListPage = listCollectionPage.getNextPage();
            do {
            	currentListPageVal = listCollectionPage.getCurrentPage();
                        for (com.microsoft.graph.models.List list : listCollectionPage.getCurrentPage()) {
                            // only document libraries are backed up
                        	if(!("documentLibrary".equals(list.list.template))) {
                        		continue;
                        	}
                        	
                        		
                            listIds.add(list.id);
                            listMap.put(list.id, list.name);
                            logger.debug(list.name+"....list.." +list.displayName + ".." + list.id );
                            
                            existListId.remove(list.id);
                        }
                nextListPage = listCollectionPage.getNextPage();
            	if (nextListPage != null) {
                	listCollectionPage = nextListPage.buildRequest().get();
                }

            }  while (!StringUtils.isEmpty(siteId) && currentListPageVal.size() > 0 && nextListPage != null && listCollectionPage != null && nextListPage != null);

        }
        catch (Exception e) {
            logger.error("..error..." + e.getMessage());

        }
        } catch (Exception e) {
            logger.error("..error..." + e.getMessage());

        }
       
        
        
        
        String originalToken = deltaToken;
        listIds.addAll(existListId);
        
        List<SiteDeltaPath> siteDpLists  = msUtilDao.getDeltaTokenForSite( siteId );
        if(CollectionUtils.isEmpty(siteDpLists)) {
        	isFullBackup = true;
        }
        
        for (String listId : listIds) {
        	
        	String siteListName = siteName +"/"+ listMap.get(listId);
        	siteListName =	listMap.get(listId);
        	SiteDeltaPath deltaPath = msUtilDao.getDeltaTokenForSiteAndList(siteId, listId);
        	deltaToken = "";
        	if(!isFullBackup) {
        	  if(deltaPath != null ) {  	
        	  	logger.debug("...delta tokennnnnn...." + deltaPath.getDeltaToken());
        	  		deltaToken = deltaPath.getDeltaToken();
        	  		if(StringUtils.isEmpty(siteListName)) {
        	  			
        	  			siteListName = deltaPath.getSiteName();
        	  		}
		          
        	  }
        	} else {
        		deltaToken = "";
        	}
	        
	        try {
	        	
	        	logger.debug(siteListName+"....."+ siteId+"...listtoken..." + listId + "...."  + deltaToken);
	        	logger.debug(isFullBackup+"....."+ siteListName +"...listitera..." + listId + "...."  + deltaToken);
	        	deltaToken = this.getSPFiles(cloudId, deviceUUID, deltaToken, userName,
						spPolicy, isFullBackup, deviceDestCollection, backupBatch, batchId, eventHubId, siteId, listId, siteListName);
	        	
	        } catch (GraphServiceException ee) {
	        	logger.error("...response code ....wait 2 mins.." + ee.getResponseCode());
	        	try {
	                Thread.sleep(120000);
	            } catch (InterruptedException e) {

	            }
	        	
				logger.debug(" graph service exception found so retry ..... ");

				deltaToken = this.getSPFiles(cloudId, deviceUUID, deltaToken, userName,
						spPolicy, isFullBackup, deviceDestCollection, backupBatch, batchId, eventHubId, siteId, listId, siteListName);
			} catch (Exception ee) {
				logger.debug(" od files exception found so retry ..... ");

				deltaToken = this.getSPFiles(cloudId, deviceUUID, deltaToken, userName,
						spPolicy, isFullBackup, deviceDestCollection, backupBatch, batchId, eventHubId, siteId, listId, siteListName);

			}
	        
	        msUtilDao.updateDeltaTokenForSiteAndList(siteId, listId, deltaToken, siteListName);
        }
		

		return deltaToken;
		

	}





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
						.buildRequest().get();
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
						.buildRequest().get();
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
						.buildRequest().get();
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
						.buildRequest().get();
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
				String path = IN_PLACE_ARCHIVE + parentPath + "/" + subFolder.getDisplayName();
				logger.debug("...before replacepath..." + path);

				path = path.replaceAll(IN_PLACE_ARCHIVE, "");

				for (int i = 0; i < 15; i++) {

					if (path.startsWith("/"))
						path = path.replaceFirst("/", "");
				}

				logger.debug("...after replacepath..." + path);

				path = IN_PLACE_ARCHIVE + path;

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
				try {
					inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
				} catch (ServiceResponseException retryException) {
					isInPlaceEnabled = false;
				}
			}

			if (!isInPlaceEnabled) {
				logger.error(".....inplace archive disabled ");
				return noOfFiles;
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

					folderPathMap.put(folder.getId().getUniqueId(), IN_PLACE_ARCHIVE + folder.getDisplayName());

					// for getting subfolders
					findAllSubFolders(service, folder.getId(), folder.getDisplayName(), archivelistFolderItems,
							folderPathMap);
				}
			}

			logger.debug("......inplace after ... " + archivelistFolderItems.size());

			int allowedFolderCount = 0;
			Set<String> idSet = new HashSet<String>();
			for (Folder folder : archivelistFolderItems) {

				String folPath = folderPathMap.get(folder.getId().getUniqueId());

				logger.debug("...iteratingfoldpathlatest..." + allowedFolderCount + "..." + folPath);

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
					allowedFolderCount++;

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

  
 
  private static Map<String, String> getInPlaceArchiveFolders(ExchangeService service, String emailId){
    Map<String, String> folderPathMapLatest = new HashMap<>();
    logger.debug("...user..."+emailId);
    List<String> inplaceFolderPaths = new ArrayList<>();
    try{
      Mailbox userMailbox = null;
      userMailbox = new Mailbox(emailId);
      FolderId folderId = new FolderId(WellKnownFolderName.ArchiveMsgFolderRoot, userMailbox);
      Map<String, String> folderPathMap = new HashMap<>();
      FindFoldersResults inPlaceFolders = null;
      inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
      LinkedList<String> inputIdsList = new LinkedList<String>();
      for (Folder folder : inPlaceFolders.getFolders()) {
        if(!StringUtils.isEmpty(folder.getDisplayName()) && !"PersonMetadata".equalsIgnoreCase(folder.getDisplayName())
            && !"Tasks".equalsIgnoreCase(folder.getDisplayName()) && !"Calendar".equalsIgnoreCase(folder.getDisplayName())){
          inputIdsList.add(folder.getId().getUniqueId());
          folderPathMap.put(folder.getDisplayName(), folder.getId().getUniqueId());
          logger.debug("foldersunderInplace..."+folder.getDisplayName());
          findAllSubFolders(service, folder.getId(), folder.getDisplayName(), folderPathMap);
        }
      }
      for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
        String path = IN_PLACE_ARCHIVE+entry.getKey();
        folderPathMapLatest.put(path, entry.getValue());
        inplaceFolderPaths.add(path);
        logger.debug("......"+path+"...."+entry.getValue());
      }
    } catch (Exception e) {
      logger.debug("....error trying to get inplace archive folders ...." + e.getMessage());
    }
    return folderPathMapLatest;
  }
  
  public static synchronized String getEWSAccesToken(String clientId, String secret, String tenantId) {
    String accessToken = "";
    try{
      ExecutorService es = Executors.newFixedThreadPool(2);

      AuthenticationContext context = new AuthenticationContext(AUTHORITY+tenantId, false, es);

      AuthenticationCallback callback = new AuthenticationCallback() {
        public void onSuccess(Object result) {
          logger.debug("received token");
        }

        public void onFailure(Throwable exc) {
          throw new RuntimeException(exc);
        }
      };
      logger.debug(tenantId+".... requesting token ...."+clientId);
      Future<AuthenticationResult> future = context.acquireToken(RESOURCE,  
          new ClientCredential(clientId, secret), callback);
      AuthenticationResult result = future.get(30, TimeUnit.SECONDS);
      accessToken = result.getAccessToken();

      logger.debug("...ews clientid and secret ....received access token");
    }catch (Exception e) {
      logger.error("...error trying ...." + e.getMessage());
    }
    return accessToken;
  }



  
  
  @Override
  public void updateOverViewStatus(int cloudId, String actionToDeviceUUID, int errorCode) {
    msUtilDao.updateOverViewStatus(cloudId, actionToDeviceUUID, errorCode);

  }

  @Override
  public List<User> getAllUsers(int cloudId) {
    return userDao.getAllUsers(cloudId, "");
  }

  @Override
  public List<DeviceBackupOverView> getAllOfficeOverViews(int cloudId, String userName) {
    return deviceDao.getAllOfficeOverViews(cloudId, userName);
  }
  
  @Override
  public BackupBatch getLastBackupOnly(int cloudId, String userName, String deviceUUID) {
    return msUtilDao.getLastBackupOnly(cloudId, userName, deviceUUID);
  }
  
  private void getAllSubSiteIds(String siteId) {
    List<String> siteIds = new ArrayList<>();
    SiteCollectionPage siteCollectionPage = getGraphClient().sites(siteId).sites().buildRequest().get();
    List<Site> currentPageVal = null;
    SiteCollectionRequestBuilder nextPage = null;
    do {
      currentPageVal = siteCollectionPage.getCurrentPage();
      for (Site site : siteCollectionPage.getCurrentPage()) {
        siteId = "";
        logger.debug(site.name + "....insidennn..." + site.webUrl);
        siteIds.add(site.id);
      }
      nextPage = siteCollectionPage.getNextPage();
      if (nextPage != null) {
        siteCollectionPage = nextPage.buildRequest().get();
      }
      if (currentPageVal.size() <= 0 || nextPage == null) {
        logger.debug("..going to break...."+siteId);
        break;
      }
    } while (siteCollectionPage != null && nextPage != null);
  }
  
  @Override
  public UserPolicy getUserPolicy(String userName, String policyType) {
    return msUtilDao.getUserPolicy(userName, policyType);
  }

  @Override
  public void saveUserPolicy(UserPolicy userPolicy) {
    msUtilDao.saveUserPolicy(userPolicy);
  }
  
  @Override
  public void deleteUserPolicy(String userName, String policyType) {
    msUtilDao.deleteUserPolicy(userName, policyType);
  }
  
  @Override
  public void deleteUserAfterBackup(UsersWOBackup usersWOBackup) {
    msUtilDao.deleteUserAfterBackup(usersWOBackup);
  }
  
  @Override
  public void saveUserBeforeBackup(UsersWOBackup usersWOBackup) {
    msUtilDao.saveUserBeforeBackup(usersWOBackup);
  }
  
  public String getRootFolderId(String userId){
    String rootFolderId = "";
    String rootFolderUrl = "https://graph.microsoft.com/v1.0/users/"+userId+"/mailFolders/msgfolderroot";
    logger.debug("...siteurl...."+rootFolderUrl);
    try{
      Request request = new Request.Builder().url(rootFolderUrl).build();
      OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
      Call call = okHttpClient.newCall(request);
      Response response = call.execute();
      int responseCode = response.code();
      logger.debug("...response code..." + responseCode);
      if (!response.isSuccessful()) {
        throw GraphServiceException.createFromResponse(rootFolderUrl, "GET", new ArrayList<String>(), null,
            new HashMap<String, String>(), response.message(), responseCode, null, false);
      }
      String bodyStr = response.body().string();
      logger.debug("...."+bodyStr);
      JSONObject jsonObject = new JSONObject(bodyStr);
      rootFolderId = (String) jsonObject.get("id");
    } catch (GraphServiceException e) {
      // throttled: wait and retry until the request is no longer throttled
      if (e.getResponseCode() == 429) {
        logger.error(" ...inside GraphServiceException and 429 case... ");
        try {
          Thread.sleep(120000);
        } catch (InterruptedException e1) {
          
        }
        boolean throttled = true;
        do {
          try {
            Request request = new Request.Builder().url(rootFolderUrl).build();
            OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
            Call call = okHttpClient.newCall(request);
            Response response = call.execute();
            int responseCode = response.code();
            logger.debug("...response code..." + responseCode);
            if (!response.isSuccessful()) {
              throw GraphServiceException.createFromResponse(rootFolderUrl, "GET", new ArrayList<String>(), null,
                  new HashMap<String, String>(), response.message(), responseCode, null, false);
            }
            String bodyStr = response.body().string();
            logger.debug("...."+bodyStr);
            JSONObject jsonObject = new JSONObject(bodyStr);
            rootFolderId = (String) jsonObject.get("id");
            throttled = false;
          } catch (GraphServiceException ew) {
            throttled = ew.getResponseCode() == 429;
            if (ew.getResponseCode() == 429) {
              throttled = true;
              try {
                Thread.sleep(120000);
              } catch (InterruptedException e1) {
                
              }
            }
          } catch (Exception eee) {
            logger.error("...error trying to get ee..." + eee.getMessage());
            throttled = false;
          }
        } while (throttled);
        logger.error("GraphServiceException....", e);
      }
    } catch (Exception e) {
      logger.error("graph exception to delete:", e.getMessage());
    } 
    return rootFolderId;
  }

  private String getAzureUserId(String emailId) {
    String userId = "";
    List<Option> requestOptions = new ArrayList<>();
    // quotes are doubled to keep the value a literal inside the OData filter
    String escapedEmailId = StringUtils.replace(emailId, "'", "''");
    try{
      requestOptions.add(new QueryOption("$filter", "mail eq '"+escapedEmailId+"'"));
      UserCollectionPage iUserCollectionPage = getGraphClient().users().buildRequest(requestOptions).top(1).get();
      for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
        logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
        userId = userObj.id;
      }
      
      if (StringUtils.isEmpty(userId)) {
        requestOptions = new ArrayList<>();
        requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '" + escapedEmailId + "'"));
        iUserCollectionPage = getGraphClient().users().buildRequest(requestOptions).top(1).get();
        for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
          logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
          userId = userObj.id;
        }
      }

      if (StringUtils.isEmpty(userId)) {
        User user = userDao.getUserDetailsForEmail(1, emailId);
        if (user != null) {
          requestOptions = new ArrayList<>();
          requestOptions.add(new QueryOption("$filter", "userPrincipalName eq '"+StringUtils.replace(user.getUserName(), "'", "''")+"'"));
          iUserCollectionPage = getGraphClient().users().buildRequest(requestOptions).top(1).get();
          for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
            logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
            userId = userObj.id;
          }
        }
      }
    }catch (GraphServiceException ee) {
      if (ee.getResponseCode() == 429) {
        try {
          Thread.sleep(120000);
        } catch (InterruptedException e) {
          
        }
        userId = getAzureUserId(emailId);
      }
    }
    return userId;
  }
  
  @Override
  public CloudPropertyElement getCloudPropertyElement(int cloudId) {
    CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId); 
    CloudPropertyElement cloudPropertyElement = null;
    if(cloudProperties!=null) {
      cloudPropertyElement = new CloudPropertyElement();
      BeanUtils.copyProperties(cloudProperties, cloudPropertyElement); 
    }
    return cloudPropertyElement;
  }
}
