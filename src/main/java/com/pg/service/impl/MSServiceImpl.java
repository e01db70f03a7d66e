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

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private static final String BASE_FOLDER = "Files";
	private static final String IN_PLACE_ARCHIVE = "In-Place Archive/";
	
	private static final String RESOURCE = "https://outlook.office365.com";
	private static final String SERVICE_ROOT = "https://graph.microsoft.com";
	private final static int[] EXPONENTIAL = { 1, 3, 5, 8, 10 };
	private static long expiryTimeMs;
	private static final long REFRESH_BEFORE_EXPIRY_MS = Duration.ofMinutes(5).toMillis();
	private static final String AUTHORITY = "https://login.microsoftonline.com/";
	private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";
	GraphServiceClient<Request> graphServiceClient;

	public GraphServiceClient<Request> getGraphServiceClient() {
		return graphServiceClient;
	}

	public void setGraphServiceClient(GraphServiceClient<Request> graphServiceClient) {
		this.graphServiceClient = graphServiceClient;
	}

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

	@Override
	public Cloud getCloud(int cloudId) {
		 Cloud cloud = cloudDao.getAllClouds().stream().findFirst().orElse(null);
		 
		  return cloud; 
	}

	@Override
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String policyType) {
		return msUtilDao.getAllOfficeBackupPolicies(cloudId, policyType);
	}

	@Override
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName, String productType) {
		return userDao.getAllUsersForOfficeBackupPolicy(cloudId, policyName, productType);
	}
	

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
	

	@Override
	public void processDeltaChangesForUserDrive(User userObj, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy, OfficeBackupPolicy oldBackupPolicy ,boolean isPolicyModified , String eventHubId , long batchStartTime) {
		String userName = userObj.getUserName();
		int cloudId = cloud.getCloudId();
		
		Device device = deviceDao.getODDeviceForUserName(cloudId, userName);
		if (device == null) {
			logger.debug("... no onedrive device for user... " + userName);
			return;
		}
		if (device.isBlocked() || device.isDeleted()) {
			logger.debug("... device blocked for user... " + userName);
			return;
		}

		boolean isFullBackup = isFullBkpStarted(cloud, device, userName);
		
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

			if (isFullBackup) {
				deltaToken = "";
				isPolicyModified = false;
				msUtilDao.deleteOldBatchAndFiles(device.getDeviceUUID(), oneDriveBackupPolicy.getPolicyName(),userName);
			}
			
			    List<DriveItem> listItems =  new ArrayList<DriveItem>();
			    String prevDeviceToken = deltaToken;
				if(isPolicyModified) {
					listItems = new ArrayList<DriveItem>();
					logger.debug(".... policymodified new log .... "+deviceUUID);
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
				List<DriveItem> finalNewITems =  getDiffItems(newItems,prevPolicyItems );

				logger.debug("..after getting new items..."+finalNewITems.size());
				List<DriveItem> finalDeleteITems = getDiffItems(itemsToBeDeleted,currentPolicyItems );
				logger.debug("......itemsToBeDeleted ... "+ finalDeleteITems.size());
				logger.debug("......finalNewITems ... "+ finalNewITems.size());
				
				if(finalNewITems.size() == 0) {
					//doing same thing with previous delta token get all files from previous delta ttoken including old files
					// and then compare with prevdelta token
					List<DriveItem>  listItems1 =  new ArrayList<DriveItem>();
					findFiles(deviceUUID, prevDeviceToken ,  listItems1,userName ,userObj.getEmailId(),cloud );
					List<DriveItem> finalprevDiffNewITems = getDiffItems(listItems1,prevPolicyItems );
					logger.debug("......listItems1 ... "+ listItems1.size());
					logger.debug("...finalprevDiffNewITems11..."+finalprevDiffNewITems.size());
					List<DriveItem> finalprevDiffNewITems2 = getDiffItems(prevPolicyItems,listItems1);
					logger.debug("...finalprevDiffNewITems2..."+finalprevDiffNewITems2.size());
					List<DriveItem> finalNewITemsprev = getDiffItems(newItems,finalprevDiffNewITems2);
					logger.debug("...items to be addedfromprev ... "+ finalNewITemsprev.size());
					finalNewITems.addAll(finalNewITemsprev);
					logger.debug("......finalNewITems after comparing ... "+ finalNewITems.size());
					
				}
				if(CollectionUtils.isEmpty(finalDeleteITems) &&  CollectionUtils.isEmpty(finalNewITems)) {
					logger.debug(prevDeviceToken+"....checkingzero files case ... "+deltaToken);
					deltaToken  = findFiles(deviceUUID, prevDeviceToken ,  finalNewITems,userName ,userObj.getEmailId(),cloud );
				}
				
				batchId = handleModifiedPolicyItems(   finalNewITems, finalDeleteITems, deviceUUID, userName, cloudId,
						oneDriveBackupPolicy, device.getDestCollection(), eventHubId , batchStartTime);
				
			}else {
				logger.debug("... backup token.... " + deltaToken);
				ODBBackupBatch backupBatch = new ODBBackupBatch();
				backupBatch.setDeviceUUID(deviceUUID);
				backupBatch.setUserName(userName);
				backupBatch.setNoOfFiles(0L);
				backupBatch.setStatus("STARTED");
				batchId = msUtilDao.saveBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName() , batchStartTime);
				String retryToken = deltaToken;
				boolean  firstCrawl = true;
				deltaToken = findOdFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup, device.getDestCollection(),false, backupBatch,
						batchId, eventHubId,userObj.getEmailId() ,cloud , firstCrawl);
				
				firstCrawl = false;
				
				if ("DIFF-BLUKRYPT".equalsIgnoreCase(deltaToken) ) {
					logger.debug("....diff blukrypt....");
					msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId)  , oneDriveBackupPolicy.getPolicyName());
					msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId,
							deviceUUID, "START_BACKUP");
				} else {
					// update files count and total size for all the uploaded files
					long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
					if(totalNoOfFiles ==0) {
						logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");
						Thread.sleep(5000);
						logger.debug("...retrt one more time after 5 sec because it is 0 files...");
						deltaToken = retryToken;
						deltaToken = findOdFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup, device.getDestCollection(),false, backupBatch,
								batchId, eventHubId,userObj.getEmailId() ,cloud , firstCrawl);
						totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
						}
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
		Predicate<DriveItem> somePre =  newItem ->  prevDriveItems.stream()
				.noneMatch(prevItem ->newItem.id.compareTo(prevItem.id) == 0);     
		 List<DriveItem> newItemsToBeAdded = newDriveItems.stream().parallel().filter(somePre).collect(Collectors.toList());    
		logger.debug("..itemnewlogic.. "+  newItemsToBeAdded.size());
		 return newItemsToBeAdded;
		
	}

	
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
	
	
	private static GraphServiceClient<Request> getGraphClient() {
		final String authorityHost = "https://login.microsoftonline.com";
		logger.debug("...helper constant with okhttpclient ...."+PCHelperConstant.getMSClientId());
		GraphServiceClient<Request> graphClient = null;

		if ((!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0)) {
			logger.debug("....using proxy latest......");	
			// set up proxy
			InetSocketAddress proxyInetAddress = new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort());
			logger.debug("....using proxy latest before createDefault 1bb......"+PCHelperConstant.getProxyHost()+"..pwd..."+PCHelperConstant.getProxyPort()  );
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

		
}
