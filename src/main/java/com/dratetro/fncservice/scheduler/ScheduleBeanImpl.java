/*
 * Runs a background scheduler that keeps the local product, update and message tables in step with
 * a product catalogue JSON and one of three remote sources, then tells the UI and other waiting
 * components when the data is ready. The public ScheduleBean methods start, stop, restart or wake
 * an inner ExecuteService thread. That thread runs init() once and then loops: it refreshes the
 * JSON files, picks a sync path by feature toggle, adjusts the wait interval after failures, and
 * waits on lockObject. Each sync path sets dbReady false on entry; in its finally block it sets
 * dbReady true and notifies the lock objects registered through setObjectToNotify. The shared
 * fncSettings object, the delay field and the static threadActive flag carry state between the
 * thread and the public methods.
 */
package com.dratetro.fncservice.scheduler;

import com.dratetro.fncservice.common.Category;
import com.dratetro.fncservice.common.FNCServiceConnectionEvent;
import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.FncProfile;
import com.dratetro.fncservice.common.FncSettings;
import com.dratetro.fncservice.common.HelperShutdownSingleton;
import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.ProductGroup;
import com.dratetro.fncservice.common.ProductMessage;
import com.dratetro.fncservice.common.ProductUpdate;
import com.dratetro.fncservice.common.Products;
import com.dratetro.fncservice.common.VersionUtilities;
import com.dratetro.fncservice.common.dto.ProductDownloadStatus;
import com.dratetro.fncservice.common.dto.Status;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.MarketplaceOrderItem;
import com.dratetro.fncservice.common.dto.responses.MarketplaceOrderItems;
import com.dratetro.fncservice.common.dto.responses.MyAvidAccountResourcesAllocation;
import com.dratetro.fncservice.common.dto.responses.MyAvidCloudBundlesField;
import com.dratetro.fncservice.common.dto.responses.MyAvidProducts;
import com.dratetro.fncservice.common.dto.responses.MyAvidSubscriptionDownload;
import com.dratetro.fncservice.common.dto.responses.NotYetDownloaded;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.FncServiceException;
import com.dratetro.fncservice.common.exceptions.NoNotificationsForProductException;
import com.dratetro.fncservice.common.exceptions.OfflineModeException;
import com.dratetro.fncservice.common.exceptions.SocketNotificationError;
import com.dratetro.fncservice.common.json.Analytics;
import com.dratetro.fncservice.common.json.Fnc;
import com.dratetro.fncservice.common.json.JsonFile;
import com.dratetro.fncservice.common.json.JsonProduct;
import com.dratetro.fncservice.common.json.JsonProductGroup;
import com.dratetro.fncservice.common.json.NotificationConverter;
import com.dratetro.fncservice.common.serialization.XmlClassSerializer;
import com.dratetro.fncservice.common.service.AnalyticInfoService;
import com.dratetro.fncservice.common.service.ApplicationResources;
import com.dratetro.fncservice.common.service.CleanupService;
import com.dratetro.fncservice.common.service.ProductService;
import com.dratetro.fncservice.common.service.ScheduleBean;
import com.dratetro.fncservice.common.service.USAgentFactory;
import com.dratetro.fncservice.common.utils.CommonAnalytics;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.common.websocket.CssUpdateNotificationData;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.B2BEntitlementDao;
import com.dratetro.fncservice.dao.BundledPluginsDao;
import com.dratetro.fncservice.dao.EntitlementDao;
import com.dratetro.fncservice.dao.FncProfileDao;
import com.dratetro.fncservice.dao.FncSettingsDao;
import com.dratetro.fncservice.dao.NotYetDownloadedDao;
import com.dratetro.fncservice.dao.ProductDao;
import com.dratetro.fncservice.dao.ProductMessageDao;
import com.dratetro.fncservice.dao.ProductUpdateDao;
import com.dratetro.fncservice.dao.PurchasedPluginsDao;
import com.dratetro.fncservice.dao.RowEntitlementsDao;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.entitie.RowEntitlementsEntity;
import com.dratetro.fncservice.dao.service.DatabaseUtils;
import com.dratetro.fncservice.dao.utils.DbLoader;
import com.dratetro.fncservice.event.SendMessageEvent;
import com.dratetro.fncservice.event.publisher.EventPublisher;
import com.dratetro.fncservice.scheduler.json.JsonUpdater;
import com.dratetro.fncservice.service.ApplicationInformationCash;
import com.dratetro.fncservice.service.ManifestService;
import com.dratetro.fncservice.service.impl.Base64;
import com.dratetro.upstream.service.EntitlementService;
import com.dratetro.upstream.service.event.TokenUpdatedEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import isus.INotification;
import isus.INotificationCollection;
import isus.NotificationProperty;
import isus.USAgent;
import isus.UpdateServiceException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.artifact.versioning.VersionRange;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring instantiates this as a component. The scheduler thread it starts is an inner
 * ExecuteService, and the static threadActive flag, not the instance, decides whether
 * executeService starts a new one.
 */
@Component
public class ScheduleBeanImpl implements ScheduleBean {
	public static final Logger logger = LoggerFactory.getLogger(ScheduleBeanImpl.class);
	/**
	 * Used only in run(). When app update validation is ignored, a prefix is chosen by OS name and
	 * FCTEST_PROPERTIES_FILE_NAME is appended, so on Mac OS X the file read is /FCTest.properties
	 * and elsewhere it is C:/FCTest.properties.
	 */
	public static final String FCTEST_PROPERTIES_FILE_PATH_WIN="C:/";
	public static final String FCTEST_PROPERTIES_FILE_PATH_MAC="/";
	public static final String FCTEST_PROPERTIES_FILE_NAME="FCTest.properties";

	/**
	 * Upper bound for the retry counter in run(). After each pass that ends with delay equal to
	 * FNC_FAILED_UPDATE_INTERVAL_MIN the counter grows; when it reaches 4, which exceeds 3, it
	 * resets and restoreDelay brings back the catalogue interval.
	 */
	public static final int MAX_ATTEMPTS_AFTER_FNC_FAILED_UPDATE = 3;
	/**
	 * Wait in minutes after a failed sync. It is static and mutable because run() sets it to 3
	 * when its toggle is on. The sync methods compare delay against it to recognise a retry pass.
	 */
	public static int FNC_FAILED_UPDATE_INTERVAL_MIN = 15;

	/**
	 * Receives the FNCServiceConnectionEvent that every sync path builds, published once per pass
	 * from that path's finally block.
	 */
	@Autowired
	ApplicationInformationCash informationCash;

	@Autowired
	private ProductDao productDao;
	@Autowired
	private EntitlementDao entitlementDao;
	@Autowired
	private RowEntitlementsDao rowEntitlementsDao;
	@Autowired
	private PurchasedPluginsDao purchasedPluginsDao;
	@Autowired
	private BundledPluginsDao bundledPluginsDao;
	@Autowired
	private ProductUpdateDao productUpdateDao;
	@Autowired
	private ProductMessageDao productMessageDao;
	@Autowired
	private NotYetDownloadedDao notYetDownloadedDao;
	@Autowired
	private ApplicationResources applicationResources;
	@Autowired
	private CleanupService cleanupService;
	@Autowired
	private FncSettingsDao fncSettingsDao;

	@Autowired
    private DbLoader dbLoader;
	@Autowired
	private USAgentFactory usAgentFactory;
	@Autowired
	private ProductService productService;
	@Autowired
	private AnalyticInfoService analyticInfoService;
	@Autowired private DatabaseUtils databaseUtils;
	@Autowired private ManifestService manifestService;
	@Autowired	 private EntitlementService entitlementService;
    @Autowired EventPublisher eventPublisher;
    /**
     * Injected by bean name, so this field gets the bean registered as accountDaoCached rather
     * than whichever AccountDao would be picked by type.
     */
    @Resource(name="accountDaoCached") private AccountDao accountDao;
    @Autowired private UpstreamLinksDao upstreamLinksDao;
    @Autowired private B2BEntitlementDao b2BEntitlementDao;
    @Autowired private ToggleFeature toggleFeature;
    @Autowired private FncProfileDao fncProfileDao;

    /**
     * True while a sync pass is running in online state. Each sync path sets it after
     * isOnlineState succeeds and clears it in its inner finally. It is volatile because the
     * scheduler thread writes it while callers of isDatabaseUpdating on other threads read it.
     */
    private volatile boolean started = false;

	/**
	 * Reports dbReady, which each sync path lowers on entry and raises in its inner finally. A
	 * caller therefore sees false for the whole of a pass, even a pass that ends in error.
	 */
	@Override
	public boolean isDbReady() {
		return dbReady;
	}

	/**
	 * Returns the Fnc most recently built by init() or a sync pass; it is null until the scheduler
	 * thread has built one.
	 */
	@Override
	public Fnc getFnc() {
		return outfnc;
	}

	/**
	 * Returns the live map filled by collectApplicationManagerAnalytics, not a copy, so callers
	 * see later additions and their own changes land in it.
	 */
	@Override
	public Map<String, String> getCommonAnalyticsInfo() {
		return commonAnalyticsInfo;
	}

	/**
	 * Reads hardware and OS details through CommonAnalytics, logs each one, keeps the usable ones
	 * in commonAnalyticsInfo and stores them as an FncProfile. It returns early, storing nothing,
	 * when the user has not allowed system data collection or the wrapper did not load. run()
	 * calls it once, before the scheduler loop starts.
	 */
	private void collectApplicationManagerAnalytics() {

		if (!applicationResources.isAllowCollectSystemAndUsageData()) {
			return;
		}

		//Getting information about OS and Hardware
		CommonAnalytics commonAnalyticsWrapper = new CommonAnalytics();

		if (!commonAnalyticsWrapper.isLoaded()) {
			return;
		}

		// Empty strings and -1 act as "not read" markers; the checks below store only the fields
		// that moved away from them.
		String manufacturer = "", cpuName = "", gpuName = "", osVersion = "", model = "";
		int cpuAmount = -1, cpuSpeed = -1, ram = -1, numberOfScreens = -1;

		// All reads share one try. An exception in one getter skips every getter after it, while
		// the values already read are kept and stored below.
		try {
			//OS Version and Hardware info
			manufacturer = commonAnalyticsWrapper.getManufacturer();
			logger.info("\"Machine_Brand\": \"" + manufacturer + "\"");
			cpuName = commonAnalyticsWrapper.getCPUName();
			logger.info("\"Processor_Name\": \"" + cpuName + "\"");
			gpuName = commonAnalyticsWrapper.getGPUName();
			logger.info("\"Graphics_Card\": \"" + gpuName + "\"");
			osVersion = commonAnalyticsWrapper.getOSVersion();
			logger.info("\"OS_Version\": \"" + osVersion + "\"");
			model = commonAnalyticsWrapper.getModel();
			logger.info("\"Model_Name\": \"" + model + "\"");
			cpuAmount = commonAnalyticsWrapper.getCPUAmount();
			logger.info("\"Num_Processors\": \"" + String.valueOf(cpuAmount) + "\"");
			cpuSpeed = commonAnalyticsWrapper.getCPUSpeed();
			logger.info("\"CPU_Speed\": \"" + String.valueOf(cpuSpeed) + "\"");
			ram = commonAnalyticsWrapper.getRAM();
			logger.info("\"Total_Memory\": \"" + String.valueOf(ram) + "\"");
			numberOfScreens = commonAnalyticsWrapper.getScreens();
			logger.info("\"Number_of_Monitors\": \"" + String.valueOf(numberOfScreens) + "\"");

		}
		catch (Exception ex) {
			ExceptionLogger.logError(logger, ex);
		}

		// Entries are only ever added, never removed, so a key written on an earlier call keeps
		// its old value when the current read fails.
		if (!osVersion.isEmpty()) {
			commonAnalyticsInfo.put("OS_Version", osVersion);
		}

		if (!manufacturer.isEmpty()) {
			commonAnalyticsInfo.put("Machine_Brand", manufacturer);
		}

		if (!model.isEmpty()) {
			commonAnalyticsInfo.put("Model_Name", model);
		}

		if (!cpuName.isEmpty()) {
			commonAnalyticsInfo.put("Processor_Name", cpuName);
		}

		if (!gpuName.isEmpty()) {
			commonAnalyticsInfo.put("Graphics_Card", gpuName);
		}

		if (cpuAmount != -1) {
			commonAnalyticsInfo.put("Num_Processors", String.valueOf(cpuAmount));
		}

		if (cpuSpeed != -1) {
			commonAnalyticsInfo.put("CPU_Speed", String.valueOf(cpuSpeed));
		}

		if (ram != -1) {
			commonAnalyticsInfo.put("Total_Memory", String.valueOf(ram));
		}

		if (numberOfScreens != -1) {
			commonAnalyticsInfo.put("Number_of_Monitors", String.valueOf(numberOfScreens));
		}

		//Putting common analytics to database under the "avid data" profile

		String productGUID = "{D1245AA9-3299-0245-1CC7-603D4DE332AA}";
		// The profile is built under a fixed name and code, so every call writes the same profile
		// row.
		FncProfile fncProfile = new FncProfile("avid data", productGUID);

		if (commonAnalyticsInfo != null && !commonAnalyticsInfo.isEmpty()) {
			fncProfile.getAnalyticInfo().putAll(commonAnalyticsInfo);
			logger.info("Common analytics added to database");
		}

		//In case if "{D1245AA9-3299-0245-1CC7-603D4DE332AA}" is not in db yet - we will create it.
		//And in case if it is already in db - we will overwrite it.
		fncProfileDao.insert(fncProfile);
	}

	/**
	 * Starts the download of one update if it has not started yet, or logs its progress if it is
	 * already running; any other status does nothing. The status is read once, before download()
	 * is called, so a download started by this call is not logged in the same call.
	 * FncServiceException is logged, not thrown.
	 */
	private void downloadUpdatesById(String updateId) {
		try {
			ProductDownloadStatus status = productService.getProductDownloadProgress(updateId);
			if (status.getStatus().equals(Status.NOT_STARTED)) {
				productService.download(updateId);
			}
			if (status.getStatus().equals(Status.STARTED) || status.getStatus().equals(Status.IN_PROGRESS)) {
				ProductDownloadStatus productDownloadProgress = productService.getProductDownloadProgress(updateId);
				logger.info(productDownloadProgress.toString());
			}
		} catch (FncServiceException e) {
			logger.error(e.toString());
		}
	}

    /*
     * Additional functionality
     * - scheduler to update information from fnc every provided interval.
     * - utilities to handle json
     */

	private boolean dbReady = false;
	/**
	 * Static and volatile so that stopService, called on any thread, ends the loop in run().
	 * executeService uses it to refuse a second start, and getProductsUpdate and
	 * getProductsMessage check it to cut a product scan short during shutdown.
	 */
	private static volatile boolean threadActive = false;
	/**
	 * The Fnc handed to callers of getFnc; the inner thread reassigns it each time it regenerates
	 * its own fnc.
	 */
	private Fnc outfnc;
	/**
	 * Set by updateAnyway(). When run() reaches its wait with this flag true, it skips that one
	 * wait, starts the next pass at once and then clears the flag. This covers a call made while a
	 * pass is running, when the notifyAll in updateDb finds no thread waiting.
	 */
	private boolean updateAnyway = false;

	/**
	 * Monitors registered by other components through setObjectToNotify; notifyAllLockObjects
	 * wakes each of them at the end of every sync pass.
	 */
	private Collection<Object> lockObjectCollection = new ArrayList<Object>();
	/**
	 * Prefix that marks a part number inside a product's comma-separated entitlement id, as in
	 * "P/N:123".
	 */
	private static String partNumberIdentifier = "P/N:";

	/**
	 * Shared monitor. The scheduler thread waits on it between passes, and updateDb calls
	 * notifyAll on it to cut that wait short. ExecuteService receives this same object through its
	 * constructor.
	 */
	private Object lockObject = new Object();
	/**
	 * Product codes read from the test properties file in run(). A listed product keeps its
	 * updates even when no entitlement matches it. The field stays null when the file is absent or
	 * validation is not ignored.
	 */
	private Properties listOfTestProducts = null;
	/**
	 * Hardware and OS values keyed by analytics field name, such as OS_Version or Total_Memory.
	 */
	private Map<String, String> commonAnalyticsInfo = new HashMap<String, String>();

	private ExecuteService thread;
	private boolean newDb = false;
	private static Gson gson = new Gson(); //this gson is an gson for parse marketplace order items from database
	/**
	 * Raw JSON of the marketplace order items seen last time. updateMarketplaceOrderItemsMap
	 * compares against it and skips re-parsing when the stored value has not changed.
	 */
	private String rowEntitlements = null;
	/**
	 * Order items keyed by SKU. Lookups use an entitlement with its "P/N:" prefix removed, and the
	 * item found supplies the pid and mid of product updates.
	 */
	private Map<String, MarketplaceOrderItem> marketplaceOrderItemsMap = new HashMap<String, MarketplaceOrderItem>();

	// myAvid
	private String myAvidUrl = null;
	/**
	 * Marks a sync requested through updateDb or updateAnyway. It lets a retry pass still fetch
	 * entitlements. synchronizeDatabaseAndServer and synchronizeFromMyAvid clear it once they
	 * reach their product loop.
	 */
	private boolean syncInitiatedFromUI = false;

    /*
     * DTO
     */
	FncSettings fncSettings = new FncSettings();

    /*
     * ScheduleBean interface methods
     */

	@Override
	public boolean isDatabaseUpdating() {
		// Returns started, which is true only while a sync pass is running online, not merely
		// while the scheduler thread is alive.
		logger.info("is database is updating");
		return started;
	}

	@Override
	public boolean startService() {
		// Starts the scheduler thread unless threadActive is already set, and returns false in
		// that case.
		return executeService();
	}

	/**
	 * Same as updateDb, but also sets updateAnyway. The next wait in run() is then skipped even if
	 * the scheduler is busy when this is called and misses the notify.
	 */
	@Override
	public synchronized boolean updateAnyway() {
		logger.info("Force database update (update anyway)");
		updateAnyway = true;
		syncInitiatedFromUI = true;
		return updateDb();
	}

	/**
	 * Wakes the scheduler thread from its timed wait so that a new pass starts now. The notifyAll
	 * must run while lockObject is held, otherwise Java throws IllegalMonitorStateException.
	 * Returns true whenever a thread has been created, whether or not it was waiting at that
	 * moment.
	 */
	@Override
	public synchronized boolean updateDb() {
		logger.info("Force database update");
		boolean updated = false;
		syncInitiatedFromUI = true;
		synchronized (lockObject) {
			try {
				if (thread != null) {
					lockObject.notifyAll();
					updated = true;
				}				
			} catch (IllegalMonitorStateException e) {
				logger.info("Force database update - ERROR. IllegalMonitorStateException");
				throw new IllegalMonitorStateException(e.getMessage());
			}
		}
		logger.info("Force database update has been done");
		return updated;
	}

	/**
	 * Marks the data as not ready, stops any running scheduler thread and waits for it, then
	 * starts a fresh one, which runs init() again. It is synchronized, so it cannot interleave
	 * with updateDb or another restart on this instance.
	 */
	@Override
	public synchronized boolean restartService() {
		logger.info("Restart service");
		dbReady = false;
		if (threadActive) {
			stopService();
			logger.info("Service has been stopped");
		}
		return executeService();
	}

	/**
	 * Creates and starts a new ExecuteService sharing lockObject when no thread is active. The
	 * flag is set before start(), so the loop condition in run() is already true when the thread
	 * begins.
	 */
	private boolean executeService() {
		boolean executionResult = true;
		if (!threadActive) {
			threadActive = true;
			thread = new ExecuteService(lockObject);
			thread.start();
			logger.info("service has been started");
		} else {
			executionResult = false;
		}
		return executionResult;
	}

	/**
	 * Clears threadActive first, so the loop in run() exits after its current step. It then
	 * interrupts the thread to break a wait and blocks until the thread reports itself inactive.
	 * If no thread was ever created, the method returns at once.
	 */
	@Override
	public void stopService() {
		threadActive = false;
		if (thread != null) {
			thread.stopThread();
			logger.info("waiting until service will stop");
			// Polls every 100 ms. The loop ends only when run() sets active to false at its very
			// end, so a long product sync keeps the caller blocked until that pass finishes.
			while(isActiveService()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					logger.error(e.toString());
				}
			}
			logger.info("service has been stopped");
		}
	}

	/**
	 * Asks the entitlement service to send a database refresh message; any exception is logged and
	 * swallowed.
	 */
	@Override
	public void sendDatabaseRefresh() {
		try {
			entitlementService.sendDatabaseRefresh();
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
		}
	}

	/**
	 * Reports the active flag of the current scheduler thread. thread is assigned only by
	 * executeService, so this expects startService or restartService to have run first.
	 */
	@Override
	public boolean isActiveService() {
		return thread.isActive();
	}

    /*
     * FNC scheduler inner thread
     */
	private class ExecuteService extends Thread{
		/**
		 * Products from the catalogue JSON, read at the start of each sync pass and compared by
		 * product code and FNC version against the product table.
		 */
		private List<JsonProduct> jsonProductList;
		/**
		 * The real worker thread. start() wraps this Runnable in a new Thread and keeps it here,
		 * so the interrupt from stopThread reaches the thread that runs run(). The ExecuteService
		 * object itself is never started as a thread.
		 */
		private volatile Thread thread;
		/**
		 * True from the first pass of the loop until run() returns; stopService polls it through
		 * isActiveService.
		 */
		private boolean active = false;
		private Object lockObject;
		JsonFile jsonFile;
		private Fnc fnc = null;
		private Analytics analytics = null;
		/**
		 * Minutes to wait between passes. It is set from the catalogue interval, lowered by
		 * setDelayIfError after failures and restored by restoreDelay; run() forces a minimum of 1
		 * after init.
		 */
		private int delay;
		/**
		 * Number of passes completed while delay equalled FNC_FAILED_UPDATE_INTERVAL_MIN. It is
		 * reset to 0 after any pass with a different delay and after the limit is passed.
		 */
		private int numberOfAttemptsAfterFncFailedUpdate = 0;

		public ExecuteService(Object lockObject) {
			this.lockObject = lockObject;
		}

		/**
		 * Each call creates and starts another Thread over this Runnable; executeService calls it
		 * once per ExecuteService.
		 */
		@Override
		public void start() {
			thread = new Thread(this);
			thread.start();
		}

		/**
		 * Interrupts the worker thread. If the thread is waiting on lockObject, the wait throws
		 * InterruptedException, which run() catches before it rechecks threadActive. This assumes
		 * start() has run, since the field is null before that.
		 */
		public void stopThread() {
			thread.interrupt();
		}

		public boolean isActive() {
			return active;
		}

		/*
		 * myAvid
		 */
		public String readStringField(JSONObject jsonObj, String fieldName) {
			// Returns the field's toString, or null when the key is absent or mapped to null.
			Object obj = jsonObj.get(fieldName);
			if (obj != null) {
				return obj.toString();
			} else {
				return null;
			}
		}

		/**
		 * Runs once when the thread starts, and again in the loop while fnc is still null. It
		 * builds fnc and analytics from the database and records the JSON db version in the
		 * manifest. It then chooses the products API endpoints, reloads the database when the JSON
		 * schema version is newer, and sends the stored token and entitlements to socket clients.
		 * In run(), a JsonSyntaxException from here keeps the thread alive; other exceptions end
		 * it.
		 */
		private void init() throws Exception {
			fnc = databaseUtils.generateFnc();
			outfnc = fnc;
			String server = outfnc.getAvidEntitlementsServer();
			logger.info("Current upstream address is " + server);
			analytics = databaseUtils.generateAnalytics();
			manifestService.addAttributeToManifest("jsonDbVersion", fnc.getDbVersion());
			//TODO this behaviour is not clean enough, should not depend on FNC profile. We should find better way for myAvid API endpoint sync
			//TODO and instead of FNC API should use special myAvid FTF feature
			//myAvid
			if (toggleFeature.FTFGetToggle("/Application Manager/My Avid API")) {
				logger.info("Current source of product updates is My Avid API");
				// The production endpoints are chosen only when the upstream server string,
				// compared in lower case, contains the first marker and not the second. Any other
				// value, including null, selects the staging endpoints.
				if (server != null &&
					server.toLowerCase().contains("everywhere.vendor.example") &&
					!server.toLowerCase().contains("aestg")) {
					// PROD
					myAvidUrl = "https://api.vendor.example/applicationmanager/Products/Products";
					entitlementService.setMyAvidUpdateSecuredLinksUrl("https://api.vendor.example/applicationmanager/Products/Downloads");
					entitlementService.setAvidAPIUpdateProfileUrl("https://api.vendor.example/applicationmanager/User/UpdateProfile");
			        entitlementService.setAvidAPIAutoRenewToggleUrl("https://api.vendor.example/applicationmanager/Products/ToggleAutoRenew");
					logger.info("Production My Avid API endpoints loaded");
				} else {
					// STAGING
					myAvidUrl = "https://apitest.vendor.example/applicationmanager/Products/Products";
					entitlementService.setMyAvidUpdateSecuredLinksUrl("https://apitest.vendor.example/applicationmanager/Products/Downloads");
					entitlementService.setAvidAPIUpdateProfileUrl("https://apitest.vendor.example/applicationmanager/User/UpdateProfile");
			        entitlementService.setAvidAPIAutoRenewToggleUrl("https://apitest.vendor.example/applicationmanager/Products/ToggleAutoRenew");
					logger.info("Staging My Avid API endpoints loaded");
				}
			} else {
				logger.info("Current source of product updates is FNC");
			}

			if (toggleFeature.FTFGetToggle("/Application Manager/My Avid API Extended Logging")) {
				logger.info("Extended logging enabled for My Avid API functionality");
			}

			String versionFromJson = fnc.getVersion();
			// The stored json_version is seeded from the JSON on first run. On a fresh database
			// the two versions compared below are therefore equal, and only the db_version test
			// can trigger a reload.
			FncSettings versionFromSettings = fncSettingsDao.findByKey("json_version");
			String versionStringFromDb = "";
			if (versionFromSettings == null) {
				versionFromSettings = new FncSettings();
				versionFromSettings.setKey("json_version");
				versionFromSettings.setValue(versionFromJson);
				fncSettingsDao.insert(versionFromSettings);

				newDb = true;
			}
			else {
				String value = versionFromSettings.getValue();

				if (value != null && !value.equals(""))
				{
					newDb = false;
				}
			}

			versionStringFromDb = versionFromSettings.getValue();

			// Versions become int arrays split on dots, so "3.12.1" gives [3, 12, 1]. A null
			// string counts as "1.0". A non-numeric part throws NumberFormatException, which run()
			// turns into STATE 3.
			List<String> versionFromJsonAsList = getVersionAsListOfSubversions(versionFromJson);
			List<String> versionFromDbAsList = getVersionAsListOfSubversions(versionStringFromDb);

			int[] verFromJson = convertVersionListToArray(versionFromJsonAsList);
			int[] verFromDb = convertVersionListToArray(versionFromDbAsList);

			// DB part, work with DB schema version, if it is changed - reload DB
			String dbVersionFromJsonAsString = fnc.getDbVersion();
			FncSettings dbVersionFromSettings = fncSettingsDao.findByKey("db_version");
			String dbVersionFromDb = "";
			if (dbVersionFromSettings != null)
				dbVersionFromDb = dbVersionFromSettings.getValue();
			else
					dbVersionFromSettings = new FncSettings();
			List<String> dbVersionFromJsonAsList = getVersionAsListOfSubversions(dbVersionFromJsonAsString);
			List<String> dbVersionFromDbAsList = getVersionAsListOfSubversions(dbVersionFromDb);
			int[] dbVerFromJson = convertVersionListToArray(dbVersionFromJsonAsList);
			int[] dbVerFromDb = convertVersionListToArray(dbVersionFromDbAsList);
			// the DB is reloaded only if the major json versions are the same
			if (verFromJson[0] != verFromDb[0])
				logger.info("major versions of json from db and from downloaded json file are different. Reloading of db can be damaged.");
			// Reloads only when the JSON schema version is later and the major JSON versions
			// agree. Example: stored db_version "1.4", JSON db version "1.5" and both json_version
			// majors equal to 2. Then [1,5] is later than [1,4], so the cache folder is cleared
			// and the database reloaded. With no stored db_version the stored array is empty, and
			// isVersionLater returns true for any non-empty JSON version.
			if (isVersionLater(dbVerFromJson, dbVerFromDb) && (verFromJson[0] == verFromDb[0])) {
				applicationResources.clearCacheFolder();
				logger.info("Reload of DB...");
				// STATE is written as 4 before loadDb and as 0 after it, so a failure during the
				// load leaves 4 in the settings. json_version is rewritten from the JSON in
				// normalised form, so "2.05" is stored as "2.5".
				fncSettings.setKey("STATE");
				fncSettings.setValue("4");
				fncSettingsDao.insert(fncSettings);
				dbLoader.loadDb();
				versionFromSettings.setKey("json_version");
				versionFromSettings.setValue(convertArrayToString(verFromJson) );
				fncSettingsDao.insert(versionFromSettings);
				fncSettings.setKey("STATE");
				fncSettings.setValue("0");
				fncSettingsDao.insert(fncSettings);
			}
			// init upstream server attributes
			Account account = accountDao.findAuthenticated();
			// Starts as the null token from Account so that, when no account is authenticated, the
			// fallback below still has a token to send.
			Token token = Account.getNullToken();
			boolean isTokenSent = false;
			List<SocketNotificationError> errors = new ArrayList<SocketNotificationError>();
			// Service URIs are sent first. OfflineModeException here only marks offline mode; any
			// other failure in this block records SCHEDULE_BEAN_INIT_ERROR, so the fallback also
			// sends empty entitlements.
			try {
				boolean offlineMode = false;
				try {
					entitlementService.sendServiceURIsBySocket();
				} catch (OfflineModeException e) {
					offlineMode = true;
					logger.info("Scheduler initialization: can't retrieve service URIs in offline mode");
				}
				if (account != null) {
					// TODO don't use constants directly
					token = account.getTokenByName("avidAccessToken");
					if (token != null) {
						String urlCurrentToken = upstreamLinksDao.findByServiceName("avid-auth:token-current").getAddress();
						token.setUrlCurrentToken(urlCurrentToken);
						// In offline mode the token is sent without a validity check. Online, only
						// a valid token is sent, together with the entitlements and a
						// TokenUpdatedEvent.
						if (offlineMode || token.isTokenValid()) {
							entitlementService.sendTokenBySocket(account, token);
							entitlementService.sendEntitlementsBySocket(account);
							logger.info("Valid token was sent");
							eventPublisher.publishEvent(TokenUpdatedEvent.class, token);
							isTokenSent = true;
						}
					}
				}
			} catch(Exception e) //TODO give more specific type to the exception, Exception is too general
			{
				errors.add(SocketNotificationError.SCHEDULE_BEAN_INIT_ERROR);
				logger.warn("URI list is not ready");
				ExceptionLogger.logError(logger, e);
			}
			// Runs when no valid token went out. A token tied to an account is stored with value
			// "0" and subscribers are told. The token is then sent with any collected errors, and
			// if there was an error an empty entitlement list is sent as well.
			if (!isTokenSent) {
				boolean notifyWebsocketSubscribers = false;
				if (token != null && token.getAccountId() != null) {
					token.setValue("0");
					entitlementService.insertTokenIntoDatabase(token);
					logger.info("Null token was sent from ScheduleBean");
					notifyWebsocketSubscribers = true;
				}
				entitlementService.sendTokenBySocket(account, token, errors, notifyWebsocketSubscribers);
				if (errors.size() > 0) {
					entitlementService.sendEmptyEntitlementsBySocket();
				}
			}
			entitlementService.fetchUserAgent();
			// The notification server URL set here is the one agent.register uses later in the
			// sync passes.
			usAgentFactory.setNotificationServerUrl(fnc.getFncServer());
		}

		/**
		 * Returns the first item of the product's entitlement id that the user holds, or null.
		 * Whitespace is removed and the id split on commas. An item with the "P/N:" prefix is
		 * checked by part number against purchased plugins, then bundled plugins, then B2B part
		 * numbers; any other item is checked against entitled, unexpired products. An empty id
		 * gives null, and a null id throws inside the try, which also gives null.
		 */
		private String checkForEntitledProducts(String entitlementID, Set<String> entitledProducts,
											   Set<String> entitledPlugins, Set<String> bundledPlugins, Set<String> b2bPartNumbers) {
			String prodEntitled = null;
			try {
				if (entitlementID.length() > 0) {
					// Example: " P/N:123, ProdA" becomes ["P/N:123", "ProdA"]. If 123 is a
					// purchased plugin the result is "P/N:123"; if it is only a B2B part number
					// the result is "123"; if neither matches but ProdA is entitled, the result is
					// "ProdA".
					entitlementID = entitlementID.replaceAll("\\s","");
					String entitlementArray[] = entitlementID.split(",");
					for (String entitlement: entitlementArray) {
						if (entitlement.startsWith(partNumberIdentifier)) {
							String partNumber = entitlement.substring(partNumberIdentifier.length());
							if (entitledPlugins.contains(partNumber)) {
							    prodEntitled = entitlement;
							    break;
                            }
							if (bundledPlugins.contains(partNumber)) {
								prodEntitled = entitlement;
								break;
							}
							// Only a B2B match drops the prefix, so callers get a bare part number
							// in that case. Both forms still find the order item, because the
							// lookups strip "P/N:" again.
							if (b2bPartNumbers != null) {
								if (b2bPartNumbers.contains(partNumber)) {
									prodEntitled = entitlement.replaceAll("P/N:", "");
									break;
								}
							}
						} else {
							if (entitledProducts.contains(entitlement)) {
								prodEntitled = entitlement;
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			return prodEntitled;
		}

		/**
		 * Refreshes marketplaceOrderItemsMap from the account's stored MARKETPLACE_ORDER_ITEMS
		 * value, re-parsing only when the raw string differs from rowEntitlements.
		 */
		private void updateMarketplaceOrderItemsMap(Account account) {
			RowEntitlementsEntity rowEntitlementsEntity = rowEntitlementsDao.findByAccountIdAndKey(account.getId(), "MARKETPLACE_ORDER_ITEMS");
			if (rowEntitlementsEntity != null) {
				// rowEntitlements is updated before parsing, so a value that fails to parse is not
				// retried until the stored string changes.
				if (rowEntitlements == null || !rowEntitlements.equals(rowEntitlementsEntity.getValue())) {
					rowEntitlements = rowEntitlementsEntity.getValue();
					//build map
					try {
						MarketplaceOrderItems marketplaceOrderItems = gson.fromJson(rowEntitlements, MarketplaceOrderItems.class);
						// The map is cleared only after Gson parsing succeeds, so a
						// JsonSyntaxException keeps the previous map. A null response list throws
						// after the clear and leaves the map empty.
						marketplaceOrderItemsMap.clear();
						for (MarketplaceOrderItem orderItem: marketplaceOrderItems.getResponse()) {
							marketplaceOrderItemsMap.put(orderItem.getSKU(), orderItem);
						}
					} catch (JsonSyntaxException e) {
						ExceptionLogger.logError(logger, e, "Can't parse raw order items for account");
					} catch (NullPointerException e) {
						ExceptionLogger.logError(logger, e, "NullPointerException occurred during fill of order items map");
					}
				}
			} else {
				// When no value is stored, only the cached string is reset; the existing map
				// entries are kept.
				rowEntitlements = null;
			}
		}

		/**
		 * Local endpoint that reports which products have new data; getProductListToUpdate posts
		 * to it.
		 */
		final private String fncServiceAddress = "http://127.0.0.1/fnc/getProduct";
		/**
		 * Settings key under which the requestTime returned by that endpoint is saved and then
		 * sent back on the next request.
		 */
		final private String fncTimeUploadConstant = "lastRequestTime";

		/**
		 * Builds a comma-separated list of product JSON objects that keep only productCode and
		 * fncVersion. Example: two products give ",{a},{b}"; deleting the first comma leaves
		 * "{a},{b}". With an empty list there is no comma, so indexOf returns -1 and deleteCharAt
		 * throws StringIndexOutOfBoundsException.
		 */
		private String getProductsJsonForFncService(List<Product> productList) {
			StringBuilder productsJsonBuilder = new StringBuilder();
			for (Product product: productList) {
				Gson gson = new GsonBuilder().create();
				JsonObject jObj = (JsonObject)gson.toJsonTree(product);
				// Iterates over a copy of the entries, because removing from the JsonObject while
				// iterating its own entry set would throw ConcurrentModificationException.
				for(Map.Entry<String, JsonElement> entry:new ArrayList<>(jObj.entrySet())) {
				    if (!entry.getKey().equals("productCode") && !entry.getKey().equals("fncVersion"))
				    jObj.remove(entry.getKey());
				}
				productsJsonBuilder.append(",");
				productsJsonBuilder.append(jObj.toString());
			}
			productsJsonBuilder.deleteCharAt(productsJsonBuilder.indexOf(","));
			return productsJsonBuilder.toString();
		}

		/*
		 * Example: products=[{"productCode":"{72AF8E4D-3C47-2CB7-FC4A-5734A4454022}","fncVersion":"projectpublish"}]&lastRequestTime=0
		 */
		private String formatParametersForFncRequest(List<Product> productList) throws Exception {
			// Builds the POST body. lastRequestTime is empty when no time has been saved yet,
			// which gives a body ending in "&lastRequestTime=".
			StringBuilder parametersBuilder = new StringBuilder();
			try {
				parametersBuilder.append("products=[");
				parametersBuilder.append(getProductsJsonForFncService(productList));
				parametersBuilder.append("]");

				parametersBuilder.append("&lastRequestTime=");
				FncSettings analyticsDateSettings = fncSettingsDao.findByKey(fncTimeUploadConstant);
				String lastRequestTime = "";
				if (analyticsDateSettings != null) {
					lastRequestTime = analyticsDateSettings.getValue();
				}
				parametersBuilder.append(lastRequestTime);

			} catch (Exception ex) {
				throw ex;
			}

			return parametersBuilder.toString();
		}

		/*
		 * 
		 * Example for response from FNC Service:
		 * {
		 * 	"products": [{
		 * 		"productCode":"{72AF8E4D-3C47-2CB7-FC4A-5734A4454022}",
		 * 		"fncVersion":"projectpublish"
		 * 	}],
		 * 	"requestTime": "..."
		 * }
		 */
		private List<Product> getProductListToUpdate(List<Product> productList) throws Exception {
			// Posts the product list to the local endpoint and returns the products it names,
			// matched back to the given list by both product code and FNC version. On a 200
			// response the returned requestTime is saved for the next request. Any other response
			// code, and any I/O or parse failure, throws; the caller then refreshes every product.
			List<Product> productsListToUpdate = new ArrayList<>();
			try {
		        JSONParser parser = new JSONParser();
		        URL serviceUrl = new URL(fncServiceAddress);
				HttpURLConnection connection = (HttpURLConnection) serviceUrl.openConnection();
		        connection.setRequestMethod("POST");
		        connection.setDoOutput(true);
		        
				String parameters = formatParametersForFncRequest(productList);
		        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			    wr.writeBytes(parameters);
			    wr.flush();
			    wr.close();

			    int responseCode = connection.getResponseCode();
			    // Only 200 is accepted. The body is read line by line, with line breaks dropped,
			    // before it is parsed as JSON.
			    if (responseCode == 200) //The request has succeeded.
			    {
			    	BufferedReader in = new BufferedReader(
			                new InputStreamReader(connection.getInputStream()));
			        String inputLine;
			        StringBuffer responseBuffer = new StringBuffer();

			        while ((inputLine = in.readLine()) != null) {
			        	responseBuffer.append(inputLine);
			        }
			        in.close();
			        String response = responseBuffer.toString();
			        
			        JSONObject responseJson = (JSONObject) parser.parse(response);
			        String responseTime = (String) responseJson.get("requestTime");
			        // Save time of upload.
		    		if (responseTime == null) {
		    			responseTime = "";
		    		}
		    		// Saved as an empty string when the response has no requestTime, so the next
		    		// request then sends an empty time.
		    		FncSettings analyticsUploadTimeSettings = new FncSettings(fncTimeUploadConstant, responseTime);
		    		fncSettingsDao.insert(analyticsUploadTimeSettings);
		    		
			        JSONArray fncProductsToUpdate = (JSONArray) responseJson.get("products");
		        	if (fncProductsToUpdate != null) {
		        		for(Object singleJsonProduct : fncProductsToUpdate) {
		        			JSONObject productJsonObject = (JSONObject) singleJsonProduct;
		        			String productCode = productJsonObject.get("productCode").toString();
		        			String fncVersion = productJsonObject.get("fncVersion").toString();
		        			// Every input product with the same code and version is added, so a
		        			// product listed twice in the input appears twice in the result.
		        			for (Product product: productList) {
		        				if (product.getFncVersion().equals(fncVersion) && product.getProductCode().equals(productCode)) {
		        					productsListToUpdate.add(product);
		        				}
		        			}
		        		}
		        	}  
			    } else {
			        throw new Exception("Invalid request, respose code: " + String.valueOf(responseCode));
			    }

			} catch (Exception ex) {
				throw ex;
			}

			return productsListToUpdate;
		}

		/*
		 * This version of method supposes asking the FNC microservice which updates should be refreshed
		 * If the request fails, the whole product list should be refreshed
		 * 
		 */
		private void synchronizeProductsFromFNCService() {
			// Sync path used when the Platform Service FNC toggle is on. Unlike
			// synchronizeDatabaseAndServer, it fetches entitlements on every pass and runs the
			// entitlement filter first. It then registers and queries only the products named by
			// getProductListToUpdate, or every entitled product when that call fails.
			// syncInitiatedFromUI is not cleared on this path.
			dbReady = false;
			applicationResources.getResourcesDirectory();
			FNCServiceConnectionEvent fncServiceConnectionEvent = new FNCServiceConnectionEvent();
			USAgent agent = new USAgent();
			String language = applicationResources.getWinFormatLocalizationID();
			String system = "Default";
			boolean isUnknownOrConnectionErrorHappened = false;
			try {
				// When offline, nothing in this block runs. The finally blocks still mark the data
				// ready, notify waiters and set the delay again from the stored DATABASE_INITIATED
				// value.
				if (entitlementService.isOnlineState()) {
					started = true;
					
					entitlementService.sendDatabaseRefreshInitiated();
					analytics = databaseUtils.generateAnalytics();
					logger.info("reading from fnc object");
					fnc = databaseUtils.generateFnc();
					outfnc = fnc;
					
					jsonProductList = fnc.getProducts();

					Products productListFromDatabase = productDao.findAll();

					agent.setProductBaseDir(applicationResources.getCacheDirectory());
					logger.info(agent.getDatabaseDir());

					// The agent keeps one "<name>.properties" file per registered product in its
					// database directory. The base names collected here show which product codes
					// already have a cache. File.list returns null for a missing directory, so the
					// loop then throws and the pass goes to the outer catch.
					File cachePath = new File(agent.getDatabaseDir());
					String[] cachesFiles = cachePath.list();
					Set<String> caches = new HashSet<String>();
					for (String cacheFile : cachesFiles) {
						if (cacheFile.endsWith(".properties")) {
							caches.add(cacheFile.split("\\.")[0]);
						}
					}
					// get and update json_version from fnc object
					Fnc fncFromJson = databaseUtils.generateFnc();
					// The JSON version is normalised through the int array before it is stored, so
					// "2.05.0" is saved as "2.5.0".
					int[] currentJsonVersion = convertVersionAsStringToArray(fncFromJson.getVersion());

					FncSettings jsonVersionFncSetting = new FncSettings();
					jsonVersionFncSetting.setKey("json_version");
					String currentJsonVersionAsString = convertArrayToString(currentJsonVersion);
					jsonVersionFncSetting.setValue(currentJsonVersionAsString);
					fncSettingsDao.insert(jsonVersionFncSetting);

					Account account = accountDao.findAuthenticated();
					Token token = entitlementService.getTokenByAccount(account);
						
					// Entitlements are fetched only with a valid token. A failure there is logged,
					// and the pass continues with the entitlement sets already stored.
					if (token.isTokenValid()) {
						try {
							account = entitlementService.retrieveAndShareEntitlementsForAccount(account, true);
							if (account != null) {
								updateMarketplaceOrderItemsMap(account);
							}
						} catch (Throwable e) {
							logger.error("Exception during retrieving/sending entitlements", e);
						}
					}
					
					//Adds products from the json that are not in the database yet
					for (JsonProduct jsonProduct : jsonProductList) {
						// Products are matched by the pair of product code and FNC version, so a
						// new version of a known code is inserted as a separate row.
						if (findJsonProductFromProductList(productListFromDatabase, jsonProduct) == false) {
							Product product = jsonProductToProduct(jsonProduct);
							productDao.insert(product);
						}
					}
					
					// Rows whose code and version pair is no longer in the JSON are deleted and
					// unregistered from the agent by code. This uses the snapshot taken before the
					// inserts above.
					for (Product product : productListFromDatabase) {
						if (!findProductFromJsonProductList(jsonProductList, product)) {
							productDao.deleteByProductCodeAndFncVersion(product.getProductCode(), product.getFncVersion());
							agent.unRegister(product.getProductCode(), system);
						}
					}

					// With ProdDefGen on, every JSON product already in the table is rewritten
					// from the JSON, with one exception: a JSON request to generate a product
					// definition is dropped when the stored row has it off and the UI name, 64-bit
					// flag, registry path, bundle ID and package bundle ID all match. With the
					// toggle off, the same products are rewritten as they are.
					if (toggleFeature.FTFGetToggle("/Application Manager/ProdDefGen")) {
						for (JsonProduct jsonProduct : jsonProductList) {
							Product productFromDatabase = getJsonProductFromProductList(productListFromDatabase, jsonProduct);
							if (productFromDatabase != null) {
								if (jsonProduct.isGenerateProdDef() && !productFromDatabase.isGenerateProdDef()) {
									if (StringUtils.equals(jsonProduct.getProductUIName(), productFromDatabase.getProductUIName()) &&
									jsonProduct.is64Bits() == productFromDatabase.is64Bits() &&
									StringUtils.equals(jsonProduct.getRegistryPath(), productFromDatabase.getRegistryPath()) &&
									StringUtils.equals(jsonProduct.getBundleID(), productFromDatabase.getBundleID()) &&
									StringUtils.equals(jsonProduct.getPackageBundleID(), productFromDatabase.getPackageBundleID())) {
										jsonProduct.setGenerateProdDef(false);
									}
								}
								Product product = jsonProductToProduct(jsonProduct);
								productDao.insert(product);
							}
						}
					} else {
						// Products inserted by the first loop are not in the snapshot, so only
						// previously stored products are rewritten here.
						for (JsonProduct jsonProduct : jsonProductList) {
							if (findJsonProductFromProductList(productListFromDatabase, jsonProduct)) {
								Product product = jsonProductToProduct(jsonProduct);
								productDao.insert(product);
							}
						}
					}

					// Re-read so that the loops below see the rows inserted, deleted and rewritten
					// above, including their ids.
					productListFromDatabase = productDao.findAll();
					// restoreDelay runs before the product loop, so any setDelayIfError below
					// decides the delay this pass ends with. A pass without product errors ends at
					// the catalogue interval.
					restoreDelay();
					//We don't need to register all codecs
					boolean isCodecsRegistered = false;
					// The entitlement sets are read once per pass, after the optional refresh
					// above, and reused for every product.
					Set<String> entitledProducts = entitlementDao.entitledNotExpiredProductSet();
					Set<String> entitledPlugins = purchasedPluginsDao.purchasedPluginsSet();
					Set<String> bundledPlugins = bundledPluginsDao.bundledPluginsSKUSet();
					Set<String> b2bPartNumbers = b2BEntitlementDao.partNumbersSet();

					List<String> productCodes = new ArrayList<String>();
					for (Product product : productListFromDatabase) {
						productCodes.add(product.getProductCode());
					}

					List<Product> userProducts = new ArrayList<>();
					// A product stays in userProducts when it is entitled, listed as a test
					// product or always refreshable. Every other product has its stored updates
					// deleted and is not queried.
					for (Product product : productListFromDatabase) {
						String prodEntitled;
						boolean isTestProduct = false;
						if (listOfTestProducts != null && listOfTestProducts.get(product.getProductCode()) != null) {
							isTestProduct = true;
						}
						// resolving prodEntitled
						prodEntitled = checkForEntitledProducts(product.getEntitlementId(), entitledProducts ,entitledPlugins, bundledPlugins, b2bPartNumbers);
						if ((!isTestProduct && !product.isAlwaysRefreshable()) && (prodEntitled == null)) {
							productUpdateDao.deleteByFncProductId(product.getId());
						} else {
							userProducts.add(product);
						}
					}
					
					List<Product> productsToUpdate;
					try {
						// Falls back to every product in userProducts when the FNC service cannot
						// answer, so a failed query refreshes more products rather than fewer.
						productsToUpdate = getProductListToUpdate(userProducts); 
					} catch (Exception ex) {
						ExceptionLogger.logError(logger, ex, "An error occurred while asking FCN service for updated products");
						productsToUpdate = userProducts;
					}
					
					for (Product product : productsToUpdate) {
						try {
							// These two product codes share one registration: only the first one
							// met in the list is processed, and the other is skipped with
							// continue. continue also skips the settings write at the end of that
							// iteration.
							if (product.getProductCode().equals("{C5A79F18-4DFD-AA65-2903-591F0C45C320}") || product.getProductCode().equals("{C5A79F18-4DFD-AA65-2903-591FEA329E7D}")) {
								if (isCodecsRegistered) {
									continue;
								}
								else {
									isCodecsRegistered = true;
								}
							}

							// Counts rows with the same product code in the refreshed table; two
							// stored versions of one code give 2.
							int countOfVersions = Collections.frequency(productCodes, product.getProductCode());
							boolean isCacheExists = caches.contains(product.getProductCode().replace("-", "").replace("{", "").replace("}", ""));
							// Registers with the agent when the product has no cache file or when
							// several versions share its code. The cache name is the code without
							// dashes and braces, so "{12-34}" is looked up as "1234".
							if (!isCacheExists || countOfVersions > 1) {
								logger.info("registration of productCode: " + product.getProductCode() + ", countOfVersions is " + countOfVersions);
								agent.register(product.getProductCode(), product.getFncVersion(), language, usAgentFactory.getNotificationServerUrl(), system);
								product.setRegistered(true);
								productDao.insert(product);
							}

                            // resolving prodEntitled
                            String prodEntitled;
                            // The entitlement is resolved again here because productsToUpdate may
                            // be the filtered list. The result is passed on as the SKU for each
                            // update.
                            prodEntitled = checkForEntitledProducts(product.getEntitlementId(), entitledProducts ,entitledPlugins, bundledPlugins, b2bPartNumbers);

                            putProductUpdatesByProductToDb(product, agent, prodEntitled);
                            putProductMessagesByProductToDb(product, agent);

							// refresh_date is written after each product that finishes without an
							// exception, holding Date.toString() of that moment.
							FncSettings dateSetting = new FncSettings();
							dateSetting.setKey("refresh_date");
							Date date = new Date();
							dateSetting.setValue(date.toString());
							fncSettingsDao.insert(dateSetting);

							// This only prepares the shared fncSettings; the insert after the try
							// stores whatever key and value it holds at that point. After a caught
							// error that is the DATABASE_INITIATED value from setDelayIfError, or
							// the STATE left by an earlier product.
							fncSettings.setKey("STATE");
							fncSettings.setValue("0");
						} catch (UpdateServiceException e) {
							// Agent errors are told apart by their exact message text; these two
							// not-registered messages are logged and added as warnings.
							if (StringUtils.equals(e.getMessage(), "Software Manager does not recognize this product.  Please contact your software vendor for updates to this product. Error 13001: Product Not Registered with FLEXnet Connect.")) {
								logger.warn("Product " + product.getProductCode() + " version " + product.getFncVersion() + " Not Registered with FLEXnet Connect. Failed!");
								logger.warn("Failed product was unregistered");
                                logger.warn(e.getMessage());
								fncServiceConnectionEvent.getWarnings().add(e);
							}

							if (StringUtils.equals(e.getMessage(), "Software Manager does not recognize this product.  Please contact your software vendor for updates to this product. Error 13003: Version Not Registered with FLEXnet Connect.")) {
								logger.warn("Product " + product.getProductCode() + " version " + product.getFncVersion() + " Not Registered with FLEXnet Connect. Failed!");
								logger.warn("Version Not Registered with FLEXnet Connect.");
                                logger.warn(e.getMessage());
								fncServiceConnectionEvent.getWarnings().add(e);
							}

							// This else pairs only with the connection test. Every other message,
							// the two above included, is recorded as an error, marks the pass
							// unsuccessful and sets the short failure delay. A lost connection
							// stays a warning and uses the catalogue's fail interval instead.
							if (StringUtils.equals(e.getMessage(), "Not Connected or Update Service is not available")) {
								logger.warn(e.getMessage());
								fncServiceConnectionEvent.getWarnings().add(e);
								setDelayIfError(fnc.getFncFailInterval(), e.getMessage());
							} else {
								fncServiceConnectionEvent.getErrors().add(e);
								fncServiceConnectionEvent.setConnectionResult(FNCServiceConnectionEvent.ConnectionResult.UNSUCCESSFUL);
								logger.error(e.getMessage());
								isUnknownOrConnectionErrorHappened = true;
								setDelayIfError(FNC_FAILED_UPDATE_INTERVAL_MIN, e.getMessage());
							}
						} catch (NoNotificationsForProductException e) {
							logger.warn(e.toString());
							fncServiceConnectionEvent.getWarnings().add(e);
						} catch (Throwable e) {
							logger.warn(e.toString());
							fncServiceConnectionEvent.getWarnings().add(e);
						}

						fncSettingsDao.insert(fncSettings);
					} // endloop products

				} // endif online
			} catch (Throwable e) {
				// Anything thrown outside the per-product handlers, including from the setup
				// steps, ends the product work. STATE becomes 9, the short failure delay is set
				// and the event is marked unsuccessful.
				isUnknownOrConnectionErrorHappened = true;
				setDelayIfError(FNC_FAILED_UPDATE_INTERVAL_MIN, e.getMessage());
				fncSettings.setKey("STATE");
				fncSettings.setValue("9");
				fncSettingsDao.insert(fncSettings);
				logger.error("Unknown error ", e);
				fncServiceConnectionEvent.getErrors().add(e);
				fncServiceConnectionEvent.setConnectionResult(FNCServiceConnectionEvent.ConnectionResult.UNSUCCESSFUL);
			} finally {
                try
				{
					// The event is marked finished and published whether the pass succeeded,
					// failed or was skipped offline.
					fncServiceConnectionEvent.setConnectionStatus(FNCServiceConnectionEvent.ConnectionStatus.FINISHED);
					informationCash.propagateEvent(fncServiceConnectionEvent);
					// don't change delay if db wasn't initiated (error state)
					FncSettings isDatabaseInitiated = fncSettingsDao.findByKey("DATABASE_INITIATED");
					// DATABASE_INITIATED is 0 after restoreDelay and 1 after setDelayIfError. A 1
					// left by a lost-connection warning, with no other error, becomes the
					// catalogue fail interval. A 1 after an unknown error keeps the short failure
					// delay.
					if (isDatabaseInitiated != null) {
						if (isDatabaseInitiated.getValue().equals("0"))
							restoreDelay();
						else if (isUnknownOrConnectionErrorHappened == false)
							setDelayIfError(fnc.getFncFailInterval(), "Finally block. Not initiated database");
					}
				} catch (ConcurrentModificationException e) {
					logger.info("ConcurrentModificationException");
				} finally {
                    // This inner finally runs even if publishing the event throws. It clears
                    // started and announces the refresh. It sets dbReady true before
                    // notifyAllLockObjects, which notifies only while isDbReady is true.
                    started = false;
                    try {entitlementService.sendDatabaseRefresh();} catch (Throwable e) {logger.error("Exception in endDatabaseRefresh() function", e);}
                    dbReady = true;
                    notifyAllLockObjects();
                    try {cleanupService.removeIPCAPITempFiles();} catch (Throwable e) {logger.error("Unknown error ", e);}
                }
			}

			//TODO manage separate toggle for collect analytics from ui
			if (applicationResources.isAllowCollectSystemAndUsageData()) {
				// Analytics are uploaded after every pass, even an offline or failed one, when the
				// user allows collection; a failure is only logged.
				try {
					analyticInfoService.uploadAnalyticAndUsageInfoToServer(agent, language, usAgentFactory.getNotificationServerUrl(), system, analytics);
				} catch (Exception e) {
					logger.error("uploadAnalyticAndUsageInfoToServer: " + e.getMessage());
				}
			}

			try {
				// When the helper log file is no longer an accepted size,
				// HelperShutdownSingleton.createInstance is called; a failure of the check is only
				// logged.
				if (!applicationResources.currentHelperLogFileSizeIsAcceptable()) {
					HelperShutdownSingleton.createInstance();
				}
			} catch (Exception e) {
				logger.error("currentHelperLogFileSizeIsAcceptable failed with exception: " + e.getMessage());
			}
		}


		/*
		 * Synchronizes the database with the FNC server for every entitled product, using the update service agent.
		 */
		private void synchronizeDatabaseAndServer() {
			// Differs from the FNC service path in three ways. On a retry pass not started from
			// the UI, the entitlement fetch is skipped. Every entitled, test or always-refreshable
			// product is registered and queried. syncInitiatedFromUI is cleared before the product
			// loop.
			dbReady = false;
			applicationResources.getResourcesDirectory();
			FNCServiceConnectionEvent fncServiceConnectionEvent = new FNCServiceConnectionEvent();
			USAgent agent = new USAgent();
			String language = applicationResources.getWinFormatLocalizationID();
			String system = "Default";
			boolean isUnknownOrConnectionErrorHappened = false;
			try {
				if (entitlementService.isOnlineState()) {
					started = true;
					
					entitlementService.sendDatabaseRefreshInitiated();
					analytics = databaseUtils.generateAnalytics();
					logger.info("reading from fnc object");
					fnc = databaseUtils.generateFnc();
					outfnc = fnc;
					
					jsonProductList = fnc.getProducts();

					Products productListFromDatabase = productDao.findAll();

					agent.setProductBaseDir(applicationResources.getCacheDirectory());
					logger.info(agent.getDatabaseDir());

					File cachePath = new File(agent.getDatabaseDir());
					String[] cachesFiles = cachePath.list();
					Set<String> caches = new HashSet<String>();
					for (String cacheFile : cachesFiles) {
						if (cacheFile.endsWith(".properties")) {
							caches.add(cacheFile.split("\\.")[0]);
						}
					}
					// get and update json_version from fnc object
					Fnc fncFromJson = databaseUtils.generateFnc();
					int[] currentJsonVersion = convertVersionAsStringToArray(fncFromJson.getVersion());

					FncSettings jsonVersionFncSetting = new FncSettings();
					jsonVersionFncSetting.setKey("json_version");
					String currentJsonVersionAsString = convertArrayToString(currentJsonVersion);
					jsonVersionFncSetting.setValue(currentJsonVersionAsString);
					fncSettingsDao.insert(jsonVersionFncSetting);

					// A retry pass is recognised by delay still equalling the failure interval.
					// Unless the user asked for the sync, entitlements are not fetched, so a retry
					// only queries the agent again. Example: after a failure delay is 15, so the
					// next timed pass logs the attempt count and skips the fetch.
					if ((delay == FNC_FAILED_UPDATE_INTERVAL_MIN) && (!syncInitiatedFromUI)) {
						logger.info("Attempt " + numberOfAttemptsAfterFncFailedUpdate + " of " + MAX_ATTEMPTS_AFTER_FNC_FAILED_UPDATE + " to retrieve failed FNC products (delay" + delay + " min)");
					} else {
						Account account = accountDao.findAuthenticated();
						Token token = entitlementService.getTokenByAccount(account);
							
						if (token.isTokenValid()) {
							try {
								account = entitlementService.retrieveAndShareEntitlementsForAccount(account, true);
						        if (account != null) {
								    updateMarketplaceOrderItemsMap(account);
								}
							} catch (Throwable e) {
								logger.error("Exception during retrieving/sending entitlements", e);
							}
						}
					}

				//Adds products from the json that are not in the database yet
				for (JsonProduct jsonProduct : jsonProductList) {
					// Same reconciliation as the FNC service path: new code and version pairs are
					// inserted, pairs no longer in the JSON are deleted and unregistered, and
					// existing ones are rewritten from the JSON.
					if (findJsonProductFromProductList(productListFromDatabase, jsonProduct) == false) {
						Product product = jsonProductToProduct(jsonProduct);
						productDao.insert(product);
					}
				}
					
				for (Product product : productListFromDatabase) {
					if (!findProductFromJsonProductList(jsonProductList, product)) {
						productDao.deleteByProductCodeAndFncVersion(product.getProductCode(), product.getFncVersion());
						agent.unRegister(product.getProductCode(), system);
					}
				}

				if (toggleFeature.FTFGetToggle("/Application Manager/ProdDefGen")) {
					for (JsonProduct jsonProduct : jsonProductList) {
						Product productFromDatabase = getJsonProductFromProductList(productListFromDatabase, jsonProduct);
						if (productFromDatabase != null) {
							if (jsonProduct.isGenerateProdDef() && !productFromDatabase.isGenerateProdDef()) {
								if (StringUtils.equals(jsonProduct.getProductUIName(), productFromDatabase.getProductUIName()) &&
								jsonProduct.is64Bits() == productFromDatabase.is64Bits() &&
								StringUtils.equals(jsonProduct.getRegistryPath(), productFromDatabase.getRegistryPath()) &&
								StringUtils.equals(jsonProduct.getBundleID(), productFromDatabase.getBundleID()) &&
								StringUtils.equals(jsonProduct.getPackageBundleID(), productFromDatabase.getPackageBundleID())) {
									jsonProduct.setGenerateProdDef(false);
								}
							}
							Product product = jsonProductToProduct(jsonProduct);
							productDao.insert(product);
						}
					}
				} else {
					for (JsonProduct jsonProduct : jsonProductList) {
						if (findJsonProductFromProductList(productListFromDatabase, jsonProduct)) {
							Product product = jsonProductToProduct(jsonProduct);
							productDao.insert(product);
						}
					}
				}

				productListFromDatabase = productDao.findAll();
				restoreDelay();
				//We don't need to register all codecs
				boolean isCodecsRegistered = false;
				Set<String> entitledProducts = entitlementDao.entitledNotExpiredProductSet();
				Set<String> entitledPlugins = purchasedPluginsDao.purchasedPluginsSet();
				Set<String> bundledPlugins = bundledPluginsDao.bundledPluginsSKUSet();
				Set<String> b2bPartNumbers = b2BEntitlementDao.partNumbersSet();

				List<String> productCodes = new ArrayList<String>();
				for (Product product : productListFromDatabase) {
					productCodes.add(product.getProductCode());
				}

				// Cleared here, after the entitlement step has read it, so the next pass counts as
				// timed again.
				if (syncInitiatedFromUI) {
					syncInitiatedFromUI = false;
				}

				for (Product product : productListFromDatabase) {
					String prodEntitled;
					boolean isTestProduct = false;
					if (listOfTestProducts != null && listOfTestProducts.get(product.getProductCode()) != null) {
						isTestProduct = true;
					}
						
					// resolving prodEntitled
					prodEntitled = checkForEntitledProducts(product.getEntitlementId(), entitledProducts ,entitledPlugins, bundledPlugins, b2bPartNumbers);
					
					// Products that are not entitled, not listed as tests and not always
					// refreshable lose their stored updates and are neither registered nor
					// queried. Every other product goes through the agent below.
					if ((!isTestProduct && !product.isAlwaysRefreshable()) && (prodEntitled == null)) {
						productUpdateDao.deleteByFncProductId(product.getId());
					} else {
						try {
							if (product.getProductCode().equals("{C5A79F18-4DFD-AA65-2903-591F0C45C320}") || product.getProductCode().equals("{C5A79F18-4DFD-AA65-2903-591FEA329E7D}")) {
								if (isCodecsRegistered) {
									continue;
								}
								else {
									isCodecsRegistered = true;
								}
							}

							int countOfVersions = Collections.frequency(productCodes, product.getProductCode());
							boolean isCacheExists = caches.contains(product.getProductCode().replace("-", "").replace("{", "").replace("}", ""));
							if (!isCacheExists || countOfVersions > 1) {
								logger.info("registration of productCode: " + product.getProductCode() + ", countOfVersions is " + countOfVersions);
								agent.register(product.getProductCode(), product.getFncVersion(), language, usAgentFactory.getNotificationServerUrl(), system);
								product.setRegistered(true);
								productDao.insert(product);
							}

							// Both calls ask the agent for the same product's notifications.
							// Either can throw NoNotificationsForProductException, which is
							// handled below as a warning.
							putProductUpdatesByProductToDb(product, agent, prodEntitled);
							putProductMessagesByProductToDb(product, agent);

							FncSettings dateSetting = new FncSettings();
							dateSetting.setKey("refresh_date");
							Date date = new Date();
							dateSetting.setValue(date.toString());
							fncSettingsDao.insert(dateSetting);

							fncSettings.setKey("STATE");
							fncSettings.setValue("0");
						} catch (UpdateServiceException e) {
							if (StringUtils.equals(e.getMessage(), "Software Manager does not recognize this product.  Please contact your software vendor for updates to this product. Error 13001: Product Not Registered with FLEXnet Connect.")) {
								logger.warn("Product " + product.getProductCode() + " version " + product.getFncVersion() + " Not Registered with FLEXnet Connect. Failed!");
								logger.warn("Failed product was unregistered");
                                logger.warn(e.getMessage());
								fncServiceConnectionEvent.getWarnings().add(e);
							}

							if (StringUtils.equals(e.getMessage(), "Software Manager does not recognize this product.  Please contact your software vendor for updates to this product. Error 13003: Version Not Registered with FLEXnet Connect.")) {
								logger.warn("Product " + product.getProductCode() + " version " + product.getFncVersion() + " Not Registered with FLEXnet Connect. Failed!");
								logger.warn("Version Not Registered with FLEXnet Connect.");
                                logger.warn(e.getMessage());
								fncServiceConnectionEvent.getWarnings().add(e);
							}

							if (StringUtils.equals(e.getMessage(), "Not Connected or Update Service is not available")) {
								logger.warn(e.getMessage());
								fncServiceConnectionEvent.getWarnings().add(e);
								setDelayIfError(fnc.getFncFailInterval(), e.getMessage());
							} else {
								fncServiceConnectionEvent.getErrors().add(e);
								fncServiceConnectionEvent.setConnectionResult(FNCServiceConnectionEvent.ConnectionResult.UNSUCCESSFUL);
								logger.error(e.getMessage());
								isUnknownOrConnectionErrorHappened = true;
								setDelayIfError(FNC_FAILED_UPDATE_INTERVAL_MIN, e.getMessage());
							}
						} catch (NoNotificationsForProductException e) {
							logger.warn(e.toString());
							fncServiceConnectionEvent.getWarnings().add(e);
						} catch (Throwable e) {
							logger.warn(e.toString());
							fncServiceConnectionEvent.getWarnings().add(e);
						}

						// Written once per queried product, with whatever key and value
						// fncSettings holds at this point.
						fncSettingsDao.insert(fncSettings);
					}

				} // endloop products

				} // endif online
			} catch (Throwable e) {
				isUnknownOrConnectionErrorHappened = true;
				setDelayIfError(FNC_FAILED_UPDATE_INTERVAL_MIN, e.getMessage());
				fncSettings.setKey("STATE");
				fncSettings.setValue("9");
				fncSettingsDao.insert(fncSettings);
				logger.error("Unknown error ", e);
				fncServiceConnectionEvent.getErrors().add(e);
				fncServiceConnectionEvent.setConnectionResult(FNCServiceConnectionEvent.ConnectionResult.UNSUCCESSFUL);
			} finally {
                try
				{
					fncServiceConnectionEvent.setConnectionStatus(FNCServiceConnectionEvent.ConnectionStatus.FINISHED);
					informationCash.propagateEvent(fncServiceConnectionEvent);
					// don't change delay if db wasn't initiated (error state)
					FncSettings isDatabaseInitiated = fncSettingsDao.findByKey("DATABASE_INITIATED");
					if (isDatabaseInitiated != null) {
						if (isDatabaseInitiated.getValue().equals("0"))
							restoreDelay();
						else if (isUnknownOrConnectionErrorHappened == false)
							setDelayIfError(fnc.getFncFailInterval(), "Finally block. Not initiated database");
					}
				} catch (ConcurrentModificationException e) {
					logger.info("ConcurrentModificationException");
				} finally {
                    started = false;
                    try {entitlementService.sendDatabaseRefresh();} catch (Throwable e) {logger.error("Exception in endDatabaseRefresh() function", e);}
                    dbReady = true;
                    notifyAllLockObjects();
                    try {cleanupService.removeIPCAPITempFiles();} catch (Throwable e) {logger.error("Unknown error ", e);}
                }
			} // end of synchronizeDatabaseAndServer()
			//TODO manage separate toggle for collect analytics from ui

			if (applicationResources.isAllowCollectSystemAndUsageData()) {
				try {
					analyticInfoService.uploadAnalyticAndUsageInfoToServer(agent, language, usAgentFactory.getNotificationServerUrl(), system, analytics);
				} catch (Exception e) {
					logger.error("uploadAnalyticAndUsageInfoToServer: " + e.getMessage());
				}
			}

			try {
				if (!applicationResources.currentHelperLogFileSizeIsAcceptable()) {
					HelperShutdownSingleton.createInstance();
				}
			} catch (Exception e) {
				logger.error("currentHelperLogFileSizeIsAcceptable failed with exception: " + e.getMessage());
			}
		}

		/**
		 * Logs the message only while the extended logging toggle is on; the toggle is read again
		 * on every call.
		 */
		private void myAvidApiExtendedLog(String logMessage) {
			if (toggleFeature.FTFGetToggle("/Application Manager/My Avid API Extended Logging")) {
				logger.info(logMessage);
			}
		}

		// myAvid
		private void synchronizeFromMyAvid() {
			// Sync path used when the products API toggle checked in init() is on and the Platform
			// Service FNC toggle is off. Products are reconciled with the JSON as in the other
			// paths. Updates, however, come from the account downloads returned by the API at
			// myAvidUrl rather than from the update agent. Each product with a download gets one
			// update built from it; every other product loses its stored updates. No agent is
			// created, so nothing is registered or unregistered.
			dbReady = false;
			applicationResources.getResourcesDirectory();
			FNCServiceConnectionEvent fncServiceConnectionEvent = new FNCServiceConnectionEvent();
			String language = applicationResources.getWinFormatLocalizationID();
			String system = "Default";
			boolean isUnknownOrConnectionErrorHappened = false;
			try {
				if (entitlementService.isOnlineState()) {
					started = true;
					entitlementService.sendDatabaseRefreshInitiated();
					analytics = databaseUtils.generateAnalytics();
					logger.info("reading from fnc object");
					fnc = databaseUtils.generateFnc();
					outfnc = fnc;
					jsonProductList = fnc.getProducts();

					Products productListFromDatabase = productDao.findAll();

				// data from myAvid to save for UI
					Map<String, Map<String, MyAvidSubscriptionDownload>> myAvidDownloadMap = null;
					// These are filled only when a valid token lets the API call succeed; on a
					// retry pass or with an invalid token they stay null.
					List<NotYetDownloaded> notYetDownloadedList = null;
					Map<String, MyAvidCloudBundlesField> cloudBundlesFieldMap = null;
					Map<String, MyAvidAccountResourcesAllocation> myAvidAccountResourcesAllocation = null;

					// get and update json_version from fnc object
					Fnc fncFromJson = databaseUtils.generateFnc();
					int[] currentJsonVersion = convertVersionAsStringToArray(fncFromJson.getVersion());

					FncSettings jsonVersionFncSetting = new FncSettings();
					jsonVersionFncSetting.setKey("json_version");
					String currentJsonVersionAsString = convertArrayToString(currentJsonVersion);
					jsonVersionFncSetting.setValue(currentJsonVersionAsString);
					fncSettingsDao.insert(jsonVersionFncSetting);

					// Same retry rule as synchronizeDatabaseAndServer. A timed pass while delay
					// equals the failure interval skips the API call, which leaves the download
					// map null, so every product's updates are deleted on that pass.
					if ((delay == FNC_FAILED_UPDATE_INTERVAL_MIN) && (!syncInitiatedFromUI)) {
						logger.info("Attempt " + numberOfAttemptsAfterFncFailedUpdate + " of " + MAX_ATTEMPTS_AFTER_FNC_FAILED_UPDATE + " to retrieve failed FNC products (delay" + delay + " min)");
					} else {
						Account account = accountDao.findAuthenticated();
						Token token = entitlementService.getTokenByAccount(account);

						//myAvid
						String myAvidProductsAsJsonString;
						MyAvidProducts myAvidProducts;
							
						if (token.isTokenValid()) {
							try {
								myAvidApiExtendedLog("Retrieving and sharing of user entitlements started...");
								account = entitlementService.retrieveAndShareEntitlementsForAccount(account, true);
								myAvidApiExtendedLog("Retrieving and sharing of user entitlements finished");
								if (account != null) {
									myAvidApiExtendedLog("Updating of the marketplace order items started...");
									updateMarketplaceOrderItemsMap(account);
									myAvidApiExtendedLog("Updating of the marketplace order items finished");
								}
								// begin MyAvid part of sync()
								myAvidApiExtendedLog("Retrieving of MyAvid API data started...");
								// With this toggle on, the API response also drives the optional
								// cloud storage info, the user avatar and the user details sent to
								// the UI. With it off, only the downloads and the
								// not-yet-downloaded list are taken. Any exception in this block
								// is logged, and the pass continues with whatever maps were
								// already set.
								if (toggleFeature.FTFGetToggle("/Application Manager Helper/Informing MyAvid About Changes In Profiles Settings Made By User In Avid Link")) {
									myAvidProductsAsJsonString = entitlementService.getMyAvidProductsFromService(myAvidUrl, token);
									myAvidProducts = entitlementService.getMyAvidProductsFromJson(myAvidProductsAsJsonString);

									myAvidDownloadMap = myAvidProducts.getMyAvidDownloadMap();
									notYetDownloadedList = myAvidProducts.getNotYetDownloadedList();

									// Cloud bundle fields from the products response and the
									// account's resource allocation are merged into one JSON
									// message. That message is converted to XML, stored on the
									// account and sent to socket clients.
									if (toggleFeature.FTFGetToggle("/Application Manager Helper/Cloud Storage And Project Counter")) {
										cloudBundlesFieldMap = myAvidProducts.getCloudBundlesFieldMap();

										myAvidAccountResourcesAllocation = entitlementService.getAvidAccountResourcesAllocationMap();

										String myAvidAccountCloudInfo = entitlementService.getAccountCloudInfoMessageToUI(cloudBundlesFieldMap, myAvidAccountResourcesAllocation);
										String xmlResponse = NotificationConverter.ConvertJsonToXml(myAvidAccountCloudInfo);

										// Updating UserAccount with cloud information
										accountDao.insertCloudInfo(account, xmlResponse);

										logger.info("\n\n xmlResponse: " + xmlResponse + "\n\n");
										//TODO make this Socket transmission separate method
										//TODO for now the events with destination address avid.appmanager.cloudInfo are the only router to all subscribed clients
										entitlementService.sendNotificationToUI("appmanager_cloudInfo", "avid.appmanager.cloudInfo", xmlResponse);
									}
									// The avatar image is fetched, Base64-encoded, stored on the
									// account and sent to clients as a user-info notification.
									if (toggleFeature.FTFGetToggle("/Application Manager Helper/Get User Avatar")) {
										String getUrl = entitlementService.buildGetAvatarImageUrl(token);
										URL avatarImageUrl = entitlementService.getAvatarImageUrl(getUrl, token);

										byte avatarImageByte[] = entitlementService.readImage(avatarImageUrl);
										String base64Encode = Base64.encode(avatarImageByte);

										accountDao.insertAvatarInfo(account, base64Encode);

										//TODO for now the events with destination address avid.appmanager.userInfo are the only router to all subscribed clients
										entitlementService.sendNotificationToUI("appmanager_userAvatar", "avid.appmanager.userInfo", base64Encode);
									}
									// The not-yet-downloaded list replaces the account's stored
									// list and is sent to clients; both toggle branches do this.
									notYetDownloadedDao.insertBatchWithCleanByAccountId(account.getId(), notYetDownloadedList);
									entitlementService.sendNotYetDownloadedBySocket(notYetDownloadedList);

									// Get UserInfo from myAvid
									String myAvidUserInfo = entitlementService.getMyAvidUserInfoDetails(myAvidProductsAsJsonString);
									// User details are read from the same products response; when
									// present, they are cached in the entitlement service and sent
									// as XML.
									if (myAvidUserInfo != null) {
										logger.info("UserInfo from myAvid to UI during sync : " + myAvidUserInfo);
										entitlementService.setMyAvidUserInfoDetailsString(myAvidUserInfo);
										String xmlResponse = NotificationConverter.ConvertJsonToXml(myAvidUserInfo);
										entitlementService.sendNotificationToUI("appmanager_userInfo", "avid.appmanager.userInfo", xmlResponse);
									} else {
										logger.info("There are no UserInfo");
									}
								} else {
									myAvidProductsAsJsonString = entitlementService.getMyAvidProductsFromService(myAvidUrl, token);
									myAvidProducts = entitlementService.getMyAvidProductsFromJson(myAvidProductsAsJsonString);

									myAvidDownloadMap = myAvidProducts.getMyAvidDownloadMap();
									notYetDownloadedList = myAvidProducts.getNotYetDownloadedList();

									notYetDownloadedDao.insertBatchWithCleanByAccountId(account.getId(), notYetDownloadedList);
									entitlementService.sendNotYetDownloadedBySocket(notYetDownloadedList);
								}
								// end of MyAvid part of sync()
								myAvidApiExtendedLog("Retrieving of MyAvid API data finished");
							} catch (Throwable e) {
								logger.error("Exception during retrieving/sending entitlements", e);
							}
						}
					}

					// Reconciliation with the JSON matches the agent paths, except that removed
					// products are only deleted.
					for (JsonProduct jsonProduct : jsonProductList) {
						if (findJsonProductFromProductList(productListFromDatabase, jsonProduct) == false) {
							Product product = jsonProductToProduct(jsonProduct);
							productDao.insert(product);
						}
					}

					for (Product product : productListFromDatabase) {
						if (!findProductFromJsonProductList(jsonProductList, product)) {
							// no update service agent is used here, so nothing is unregistered
							productDao.deleteByProductCodeAndFncVersion(product.getProductCode(), product.getFncVersion());
						}
					}

					if (toggleFeature.FTFGetToggle("/Application Manager/ProdDefGen")) {
						for (JsonProduct jsonProduct : jsonProductList) {
							Product productFromDatabase = getJsonProductFromProductList(productListFromDatabase, jsonProduct);
							if (productFromDatabase != null) {
								if (jsonProduct.isGenerateProdDef() && !productFromDatabase.isGenerateProdDef()) {
									if (StringUtils.equals(jsonProduct.getProductUIName(), productFromDatabase.getProductUIName()) &&
									jsonProduct.is64Bits() == productFromDatabase.is64Bits() &&
									StringUtils.equals(jsonProduct.getRegistryPath(), productFromDatabase.getRegistryPath()) &&
									StringUtils.equals(jsonProduct.getBundleID(), productFromDatabase.getBundleID()) &&
									StringUtils.equals(jsonProduct.getPackageBundleID(), productFromDatabase.getPackageBundleID())) {
										jsonProduct.setGenerateProdDef(false);
									}
								}
								Product product = jsonProductToProduct(jsonProduct);
								productDao.insert(product);
							}
						}
					} else {
						for (JsonProduct jsonProduct : jsonProductList) {
							if (findJsonProductFromProductList(productListFromDatabase, jsonProduct)) {
								Product product = jsonProductToProduct(jsonProduct);
								productDao.insert(product);
							}
						}
					}

					// The map lookups below use the refreshed rows, so products inserted above
					// also get updates on this pass.
					productListFromDatabase = productDao.findAll();
					restoreDelay();
					boolean isCodecsRegistered = false;
					Set<String> entitledProducts = entitlementDao.entitledNotExpiredProductSet();
					Set<String> entitledPlugins = purchasedPluginsDao.purchasedPluginsSet();
					Set<String> bundledPlugins = bundledPluginsDao.bundledPluginsSKUSet();
					Set<String> b2bPartNumbers = b2BEntitlementDao.partNumbersSet();

					List<String> productCodes = new ArrayList<String>();
					for (Product product : productListFromDatabase) {
						productCodes.add(product.getProductCode());
					}

                    if (syncInitiatedFromUI) {
						syncInitiatedFromUI = false;
					}

					for (Product product : productListFromDatabase) {
						// begin MyAvid PART
						String prodEntitled;
						// A product gets an update only when the download map has an entry for its
						// product code; every other product takes the else branch. When the map is
						// null, every product lands there.
						if (myAvidDownloadMap != null && myAvidDownloadMap.containsKey(product.getProductCode())) {
							try {
								prodEntitled = checkForEntitledProducts(product.getEntitlementId(), entitledProducts, entitledPlugins, bundledPlugins, b2bPartNumbers);
								Map<String, MyAvidSubscriptionDownload> myAvidSubscriptionDownloadMap = myAvidDownloadMap.get(product.getProductCode());
								List<ProductUpdate> productUpdateList = new ArrayList<ProductUpdate>();
								// Find and Add last myAvidSubscriptionDownload from Map
								MyAvidSubscriptionDownload myAvidSubscriptionDownload = VersionUtilities.getLatestDownload(myAvidSubscriptionDownloadMap.values());
								// prepare ProductUpdate
								ProductUpdate productUpdate = new ProductUpdate();
								// The single update takes the id, link, end date and redemption
								// code of the download chosen by
								// VersionUtilities.getLatestDownload, and the product's display
								// name as its title. Fields the API does not supply are set to
								// empty values.
								productUpdate.setId(myAvidSubscriptionDownload.getId());
								productUpdate.setAddition(false);
								productUpdate.setTitle(product.getFncVersionDisplayName());
								productUpdate.setDownloadUrl(myAvidSubscriptionDownload.getDownloadLink());
								productUpdate.addProduct(product);
								productUpdate.setAdditionalInfoUrl("");
								//separation of description version metadata fields
								//TODO remove the toggle and branch after rolling out the feature
								if (toggleFeature.FTFGetToggle("/Application Manager Helper/Separate Handling Of Description Version Metadata")) {
									// With the separation toggle on, description, version and
									// metadata are stored in separate fields. A null value becomes
									// an empty string, and escaped angle brackets in the metadata
									// are restored.
									if (myAvidSubscriptionDownload.getDescription() != null) {
										productUpdate.setDescription(myAvidSubscriptionDownload.getDescription());
									} else {
										productUpdate.setDescription("");
									}
									if (myAvidSubscriptionDownload.getVersion() != null) {
										productUpdate.setProductUpdateVersion(myAvidSubscriptionDownload.getVersion());
									} else {
										productUpdate.setProductUpdateVersion("");
									}
									if (myAvidSubscriptionDownload.getMetadata() != null) {
										// Metadata arrives with &lt; and &gt; escaped. They are
										// restored so the tags can be matched later.
										productUpdate.setMetadata((myAvidSubscriptionDownload.getMetadata()).replace("&lt;", "<").replace("&gt;", ">"));
									} else {
										productUpdate.setMetadata("");
									}
								} else {
									// A null description or metadata is left out, but the version
									// is always wrapped, so a null version gives "<VERSION=null>".
									StringBuilder descriptionBuilder = new StringBuilder();
									if (myAvidSubscriptionDownload.getDescription() != null) {
										descriptionBuilder.append(myAvidSubscriptionDownload.getDescription());
									}
									// With the separation toggle off, description, version and
									// metadata are packed into one string. Example: "Fix", "2.1"
									// and "&lt;X&gt;" give "Fix<VERSION=2.1><X>".
									descriptionBuilder.append("<VERSION=");
									descriptionBuilder.append(myAvidSubscriptionDownload.getVersion());
									descriptionBuilder.append(">");
									if (myAvidSubscriptionDownload.getMetadata() != null) {
										descriptionBuilder.append(myAvidSubscriptionDownload.getMetadata().replace("&lt;", "<").replace("&gt;", ">"));
									}
									productUpdate.setDescription(descriptionBuilder.toString());
								}
								productUpdate.setCategory(new Category(""));
								productUpdate.setInstallationInstructions("");
								productUpdate.setStartDate("");
								productUpdate.setExpireDate("");
								// myAvidProducts
								productUpdate.setEndDate(myAvidSubscriptionDownload.getEndDate());
								productUpdate.setRedemptionCode(myAvidSubscriptionDownload.getRedemptionCode());
								
								// As in getProductsUpdate, an entitlement match sets the SKU, and
								// a marketplace order item found under the part number without its
								// prefix supplies pid and mid.
								if (prodEntitled != null && !prodEntitled.isEmpty()) {
									productUpdate.setSku(prodEntitled);
									MarketplaceOrderItem marketplaceOrderItem = marketplaceOrderItemsMap.get(prodEntitled.replace("P/N:", ""));
									if (marketplaceOrderItem != null && marketplaceOrderItem.getProduct() != null)
									{
										productUpdate.setPid(marketplaceOrderItem.getProduct().getProductIdPlugin());
										productUpdate.setMid(marketplaceOrderItem.getProduct().getManufactureIdPlugin());
									}
								}
								//separation of description version metadata fields
								//TODO remove the toggle and branch after rolling out the feature
								//TODO replace this hack with correct logic for plugin version bump
								if (toggleFeature.FTFGetToggle("/Application Manager Helper/Separate Handling Of Description Version Metadata")) {
									// The AM_VERSIONS range is searched in whichever field holds
									// the tags under the current toggle. When the running version
									// is inside the range, "<AM_DEPENDENT_VERSION" tags become
									// "<VERSION". Unlike the agent path, an update outside the
									// range or with an unparsable range is still stored, just
									// without that rewrite.
									if ((productUpdate.getMetadata()).contains("AM_VERSIONS")) {
										DefaultArtifactVersion currentAppManVersion = manifestService.getCurrentVersion();
										VersionRange versionRange = parseDescription(productUpdate.getMetadata());
										if (versionRange != null && currentAppManVersion != null && versionRange.containsVersion(currentAppManVersion)) {
											productUpdate.setMetadata((productUpdate.getMetadata()).replace("<AM_DEPENDENT_VERSION", "<VERSION"));
										}
									}
								} else {
									if ((productUpdate.getDescription()).contains("AM_VERSIONS")) {
										DefaultArtifactVersion currentAppManVersion = manifestService.getCurrentVersion();
										VersionRange versionRange = parseDescription(productUpdate.getDescription());
										if (versionRange != null && currentAppManVersion != null && versionRange.containsVersion(currentAppManVersion)) {
											productUpdate.setDescription((productUpdate.getDescription()).replace("<AM_DEPENDENT_VERSION", "<VERSION"));
										}
									}
								}
								// add to List<>, list of product update for product
								productUpdateList.add(productUpdate);
								// add to database list of productUpdate
								logger.info("inserting into db PRODUCT UPDATES for PRODUCT CODE IS " + product.getProductCode() + ", PRODUCT NAME IS \"" + product.getProductName() + "\"");
								// Only one update is built per product, so the list passed to
								// insertBatchWithClean always holds a single element.
								productUpdateDao.insertBatchWithClean(productUpdateList, product.getId());
								if (toggleFeature.FTFGetToggle("/Application Manager/My Avid API Extended Logging")) {
									logger.info("Received from MyAvid API: " + myAvidSubscriptionDownload.toString());
									logger.info("Prepared for UI: " + productUpdate.toString());
								}
								logger.info("inserting into db PRODUCT UPDATES has been done");
								// auto-download
								if (product.isAutoUpdate()) {
									// For auto-update products, an autodownload notification
									// carrying the update is serialized to XML and published as a
									// SendMessageEvent. A serialization failure is logged and the
									// pass goes on.
									CssUpdateNotificationData cssUpdateNotificationData = new CssUpdateNotificationData();
									cssUpdateNotificationData.setProductId(product.getProductName());
									cssUpdateNotificationData.setUpdateId(productUpdate.getId());
									cssUpdateNotificationData.setDescription(productUpdate.getDescription());
									//separation of description version metadata fields
									//TODO remove the toggle and branch after rolling out the feature
									if (toggleFeature.FTFGetToggle("/Application Manager Helper/Separate Handling Of Description Version Metadata")) {
										if (productUpdate.getProductUpdateVersion() != null) {
											cssUpdateNotificationData.setProductUpdateVersion(productUpdate.getProductUpdateVersion());
										}

										if (productUpdate.getMetadata() != null) {
											cssUpdateNotificationData.setMetadata(productUpdate.getMetadata());
										}
									}

									cssUpdateNotificationData.setProductCode(product.getProductCode());
									cssUpdateNotificationData.setFncVersion(product.getFncVersion());
	
									BasicSocketNotification<CssUpdateNotificationData> cssUpdateSocketNotification =
											BasicSocketNotification.createNotification("autodownload", "avid.autodownload_available", cssUpdateNotificationData);
	
									cssUpdateSocketNotification.addError(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()), SocketNotificationError.SUCCESS.toString());
	
									String xmlToSend = null;
									try {
										xmlToSend = XmlClassSerializer.getXmlStringByClass(cssUpdateSocketNotification);
										eventPublisher.publishEvent(SendMessageEvent.class, xmlToSend, "autodownload", "avid.autodownload_available");
									} catch (Exception e) {
										logger.error("Can't serialize socket notification!");
									}
								}
								// auto-install
								if (product.isAutoInstall()) {
									// The auto-install notification is built the same way under
									// the autoinstall names; a product with both flags sends both
									// notifications.
									CssUpdateNotificationData cssUpdateNotificationData = new CssUpdateNotificationData();
									cssUpdateNotificationData.setProductId(product.getProductName());
									cssUpdateNotificationData.setUpdateId(productUpdate.getId());
									cssUpdateNotificationData.setDescription(productUpdate.getDescription());
									//separation of description version metadata fields
									//TODO remove the toggle and branch after rolling out the feature
									if (toggleFeature.FTFGetToggle("/Application Manager Helper/Separate Handling Of Description Version Metadata")) {
										if (productUpdate.getProductUpdateVersion() != null) {
											cssUpdateNotificationData.setProductUpdateVersion(productUpdate.getProductUpdateVersion());
										}

										if (productUpdate.getMetadata() != null) {
											cssUpdateNotificationData.setMetadata(productUpdate.getMetadata());
										}
									}
									cssUpdateNotificationData.setProductCode(product.getProductCode());
									cssUpdateNotificationData.setFncVersion(product.getFncVersion());
									BasicSocketNotification<CssUpdateNotificationData> cssUpdateSocketNotification = BasicSocketNotification.createNotification("autoinstall", "avid.autoinstall_available", cssUpdateNotificationData);

									cssUpdateSocketNotification.addError(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()), SocketNotificationError.SUCCESS.toString());

									String xmlToSend = null;
									try {
										xmlToSend = XmlClassSerializer.getXmlStringByClass(cssUpdateSocketNotification);
										eventPublisher.publishEvent(SendMessageEvent.class, xmlToSend, "autoinstall", "avid.autoinstall_available");
									} catch(Exception e) {
										logger.error("Can't serialize socket notification!");
									}
								}
								// refresh_date and the STATE 0 preparation follow the agent paths;
								// the settings insert after the try stores whatever fncSettings
								// holds.
								FncSettings dateSetting = new FncSettings();
								dateSetting.setKey("refresh_date");
								Date date = new Date();
								dateSetting.setValue(date.toString());
								fncSettingsDao.insert(dateSetting);

								fncSettings.setKey("STATE");
								fncSettings.setValue("0");

							} catch (UpdateServiceException e) {
								if (StringUtils.equals(e.getMessage(), "Software Manager does not recognize this product.  Please contact your software vendor for updates to this product. Error 13001: Product Not Registered with FLEXnet Connect.")) {
									logger.warn("Product " + product.getProductCode() + " version " + product.getFncVersion() + " Not Registered with FLEXnet Connect. Failed!");
									logger.warn("Failed product was unregistered");								
	                                logger.warn(e.getMessage());
									fncServiceConnectionEvent.getWarnings().add(e);
								}
	
								if (StringUtils.equals(e.getMessage(), "Software Manager does not recognize this product.  Please contact your software vendor for updates to this product. Error 13003: Version Not Registered with FLEXnet Connect.")) {
									logger.warn("Product " + product.getProductCode() + " version " + product.getFncVersion() + " Not Registered with FLEXnet Connect. Failed!");
									logger.warn("Version Not Registered with FLEXnet Connect.");
	                                logger.warn(e.getMessage());
									fncServiceConnectionEvent.getWarnings().add(e);
								}
	
								if (StringUtils.equals(e.getMessage(), "Not Connected or Update Service is not available")) {
									logger.warn(e.getMessage());
									fncServiceConnectionEvent.getWarnings().add(e);
									setDelayIfError(fnc.getFncFailInterval(), e.getMessage());
								} else {
									fncServiceConnectionEvent.getErrors().add(e);
									fncServiceConnectionEvent.setConnectionResult(FNCServiceConnectionEvent.ConnectionResult.UNSUCCESSFUL);
									logger.error(e.getMessage());
									isUnknownOrConnectionErrorHappened = true;
									setDelayIfError(FNC_FAILED_UPDATE_INTERVAL_MIN, e.getMessage());
								}
							}  catch (Throwable e) {
								logger.warn(e.toString());
								fncServiceConnectionEvent.getWarnings().add(e);
							}
	
							fncSettingsDao.insert(fncSettings);
						} else {
							// remove ProductUpdates for Product if myAvidSubscriptionDownloadMap do not contain info for this product code
							productUpdateDao.deleteByFncProductId(product.getId());
						}
					} // end PART MyAvid
				} // endif online
			} catch (Throwable e) {
				// The UpdateServiceException handler above mirrors the agent paths. This outer
				// catch again sets STATE 9 and the short failure delay.
				isUnknownOrConnectionErrorHappened = true;
				setDelayIfError(FNC_FAILED_UPDATE_INTERVAL_MIN, e.getMessage());
				fncSettings.setKey("STATE");
				fncSettings.setValue("9");
				fncSettingsDao.insert(fncSettings);
				logger.error("Unknown error ", e);
				fncServiceConnectionEvent.getErrors().add(e);
				fncServiceConnectionEvent.setConnectionResult(FNCServiceConnectionEvent.ConnectionResult.UNSUCCESSFUL);
			} finally {
                            try
                {
                    fncServiceConnectionEvent.setConnectionStatus(FNCServiceConnectionEvent.ConnectionStatus.FINISHED);
                    informationCash.propagateEvent(fncServiceConnectionEvent);
                    // don't change delay if db wasn't initiated (error state)
                    FncSettings isDatabaseInitiated = fncSettingsDao.findByKey("DATABASE_INITIATED");
                    if (isDatabaseInitiated != null) {
                        if (isDatabaseInitiated.getValue().equals("0"))
                            restoreDelay();
                        else if (isUnknownOrConnectionErrorHappened == false)
                            setDelayIfError(fnc.getFncFailInterval(), "Finally block. Not initiated database");
                    }
                } catch (ConcurrentModificationException e) {
                    logger.info("ConcurrentModificationException");
                } finally {
                    started = false;
                    try {entitlementService.sendDatabaseRefresh();} catch (Throwable e) {logger.error("Exception in endDatabaseRefresh() function", e);}
                    dbReady = true;
                    notifyAllLockObjects();
                    try {cleanupService.removeIPCAPITempFiles();} catch (Throwable e) {logger.error("Unknown error ", e);}
                }
            } // end of synchronizeFromMyAvid()

			//TODO manage separate toggle for collect analytics from ui
			// for MyAvid part of sync() userAgent is null
			if (applicationResources.isAllowCollectSystemAndUsageData()) {
				try {
					analyticInfoService.uploadAnalyticAndUsageInfoToServer(null, language, usAgentFactory.getNotificationServerUrl(), system, analytics);
				} catch (Exception e) {
					logger.error("uploadAnalyticAndUsageInfoToServer: " + e.getMessage());
				}
			}

			try {
				if (!applicationResources.currentHelperLogFileSizeIsAcceptable()) {
					HelperShutdownSingleton.createInstance();
				}
			} catch (Exception e) {
				logger.error("currentHelperLogFileSizeIsAcceptable failed with exception: " + e.getMessage());
			}
		}

        /**
         * Sets delay back to the catalogue interval and records DATABASE_INITIATED as 0 through
         * the shared fncSettings, which overwrites any STATE key it held.
         */
        private void restoreDelay() {
            int delayFromFnc = fnc.getInterval();

            logger.info("Delay will be set to "+ delayFromFnc);
            fncSettings.setKey("DATABASE_INITIATED");
            fncSettings.setValue("0");
            fncSettingsDao.insert(fncSettings);
            delay = delayFromFnc;
        }

        /**
         * Sets delay to the given number of minutes and records DATABASE_INITIATED as 1. The
         * finally blocks of the sync methods read this value to decide the delay each pass ends
         * with.
         */
        private void setDelayIfError(int value, String message) {
        	logger.info("Error. "+ message +". Delay will be set to "+ value);
        	fncSettings.setKey("DATABASE_INITIATED");
            fncSettings.setValue("1");
            fncSettingsDao.insert(fncSettings);
        	delay = value;
        }

        /**
         * True only when both arrays are non-empty, of equal length and equal at every position;
         * "1.0" against "1.0.0" is false because the lengths differ.
         */
        private boolean areVersionsSame(int[] ver1, int[] ver2) {
        	if (!((ver1.length == 0) || (ver2.length == 0))) {
	        	if (ver1.length == ver2.length) {
	        		int size = ver1.length;
	        		for (int i = 0; i < size; i++) {
	        			if (ver1[i] != ver2[i])
	        				return false;
	        		}
	        		return true;
	        	}
        	}
        	return false;
        }

        /**
         * Compares the common prefix first and returns at the first difference. When the prefix
         * matches, ver1 is later only if it is longer and one of its extra parts is positive. So
         * [1,2,1] beats [1,2], [1,2,0] does not, and [1,2] never beats [1,2,5].
         */
        private boolean isVersionLater(int[] ver1, int[] ver2) { //if ver1 is newer than ver2
        	int size;
        	if (ver1.length < ver2.length)
        		size = ver1.length;
        	else
        		size = ver2.length;
        	// An empty ver1 is never later, and an empty ver2 loses to any non-empty ver1; this is
        	// how a missing stored version triggers a reload in init().
        	if (ver1.length == 0)
        		return false;
        	if (ver2.length == 0)
        		return true;
        	for (int i = 0; i < size; i++) {
        		if (ver1[i] > ver2[i])
        			return true;
        		if (ver1[i] < ver2[i])
        			return false;
        	}
        	if (ver1.length > ver2.length) {
        		int sizeOfVer1 = ver1.length;
        		int sizeOfVer2 = ver2.length;
        		for (int i = sizeOfVer2; i < sizeOfVer1; i++) {
        			if (ver1[i] > 0)
        				return true;
        		}
        	}
        	return false;
        }

        /**
         * Splits on dots with StringTokenizer, which drops empty tokens, so "1..2" gives ["1","2"]
         * and "" gives an empty list; null is read as "1.0".
         */
        private List<String> getVersionAsListOfSubversions(String version) {
        	if (version == null)
        		version = "1.0";
        	StringTokenizer st = new StringTokenizer(version, ".");
    		List<String> versionAsList = new ArrayList<String>();
    		while (st.hasMoreElements()) {
    			versionAsList.add(st.nextToken());
    		}
        	return versionAsList;
        }
        
        /**
         * Parses each part with Integer.parseInt, so a part such as "2b" throws
         * NumberFormatException.
         */
        private int[] convertVersionListToArray(List<String> version) {
        	int[] versionArray = new int[version.size()];
        	for (int i = 0;  i < version.size(); i++) {
        		versionArray[i] = Integer.parseInt(version.get(i));
        	}
        	return versionArray;
        }

        /**
         * Joins with dots: [2,5,0] gives "2.5.0", and an empty array gives "".
         */
        private String convertArrayToString(int[] array) {
        	StringBuilder builder = new StringBuilder();
        	for (int i = 0; i < array.length; i++) {
				builder.append(array[i]);
				if (i < array.length - 1)
					builder.append(".");
			}
			return builder.toString();
        }

        /**
         * Combines the two steps above; leading zeros are lost, so "03.1" becomes [3,1].
         */
        private int[] convertVersionAsStringToArray(String version) {
        	List<String> versionAsList = getVersionAsListOfSubversions(version);
        	return convertVersionListToArray(versionAsList);
        }

		/**
		 * Thread body. It sets the failure interval and starting delay, runs init() and resets the
		 * account when the OS user home has changed. It then loads test products and collects
		 * analytics. It loops until threadActive is cleared or the thread is interrupted outside a
		 * wait; each loop refreshes the JSON files, runs one sync path, updates the retry counter
		 * and waits. Uncaught errors end the thread after writing a STATE code.
		 */
		@Override	
		public void run() {
			// The toggle changes a static field, so from this point all instances use 3 minutes as
			// the failure interval.
			if (toggleFeature.FTFGetToggle("/Application Manager Helper/FNC Failed Update Interval 3 Min")) {
				FNC_FAILED_UPDATE_INTERVAL_MIN = 3;
			}

			try {
				Thread thisThread = Thread.currentThread();

				// Delay starts at 1 minute so that a parse failure in init still leaves a usable
				// wait. The finally raises a zero or negative catalogue interval to 1.
				delay = 1;
				try {
					init();
					delay = fnc.getInterval();
				} catch (JsonSyntaxException e) {
					logger.error("Can't parse gson file. Delay will be set to default value 1 minute");
					delay = 1;
				} finally {
					if (delay < 1) {
						delay = 1;
					}
				}

				// The settings keep the user.home of the last run. A different or missing value
				// means another OS user, so the authenticated account is marked unauthenticated, a
				// named token on it is zeroed, and the new home is saved.
				boolean userChanged = false;
				String currentUserHome = System.getProperty("user.home");
				FncSettings previousUserHomeSettings = fncSettingsDao.findByKey("user.home");
				if (previousUserHomeSettings != null) {
					if (previousUserHomeSettings.getValue().equals(currentUserHome)) {
						userChanged = false;
					}
					else {
						userChanged = true;
					}
				}
				else {
					userChanged = true;
				}

				if (userChanged){
					Account account = accountDao.findAuthenticated();
					if (account != null) {
						Token accountToken = account.getTokenByName(".AVIDSLAVE");
						if (accountToken != null) {
							accountToken.setValue("0");
						}
						account.setAuthenticated(false);
						accountDao.insert(account);
					}

					FncSettings newUserHomeSettings = new FncSettings("user.home", currentUserHome);
					fncSettingsDao.insert(newUserHomeSettings);
				}

                // The test product list is read only when app update validation is ignored and the
                // file exists; a read error is logged and the list stays null.
                if(applicationResources.isIgnoreAppUpdateValidation()){
                    StringBuilder fcTestPropertiesPath = new StringBuilder();
                    if (applicationResources.getOsName().equals("Mac OS X"))
                        fcTestPropertiesPath.append(FCTEST_PROPERTIES_FILE_PATH_MAC);
                    else
                        fcTestPropertiesPath.append(FCTEST_PROPERTIES_FILE_PATH_WIN);
                    fcTestPropertiesPath.append(FCTEST_PROPERTIES_FILE_NAME);
                    try {
                        File file = new File(fcTestPropertiesPath.toString());
                        if (file.exists()) {
                            FileInputStream inputStream = new FileInputStream(file);
                            listOfTestProducts = new Properties();
                            listOfTestProducts.load(inputStream);
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        logger.error("Error during read from " + fcTestPropertiesPath.toString());
                    }
                }

				//TODO manage separate toggle for collect analytics from ui

				collectApplicationManagerAnalytics();
				// The product list is sent to socket clients once, before the first pass.
				entitlementService.sendProductListBySocket();
				// An interrupt from stopThread is consumed when it breaks a wait, which clears the
				// interrupted flag. Leaving the loop therefore relies on threadActive having been
				// cleared first.
				while (threadActive && !thisThread.isInterrupted()) {
					logger.info("Updating of json files...");
                    logger.info("Updating of json files...");

					try {
				        // New catalogue and analytics files may be installed here; any failure is
				        // logged and the pass still runs.
				        String newJsonFileName = JsonUpdater.updateJson(fnc, new StringBuilder().append(applicationResources.getResourcesDirectory()).append("/")
				                .append("known_productlist.json").toString(), toggleFeature);
				        String newAnalyticsFile = JsonUpdater.updateMapping(analytics, new StringBuilder().append(applicationResources.getResourcesDirectory()).append("/")
				                .append("analytics.json").toString(), toggleFeature);


                        if (newJsonFileName != null)
				            logger.info("New " + newJsonFileName + " successfully installed");
				            else
                                logger.info("No new json found.");

                        if (newAnalyticsFile != null)
                            logger.info("New " + newAnalyticsFile + " successfully installed");
                        else
                            logger.info("No new analytics file found.");

				    } catch (Exception e) {
						logger.error(e.getMessage());
					}

					// fnc is null here only when the first init stopped before building it. init
					// is then retried on each loop, with a wait of delay minutes after each parse
					// failure; an updateDb call cuts that wait short.
					if (fnc == null) {
						try {
							init();
						} catch (JsonSyntaxException e) {
							logger.error("Can't parse gson file. Delay will be set to default value 1 minute");
							try {
								synchronized (lockObject) {
									lockObject.wait(delay * 60L * 1000L);
								}
							} catch (InterruptedException ie) {
								logger.info(ie.getMessage());
							}
							continue;
						}
					}

					try
					{
						logger.info("start");
						active = true;
						// The catalogue's server and interval are saved before every pass, reusing
						// one settings object for both inserts.
						FncSettings settings = new FncSettings();
						settings.setKey("server");
						settings.setValue(fnc.getFncServer());

						fncSettingsDao.insert(settings);

						settings.setKey("interval");
						settings.setValue(Integer.toString(fnc.getInterval()));

						fncSettingsDao.insert(settings);

						// The toggles are read on every pass and checked in this order, so the FNC
						// service path wins when both it and the products API toggle are on.
						if (toggleFeature.FTFGetToggle("/Application Manager Helper/Platform Service FNC")) {
							synchronizeProductsFromFNCService();
						} else if (toggleFeature.FTFGetToggle("/Application Manager/My Avid API")) {
							synchronizeFromMyAvid();
						}	else {
							synchronizeDatabaseAndServer();
						}

						logger.info("end");

						// Example with a failure interval of 15: consecutive passes ending at 15
						// minutes raise the counter to 1, 2 and 3. The fourth raises it to 4,
						// which exceeds 3, so the counter resets and restoreDelay sets the
						// catalogue interval. Any pass ending at another delay resets the counter.
						if (delay == FNC_FAILED_UPDATE_INTERVAL_MIN) {
							numberOfAttemptsAfterFncFailedUpdate++;
							if (numberOfAttemptsAfterFncFailedUpdate > MAX_ATTEMPTS_AFTER_FNC_FAILED_UPDATE) {
								numberOfAttemptsAfterFncFailedUpdate = 0;
								restoreDelay();
								logger.info("Max attempts to retrieve failed FNC products reached. Changing delay back to " + delay + " min");
							}
						} else {
							if (numberOfAttemptsAfterFncFailedUpdate != 0) {
								numberOfAttemptsAfterFncFailedUpdate = 0;
							}
						}

						// The wait is in milliseconds; the long literals keep delay * 60 * 1000
						// from overflowing int. The wait returns on timeout, on updateDb's
						// notifyAll or on interrupt, and is skipped once when updateAnyway was
						// set.
						if (threadActive) {
							synchronized(lockObject){
								logger.info("Duration of delay is "+ delay +" minutes");
								if(!updateAnyway){
									lockObject.wait(delay * 60L * 1000L);
								}
								updateAnyway = false;
							}
						}

					} catch (InterruptedException e) {
						logger.info(e.getMessage());
					} finally {
						// thread here is ExecuteService's own field, which start() sets, so active
						// stays true until the final assignment in run().
						if (thread == null) {
							active = false;
						}
					}

				}

				// Reached after a normal loop exit; resets started in case a pass left it set.
				started = false;

			} catch (FileNotFoundException e) {
				// FileNotFoundException records STATE 1, and NumberFormatException from version
				// parsing records STATE 3; any other error is only logged. In every case the
				// thread ends.
				logger.error(applicationResources.getResourcesDirectory() + File.separator + "known_productlist.json" + " not found");
				fncSettings.setKey("STATE");
				fncSettings.setValue("1");
				fncSettingsDao.insert(fncSettings);
			} catch (NumberFormatException e) {
				fncSettings.setKey("STATE");
				fncSettings.setValue("3");
				fncSettingsDao.insert(fncSettings);
			} catch (Throwable e) {
				logger.error("Schedule thread stopped", e);
			}

			// Clearing active lets stopService return; this is the last statement the thread runs.
			active = false;
		}

    }

    /**
     * Wakes every registered monitor, each inside its own synchronized block as notifyAll
     * requires, but only while dbReady is true. The sync paths set dbReady just before calling
     * this.
     */
    private void notifyAllLockObjects() {
        if (lockObjectCollection != null && lockObjectCollection.size() > 0)
        {
            for (Object lockObject : lockObjectCollection)
                synchronized (lockObject) {
                    try {
                        if (lockObject != null && isDbReady()) {
                            lockObject.notifyAll();
                        }
                    } catch (IllegalMonitorStateException e) {
                        logger.info("Something wrong happened with lockObject which has been gotten from EntitlementServiceImpl. This fail does not affect to synchronize method.");
                        logger.info(e.getLocalizedMessage());
                    }
                }
        }
    }

    /**
     * Adds a monitor to be woken after every sync pass; the same object can be added more than
     * once and none is ever removed.
     */
    @Override
    public void setObjectToNotify(Object lockObject) {
        lockObjectCollection.add(lockObject);
    }

    /**
     * Turns the agent's notifications for one product into ProductUpdate objects, keeping only
     * update-type notifications. It returns an empty list at once when the scheduler is stopping,
     * and stops early if shutdown begins during the scan. A NullPointerException from the agent is
     * reported as NoNotificationsForProductException.
     */
    public List<ProductUpdate> getProductsUpdate(USAgent agent, Product product, String prodEntitled) throws NoNotificationsForProductException {
        List<ProductUpdate>  produtUpdateList = new ArrayList<ProductUpdate>();
        if (!threadActive) {return produtUpdateList;}
        INotificationCollection notificationCollection = null;
        try {
            notificationCollection = agent.getNotificationCollection(product.getProductCode());
        } catch (NullPointerException e) {
            throw new NoNotificationsForProductException("There is no notifications for product " + product.getProductCode());
        }
        for (int k = 0; k < notificationCollection.getCount(); k++) {
            INotification notification = notificationCollection.item(k);
            Category category = new Category();
            category.setName(notification.getProperty(NotificationProperty.NP_CATEGORY));

            // Message-type notifications are skipped here and collected by getProductsMessage, so
            // both methods scan the same collection.
            if (notification.isUpdate()) {
                String id = notification.getProperty(NotificationProperty.NP_ID);
                String title = notification.getProperty(NotificationProperty.NP_TITLE);
                String downloadURL = notification.getProperty(NotificationProperty.NP_DOWNLOAD_URL);
                String additionalInfoURL = notification.getProperty(NotificationProperty.NP_ADDITIONAL_INFO_URL);
                String description = notification.getProperty(NotificationProperty.NP_DESCRIPTION);
                String installationInstraction = notification.getProperty(NotificationProperty.NP_INSTALL_INSTRUCTIONS);
                String startDate = notification.getProperty(NotificationProperty.NP_START_DATE);
                String exipreDate = notification.getProperty(NotificationProperty.NP_EXPIRE_DATE);

                ProductUpdate productUpdate = new ProductUpdate();
                productUpdate.setId(id);
                productUpdate.setAddition(product.isAddition());
                productUpdate.setTitle(title);
                productUpdate.setDownloadUrl(downloadURL);
                productUpdate.addProduct(product);
                productUpdate.setAdditionalInfoUrl(additionalInfoURL);
                productUpdate.setDescription(description);
                productUpdate.setCategory(category);
                productUpdate.setInstallationInstructions(installationInstraction);
                productUpdate.setStartDate(startDate);
                productUpdate.setExpireDate(exipreDate);

                // The SKU is the entitlement as returned by checkForEntitledProducts, with or
                // without the "P/N:" prefix. Order items are looked up with the prefix removed, so
                // "P/N:123" finds the item stored under "123".
                if (prodEntitled != null && !prodEntitled.isEmpty()) {
                	productUpdate.setSku(prodEntitled);

                	MarketplaceOrderItem marketplaceOrderItem = marketplaceOrderItemsMap.get(prodEntitled.replace("P/N:", ""));
                	if (marketplaceOrderItem != null && marketplaceOrderItem.getProduct() != null)
                	{
                		productUpdate.setPid(marketplaceOrderItem.getProduct().getProductIdPlugin());
                		productUpdate.setMid(marketplaceOrderItem.getProduct().getManufactureIdPlugin());
                	}
                }

                // An update tagged with AM_VERSIONS is kept only when the running version lies
                // inside its range. Example: with <AM_VERSIONS "[2.0,3.0)">, a running 2.4 keeps
                // the update and its "<AM_DEPENDENT_VERSION" tags become "<VERSION". A running
                // 3.0, an unknown current version or an unparsable range drops the update.
                if (!description.contains("AM_VERSIONS")) {
                    produtUpdateList.add(productUpdate);
                } else {
                    DefaultArtifactVersion currentAppManVersion = manifestService.getCurrentVersion();
                    VersionRange versionRange = parseDescription(description);
                    if (versionRange != null && currentAppManVersion != null && versionRange.containsVersion(currentAppManVersion)) {
                        description = description.replace("<AM_DEPENDENT_VERSION", "<VERSION");
                        productUpdate.setDescription(description);
                        produtUpdateList.add(productUpdate);
                    }
                }

            }
            if (!threadActive) {break;}
        }
        return produtUpdateList;
    }

    /**
     * Same scan as getProductsUpdate, but it keeps only message-type notifications, together with
     * their callout URL.
     */
    public List<ProductMessage> getProductsMessage(USAgent agent, Product product) throws NoNotificationsForProductException {
        List<ProductMessage>  produtMessageList = new ArrayList<ProductMessage>();
        if (!threadActive) {return produtMessageList;}
        INotificationCollection notificationCollection = null;
        try {
            notificationCollection = agent.getNotificationCollection(product.getProductCode());
        } catch (NullPointerException e) {
            throw new NoNotificationsForProductException("There is no notifications for product " + product.getProductCode());
        }
        for (int k = 0; k < notificationCollection.getCount(); k++) {
            INotification notification = notificationCollection.item(k);

            Category category = new Category();
            category.setName(notification.getProperty(NotificationProperty.NP_CATEGORY));

            if (notification.isMessage()) {
                String id = notification.getProperty(NotificationProperty.NP_ID);
                String title = notification.getProperty(NotificationProperty.NP_TITLE);
                String description = notification.getProperty(NotificationProperty.NP_DESCRIPTION);
                String startDate = notification.getProperty(NotificationProperty.NP_START_DATE);
                String exipreDate = notification.getProperty(NotificationProperty.NP_EXPIRE_DATE);
                String callOutURL = notification.getProperty(NotificationProperty.NP_CALLOUT_URL);

                ProductMessage productMessage = new ProductMessage();
                productMessage.setId(id);
                productMessage.setAddition(product.isAddition());
                productMessage.setTitle(title);
                productMessage.addProduct(product);
                productMessage.setDescription(description);
                productMessage.setCategory(category);
                productMessage.setStartDate(startDate);
                productMessage.setExpireDate(exipreDate);
                productMessage.setCalloutUrl(callOutURL);
                produtMessageList.add(productMessage);
            }
            if (!threadActive) {break;}
        }
        return produtMessageList;
    }

    /**
     * Stores the product's updates and, for each update, sends autodownload and autoinstall
     * notifications when the product has those flags. If the scheduler is stopping, nothing is
     * stored and no notification is sent.
     */
    private void putProductUpdatesByProductToDb(Product product, USAgent agent, String prodEntitled) throws NoNotificationsForProductException {
        List<ProductUpdate> productUpdateList = getProductsUpdate(agent, product, prodEntitled);
        if (threadActive) {
            logger.info("inserting into db PRODUCT UPDATES for PRODUCT CODE IS " + product.getProductCode() +
                        ", PRODUCT NAME IS \"" + product.getProductName() + "\"");
            productUpdateDao.insertBatchWithClean(productUpdateList, product.getId());
            logger.info("inserting into db PRODUCT UPDATES has been done");

            BasicSocketNotification<CssUpdateNotificationData> cssUpdateSocketNotification;
            CssUpdateNotificationData cssUpdateNotificationData;
            String xmlToSend;
            for (ProductUpdate productUpdate : productUpdateList) {
                //If product update marked as product of "auto-download" type
                if (product.isAutoUpdate()){
                    cssUpdateNotificationData = new CssUpdateNotificationData();

                    cssUpdateNotificationData.setProductId(product.getProductName());
                    cssUpdateNotificationData.setUpdateId(productUpdate.getId());
                    cssUpdateNotificationData.setDescription(productUpdate.getDescription());
                    cssUpdateNotificationData.setProductCode(product.getProductCode());
                    cssUpdateNotificationData.setFncVersion(product.getFncVersion());

                    cssUpdateSocketNotification =
                            BasicSocketNotification.createNotification("autodownload", "avid.autodownload_available", cssUpdateNotificationData);
                    cssUpdateSocketNotification.addError(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()), SocketNotificationError.SUCCESS.toString());
                    xmlToSend = null;
                    try {
                        xmlToSend = XmlClassSerializer.getXmlStringByClass(cssUpdateSocketNotification);
                        eventPublisher.publishEvent(SendMessageEvent.class, xmlToSend, "autodownload", "avid.autodownload_available");
                    } catch(Exception e) {
                        logger.error("Can't serialize socket notification!");
                    }
                }
                //If product update marked as product of "auto-install" type
                if (product.isAutoInstall()){
                    cssUpdateNotificationData = new CssUpdateNotificationData();

                    cssUpdateNotificationData.setProductId(product.getProductName());
                    cssUpdateNotificationData.setUpdateId(productUpdate.getId());
                    cssUpdateNotificationData.setDescription(productUpdate.getDescription());
                    cssUpdateNotificationData.setProductCode(product.getProductCode());
                    cssUpdateNotificationData.setFncVersion(product.getFncVersion());

                    cssUpdateSocketNotification =
                            BasicSocketNotification.createNotification("autoinstall", "avid.autoinstall_available", cssUpdateNotificationData);
                    cssUpdateSocketNotification.addError(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()), SocketNotificationError.SUCCESS.toString());
                    xmlToSend = null;
                    try {
                        xmlToSend = XmlClassSerializer.getXmlStringByClass(cssUpdateSocketNotification);
                        eventPublisher.publishEvent(SendMessageEvent.class, xmlToSend, "autoinstall", "avid.autoinstall_available");
                    } catch(Exception e) {
                        logger.error("Can't serialize socket notification!");
                    }
                }
            }            
        }
    }

    /**
     * Stores the product's messages with insertBatchWithClean unless the scheduler is stopping.
     */
    private void putProductMessagesByProductToDb(Product product, USAgent agent) throws NoNotificationsForProductException {
        List<ProductMessage> productMessageList = getProductsMessage(agent, product);
        if (threadActive) {
            logger.info("inserting into db PRODUCT MESSAGE for PRODUCT CODE IS " + product.getProductCode() +
                        ", PRODUCT NAME IS \"" + product.getProductName() + "\"");
            productMessageDao.insertBatchWithClean(productMessageList, product.getId());
            logger.info("inserting into db PRODUCT MESSAGE has been done");
        }
    }

    /**
     * Copies a catalogue entry fully into a Product, including the entitlement id, installer and
     * product-definition fields; the sync paths use it whenever a JSON product is written to the
     * product table.
     */
    private Product jsonProductToProduct(JsonProduct jsonProduct) {
    	Product product = new Product();
    	product.setDependedProductLine(jsonProduct.getDependedProductLine());
    	product.setAddition(jsonProduct.isAddition());
    	product.setFncVersion(jsonProduct.getFncVersion());
    	product.setFncVersionDisplayName(jsonProduct.getFncVersionDisplayName());
    	product.setProductCode(jsonProduct.getProductCode());
    	product.setProductName(jsonProduct.getProductName());
    	product.setDefault(jsonProduct.isDefault());
    	product.setAutoUpdate(jsonProduct.isAutoUpdate());
    	product.setAutoInstall(jsonProduct.isAutoInstall());
    	product.setSupportedVersions(jsonProduct.getSupportedVersions());
    	product.setAlwaysRefreshable(jsonProduct.isAlwaysRefreshable());
    	product.setCategory(jsonProduct.getCategory());
    	product.setDependencyProductCode(jsonProduct.getDependencyProductCode());
    	product.setDependencyProductVersion(jsonProduct.getDependencyProductVersion());
    	product.setEntitlementId(jsonProduct.getEntitlementID());
		product.setBlockingInstallationProcess(jsonProduct.getBlockingInstallationProcess());
		product.setGenerateProdDef(jsonProduct.isGenerateProdDef());
		product.setProductUIName(jsonProduct.getProductUIName());
		product.setIs64Bits(jsonProduct.is64Bits());
		product.setRegistryPath(jsonProduct.getRegistryPath());
		product.setBundleID(jsonProduct.getBundleID());
		product.setPackageBundleID(jsonProduct.getPackageBundleID());
		product.setMacInstallerExecutable(jsonProduct.getMacInstallerExecutable());
		product.setWinInstallerExecutable(jsonProduct.getWinInstallerExecutable());
    	return product;
    }

    /**
     * Copies only the basic fields, so the entitlement id, always-refreshable flag, dependency and
     * installer fields stay unset.
     */
    private List<Product> jsonProductListToProductList(List<JsonProduct> jsonProductList) {
    	List<Product> productList = new ArrayList<Product>();
    	for (JsonProduct jsonProduct : jsonProductList) {
        	Product product = new Product();
        	product.setAddition(jsonProduct.isAddition());
        	product.setFncVersion(jsonProduct.getFncVersion());
        	product.setFncVersionDisplayName(jsonProduct.getFncVersionDisplayName());
        	product.setProductCode(jsonProduct.getProductCode());
        	product.setProductName(jsonProduct.getProductName());
        	product.setDefault(jsonProduct.isDefault());
        	product.setAutoUpdate(jsonProduct.isAutoUpdate());
        	product.setAutoInstall(jsonProduct.isAutoInstall());
        	product.setSupportedVersions(jsonProduct.getSupportedVersions());
        	productList.add(product);
    	}
    	return productList;
    }

    /**
     * Copies the addition flag and the name only.
     */
    private ProductGroup jsonProductGroupToProductGroup(JsonProductGroup jsonProductGroup) {
    	ProductGroup productGroup = new ProductGroup();
    	productGroup.setAddition(jsonProductGroup.isAddition());
    	productGroup.setName(jsonProductGroup.getName());
    	return productGroup;
    }

    private List<ProductGroup> jsonProductGroupListToProductGroupList(List<JsonProductGroup> jsonProductGroupList) {
    	List<ProductGroup> productGroupList = new ArrayList<ProductGroup>();
    	for (JsonProductGroup jsonProductGroup : jsonProductGroupList) {
        	ProductGroup productGroup = new ProductGroup();
        	productGroup.setAddition(jsonProductGroup.isAddition());
        	productGroup.setName(jsonProductGroup.getName());
        	productGroupList.add(productGroup);
    	}
    	return productGroupList;
    }

    /**
     * Match rule used for reconciliation: same product code and same FNC version. equals is called
     * on the Product's values, so a null code or version there throws.
     */
    private boolean findProductFromJsonProductList(List<JsonProduct> jsonProductList, Product product) {
    	for (JsonProduct jsonProduct : jsonProductList) {
    		if ( (product.getProductCode().equals(jsonProduct.getProductCode())) && (product.getFncVersion().equals(jsonProduct.getFncVersion())) ) {
    			return true;
    		}
    	}
    	return false;
    }

    private boolean findJsonProductFromProductList(Products productList, JsonProduct jsonProduct) {
    	for (Product product : productList) {
    		if ( (product.getProductCode().equals(jsonProduct.getProductCode())) && (product.getFncVersion().equals(jsonProduct.getFncVersion())) ) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Returns the first stored row with the JSON product's code and version, or null.
     */
    private Product getJsonProductFromProductList(Products productList, JsonProduct jsonProduct) {
    	for (Product product : productList) {
    		if ( (product.getProductCode().equals(jsonProduct.getProductCode())) && (product.getFncVersion().equals(jsonProduct.getFncVersion())) ) {
    			return product;
    		}
    	}
    	return null;
    }

    /**
     * Extracts the version range from the first "<AM_VERSIONS ...>" tag. The first double-quoted
     * text inside the tag, with its quotes removed, is parsed as a Maven version range. Example:
     * <AM_VERSIONS "[1.0,2.0)"> gives a range that holds 1.5 but not 2.0. Returns null when the
     * tag or the quotes are missing or parsing fails; a parse error is logged.
     */
    private VersionRange parseDescription(String description) {
        VersionRange versionRange = null;
        String amVersionsRegExp;
        String globalRegexp = "[<]" + "AM_VERSIONS " + "[^>]*" + "[>]";
        Pattern globalPattern = Pattern.compile(globalRegexp);
        try {
            Matcher matcher = globalPattern.matcher(description);
            // The tag needs a space after AM_VERSIONS and ends at the first ">", so
            // "<AM_VERSIONS>" does not match.
            if (matcher.find()) {
                String amVersions = matcher.group(0);
                if (amVersions != null) {
                    amVersionsRegExp = "[\"]" + "[^\"]*" + "[\"]";
                    Pattern amVersionsPattern = Pattern.compile(amVersionsRegExp);
                    matcher = amVersionsPattern.matcher(amVersions);
                    if (matcher.find()) {
                        String versionRangeAsString = matcher.group(0);
                        if (versionRangeAsString != null) {
                            versionRangeAsString = versionRangeAsString.replaceAll("\"", "");
                            versionRange = VersionRange.createFromVersionSpec(versionRangeAsString);
                        }
                    } else {
                        logger.info("No match versionRange");
                    }
                } else {
                    logger.info("No match amVersions");
                }
            } else {
                logger.info("No match expression " + "AM_VERSIONS");
            }
        } catch (Exception e) {
        	ExceptionLogger.logError(logger, e);
        }

        return versionRange;
    }
}
