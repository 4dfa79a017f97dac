/*
 * Serves diagnostic and helper REST endpoints. Some build HTML pages of products, their updates
 * and operation links against the local server port, plus manifest and JVM memory dumps. Others
 * push account, token and entitlement data to a UI over a socket through EntitlementService. A
 * third group tracks a user-home change and a restart-required counter in settings stored by
 * FncSettingsDao. Each link page goes through getBasePath and wrapAsHref, so every href is
 * HTML-escaped by escapeHtml, and the Response objects built here all use status ACCEPTED (202),
 * including for not-found lookups.
 */
package com.dratetro.fncservice.rest.impl;

import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.FncSettings;
import com.dratetro.fncservice.common.Product;
import com.dratetro.fncservice.common.ProductUpdate;
import com.dratetro.fncservice.common.Products;
import com.dratetro.fncservice.common.dto.SimpleResponseEntity;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.NotYetDownloaded;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.OfflineModeException;
import com.dratetro.fncservice.common.exceptions.SocketNotificationError;
import com.dratetro.fncservice.common.json.NotificationConverter;
import com.dratetro.fncservice.common.service.CipherService;
import com.dratetro.fncservice.common.service.ProductService;
import com.dratetro.fncservice.common.service.ScheduleBean;
import com.dratetro.fncservice.common.service.impl.ApplicationResourcesImpl;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.FncSettingsDao;
import com.dratetro.fncservice.dao.NotYetDownloadedDao;
import com.dratetro.fncservice.dao.ProductDao;
import com.dratetro.fncservice.dao.ProductUpdateDao;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.event.handler.OnSendMessageBySocket;
import com.dratetro.fncservice.event.publisher.EventPublisher;
import com.dratetro.fncservice.rest.UtilsResource;
import com.dratetro.fncservice.service.UtilsService;
import com.dratetro.fncservice.service.impl.ManifestServiceImpl;
import com.dratetro.jettyservice.JettyStarter;
import com.dratetro.upstream.service.EntitlementService;
import com.dratetro.upstream.service.event.TokenUpdatedEvent;
import com.dratetro.upstream.service.impl.EntitlementServiceState;

import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.annotation.Resource;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UtilsResourceImpl implements UtilsResource {

	public final static Logger logger = LoggerFactory.getLogger(UtilsResourceImpl.class);

	@Autowired
	private ProductService productService;
	
	@Autowired
	private ProductUpdateDao productUpdateDao;
	
	@Autowired
	private NotYetDownloadedDao notYetDownloadedDao;
		
	@Autowired
	private ProductDao productDao;
	
	@Autowired
	private UtilsService utilsService;
	
	@Autowired
	private ManifestServiceImpl manifestService;

	@Autowired
	ScheduleBean scheduleBean;

    @Autowired
    private EntitlementService entitlementService;	
    
    @Autowired
    private FncSettingsDao fncSettingsDao;     
    
    @Autowired
    private OnSendMessageBySocket onSendMessageBySocket;
    
    /**
     * Injected by bean name rather than by type, so this field gets the bean registered as
     * accountDaoCached and not any other AccountDao implementation.
     */
    @Resource(name = "accountDaoCached")
	private AccountDao accountDao;
    
    @Autowired
    private CipherService cipherService;    
    
    @Autowired
    private UpstreamLinksDao upstreamLinksDao;    
    
    @Autowired
    EventPublisher eventPublisher;    

    @Autowired
    ToggleFeature toggleFeature;

    /**
     * Service name looked up in UpstreamLinksDao by sendInitData; the address found there is
     * attached to the access token before it is sent.
     */
    public static final String TOKEN_CURRENT_NAME = "avid-auth:token-current";
    
    
	@Override
	public Response product() {
		// The AppManagerPort system property wins when set; otherwise the port Jetty was started
		// on is used, the same rule getBasePath applies.
		String portNumber = System.getProperty("AppManagerPort");
		if(portNumber == null){
			portNumber = JettyStarter.portNumber.toString();
		}
		Products allProducts = this.productService.getProducts();
		String productList = "manifest info: " + wrapAsHref("http://localhost:" + portNumber + "/rest/fnc/product/manifestInfo") + "<br>";
		productList += "products <br>";
		for(Product product : allProducts){	
			// For productCode abc and version 1.0 the link is <base>abc:1.0/operations, which the
			// two-argument operations method answers.
			String url = getBasePath() + product.getProductCode() + ":" + product.getFncVersion() + "/operations";
			productList += wrapAsHref(url) + " <br>";
			// parsUpdates runs one DAO query per product, so the page costs one update lookup for
			// each product returned.
			productList += parsUpdates(product);
		}
		return Response.status(Response.Status.ACCEPTED).entity(productList).build();
	}
	
	@Override
	public Response manifestInfo() {
		String result = "";
		Manifest manifest = this.manifestService.getManifest();
		result = manifestToString(manifest);		
		return Response.status(Response.Status.ACCEPTED).entity(result).build();
	}	

	private String manifestToString(Manifest manifest) {
		String result = "";
		Attributes mainAttributes = manifest.getMainAttributes();
		// Each main attribute becomes a line of the form key={value} <br>, e.g.
		// Manifest-Version={1.0} <br>; an empty manifest yields an empty string.
		for(Object key : mainAttributes.keySet()){
			result += key + "={" +mainAttributes.get(key) +"} <br>" ;
		}
		return result;
	}

	@Override
	public Response manifestInfoXML() {
		return null;
	}

	@Override
	public Response operations(String productCode, String version) {
		String result = "";
		// Seven operation links in fixed order; productCode and version go into the path as given
		// and wrapAsHref escapes the whole URL for HTML.
		result += wrapAsHref(getBasePath() + productCode + ":" + version + "/download") + "<br>";
		result += wrapAsHref(getBasePath() + productCode + ":" + version + "/downloadProgress") + "<br>";		
		result += wrapAsHref(getBasePath() + productCode + ":" + version + "/pauseDownload") + "<br>";		
		result += wrapAsHref(getBasePath() + productCode + ":" + version + "/cancelDownload") + "<br>";		
		result += wrapAsHref(getBasePath() + productCode + ":" + version + "/install") + "<br>";		
		result += wrapAsHref(getBasePath() + productCode + ":" + version + "/installStatus") + "<br>";		
		result += wrapAsHref(getBasePath() + productCode + ":" + version + "/information") + "<br>";		
		return Response.status(Response.Status.ACCEPTED).entity(result).build();
	}
	

	@Override
	public Response operations(String updateId) {
		String result = "";
		// Same seven links as the product variant, keyed by the update id alone instead of
		// code:version.
		result += wrapAsHref(getBasePath() + updateId + "/download") + "<br>";
		result += wrapAsHref(getBasePath() + updateId + "/downloadProgress") + "<br>";		
		result += wrapAsHref(getBasePath() + updateId + "/pauseDownload") + "<br>";		
		result += wrapAsHref(getBasePath() + updateId + "/cancelDownload") + "<br>";		
		result += wrapAsHref(getBasePath() + updateId + "/install") + "<br>";		
		result += wrapAsHref(getBasePath() + updateId + "/installStatus") + "<br>";		
		result += wrapAsHref(getBasePath() + updateId + "/information") + "<br>";		
		return Response.status(Response.Status.ACCEPTED).entity(result).build();
	}	
	
	
	@Override
	public Response information(String productCode, String version) {
		// The product must match on both code and version; a code alone with another version gives
		// null.
		Product product = this.productDao.findByProductCodeAndFncVersion(productCode,version);
	if(product == null){
		// The echoed path values are escaped so characters such as < or & in them are shown as
		// text, not read as markup.
		return Response.status(Response.Status.ACCEPTED).entity("product not found " + escapeHtml(productCode) + ":" + escapeHtml(version)).build();
	}
	String result = "";
	result += "product name is " + product.getProductName() + "<br>";
	result += "version is " + product.getFncVersion() + "<br>";
	result += "version display name is " + product.getFncVersionDisplayName() + "<br>";
	result += parsUpdates(product);
	return Response.status(Response.Status.ACCEPTED).entity(result).build();
	}

	@Override
	public Response information(String productUpdateId) {
		ProductUpdate update = this.productUpdateDao.findById(productUpdateId);
		if(update == null){
			return Response.status(Response.Status.ACCEPTED).entity("not found update with id " + escapeHtml(productUpdateId)).build();
		}

		// The size is fetched once as a long and reused for both the byte line and the GB line
		// below.
		long fileSizeLong = this.utilsService.getFileSizeLong(update.getDownloadUrl());
	
		String result = "";
		result += "update url is " + wrapAsHref(update.getDownloadUrl()) + " <br>";
		result += "ID: " + update.getId() + " <br>";
		result += "Title: " + update.getTitle() + " <br>";
		result += "Description: " + update.getDescription() + " <br>";
		result += "Category: " + update.getCategory() + " <br>";
		result += "StartDate: " + update.getStartDate() + " <br>";
		result += "ExpireDate: " + update.getExpireDate() + " <br>";
		result += "StatusOnClient: " + update.getStatusOnClient() + " <br>";
		result += "timeStamp: " + update.getTimeStamp() + " <br>";
		// This byte figure comes from a separate getFileSize call on the same URL, not from
		// fileSizeLong.
		result += "Size is " + this.utilsService.getFileSize(update.getDownloadUrl()) + " b <br>";
		result += "Long size is " + fileSizeLong + "b ";
		result += "Long size is " + this.utilsService.toGB(fileSizeLong) + " GB <br>";
		
		return Response.status(Response.Status.ACCEPTED).entity(result).build();
	}

	/**
	 * Lists each update of the product as an indented link to its operations page; with no updates
	 * only the header and the trailing breaks are returned.
	 */
	private String parsUpdates(Product product) {
		String result = "updates: <br>";
		List<ProductUpdate> updates = this.productUpdateDao.findByFncProductId(product.getId());
		for(ProductUpdate update : updates){
			result += "&nbsp&nbsp" + wrapAsHref(getBasePath() + update.getId() + "/operations") + " <br>";
		}
		
		 // The three breaks separate one product's block from the next on the product() page.
		 result += "<br><br><br>";
		 return result;
	}

	private String getBasePath() {
		String portNumber = System.getProperty("AppManagerPort");
		if(portNumber == null){
			portNumber = JettyStarter.portNumber.toString();
		}
		return "http://localhost:" + portNumber + "/rest/fnc/product/";
	}
	
	/**
	 * Same port rule as getBasePath, returning only the port string.
	 */
	private String getPort() {
		String portNumber = System.getProperty("AppManagerPort");
		if(portNumber == null){
			portNumber = JettyStarter.portNumber.toString();
		}
		return portNumber;
	}
	
	/**
	 * The escaped text is used both as the href attribute and as the visible link text, e.g. a&b
	 * becomes <a href="a&amp;b">a&amp;b</a>.
	 */
	private String wrapAsHref(String href){
		 String escapedHref = escapeHtml(href);
		 return  "<a href=\"" +  escapedHref + "\">" +  escapedHref + "</a>";
	}

	private String escapeHtml(String text) {
		// String.valueOf turns a null argument into the text null, so a null input is rendered as
		// that word rather than throwing.
		String value = String.valueOf(text);
		// Capacity is only the input length; escaped entities can make the output longer, and the
		// builder grows as needed.
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Only these five characters are replaced; every other character, including non-ASCII,
			// is copied unchanged.
			switch (c) {
				case '&': builder.append("&amp;"); break;
				case '<': builder.append("&lt;"); break;
				case '>': builder.append("&gt;"); break;
				case '"': builder.append("&quot;"); break;
				case '\'': builder.append("&#39;"); break;
				default: builder.append(c);
			}
		}
		return builder.toString();
	}

	@Override
	public Response memoryUsage() {
		// Integer division truncates, so 1,572,864 bytes is reported as 1 mb.
		int mb = 1024*1024;
		long total = Runtime.getRuntime().totalMemory();
    	long free = Runtime.getRuntime().freeMemory();
    	// Used is heap currently allocated minus its free part; max is the ceiling the heap may
    	// still grow to, so total can be below max.
    	long used = total - free;
    	long max = Runtime.getRuntime().maxMemory();
    	StringBuilder builder = new StringBuilder();
		builder.append("Total memory in mb: " + total/mb + " mb<br>");
		builder.append("Free memory in mb: " + free/mb + " mb<br>");
		builder.append("Used memory in mb: " + used/mb + " mb<br>");
		builder.append("Max memory in mb: " + max/mb + " mb<br>");
		return Response.status(Response.Status.ACCEPTED).entity(builder.toString()).build();
	}

	@Override
	public Response databaseState() {
		String response = "";
		return Response.status(Response.Status.ACCEPTED).entity(response).build();
	}
	
	@Override
	public Response switchDebugMode() {
		// Any value other than the exact string true, including an absent property, counts as off,
		// so the first call switches debug on.
		String debug_mode_property = System.getProperty("DEBUG_MODE");
		String result;
		if (Boolean.TRUE.toString().equals(debug_mode_property)) {
			// The system property is JVM-wide, so every other reader of DEBUG_MODE sees the new
			// value at once.
			System.setProperty("DEBUG_MODE", Boolean.FALSE.toString());
			result = "Debug mode switched OFF";
		} else {
			System.setProperty("DEBUG_MODE", Boolean.TRUE.toString());
			result = "Debug mode switched ON";
		}
		return Response.status(Response.Status.ACCEPTED).entity(new SimpleResponseEntity(result)).build();
	}
	
	@Override
	public String getEntitlements() {
		try {
		// The lookup runs on a new thread, so this method returns true as soon as the thread
		// starts; failures inside it are only printed and never reach the caller.
		new Thread(new Runnable() {			
			  @Override
			  public void run() {
				try {
					logger.info("getEntitlements REST call");
				    Account account = accountDao.findAuthenticated();
				    Token token = entitlementService.getTokenByAccount(account);
				    // A valid token triggers scheduleBean.updateAnyway; otherwise the token value
				    // is set to 0, stored and pushed by socket.
				    if (token.isTokenValid()) {
			        	scheduleBean.updateAnyway();
			        } else {
			           token.setValue("0");
			        	entitlementService.insertTokenIntoDatabase(token);
			            entitlementService.sendTokenBySocket(account, token);			        
			        }
				} catch(Exception e) {
					e.printStackTrace();
				}
				
			  }
			}).start();	
		} catch(Exception e) {
			e.printStackTrace();
		    return Boolean.FALSE.toString();			
		}
		return Boolean.TRUE.toString();
	}
	
	@Override
	public String sendEntitlementsBySocket() {
		try {
		    Account account = accountDao.findAuthenticated();
		    Token token = entitlementService.getTokenByAccount(account);
		    // The token is sent before the entitlements, so the receiver has the token when the
		    // entitlement data arrives.
		    if (token.isTokenValid()) {
		        entitlementService.sendTokenBySocket(account, token);
		    	entitlementService.sendEntitlementsBySocket(account);		    	
		    } else {
		       // A value of 0 marks the token as empty; it is only stored when it belongs to an
		       // account, but it is sent by socket either way.
		       token.setValue("0");
		       if (token.getAccountId() != null) {
		    	    entitlementService.insertTokenIntoDatabase(token);
		       }
		       entitlementService.sendTokenBySocket(account, token);
		    }
		} catch(Exception e) {
			e.printStackTrace();
		    // Any exception, including one from a missing account or token, turns into the string
		    // false.
		    return Boolean.FALSE.toString();			
		}
		return Boolean.TRUE.toString();
	}
	
	@Override
	public String confirmSocketPort(String port) {
		// stores the port number reported by the caller for later socket messages
		Integer nPort;
		try {
			// A null or non-numeric port makes parseInt throw, and the method returns false
			// without changing the stored port.
			nPort = Integer.parseInt(port);
		} catch (Exception e) {
			return Boolean.FALSE.toString();
		}
		
		this.onSendMessageBySocket.setAppManagerPortNumber(nPort);
		// Logs the port only when this system property is exactly true; the port is stored either
		// way.
		if (System.getProperty("TEST_BUG_APPMAN_2.4_TO_2.5_UPGRADE") != null && System.getProperty("TEST_BUG_APPMAN_2.4_TO_2.5_UPGRADE").equals(Boolean.TRUE.toString())) {
			logger.info("appman is setting port number " + nPort);
		}
		
		return Boolean.TRUE.toString();
	}

	@Override
	public String sendInitData() {
		try {
			Account account = null;			
			// The product list is sent first, before any account or token work, so it goes out
			// even if the later steps fail.
			entitlementService.sendProductListBySocket();
		    account = accountDao.findAuthenticated();
	        // The token starts as the null token, so the fallback below has an object to send even
	        // when no account is authenticated.
	        Token token = Account.getNullToken();
	        boolean isTokenSent = false;
	        // Failures in the token stage are collected here and passed to sendTokenBySocket in
	        // the fallback branch.
	        List<SocketNotificationError>errors = new ArrayList<SocketNotificationError>();    
			try {
				try {
					entitlementService.sendServiceURIsBySocket();
				} catch (OfflineModeException e){ 
					logger.info("Send init data: can't retrieve service URIs in offline mode");
				}
				logger.info("Init data has been sent");
			    if (account != null) {
			        // getTokenByName may return null; then nothing in this block runs and the
			        // fallback replaces the token with the null token.
			        token = account.getTokenByName("avidAccessToken");
				    if (token != null) {
				    // Any exception thrown from here to the end of the block lands in the catch
				    // below, which records SEND_INIT_DATA_ERROR and leaves isTokenSent false.
				    String urlCurrentToken = this.upstreamLinksDao
				    		.findByServiceName(TOKEN_CURRENT_NAME)
				    		.getAddress();
				    token.setUrlCurrentToken(urlCurrentToken);
				    	// A null or empty value is set to 0, the marker checked below to send
				    	// empty entitlements instead of real ones.
				    	if (token.getValue() == null || token.getValue().isEmpty()) {
				    		token.setValue("0");
				    	}
						// Each optional step is guarded by a feature toggle looked up by its path
						// string; a false toggle skips only that step.
						if (this.toggleFeature.FTFGetToggle("/Application Manager Helper/Chat Collaboration Messages Distinguisher")) {
							this.getContextIDMapToDistinguishCollaborationNotifications(token);
						}	
						// This helper catches its own errors, so a failed unread-message fetch
						// does not stop the token from being sent.
						this.getNumberOfUnreadMessagesAndSendItToUI(token);
						entitlementService.sendTokenBySocket(account, token);
				        if (token.getValue().equals("0")) {
				        	// avoid data accessing while access token is empty
				        	entitlementService.sendEmptyEntitlementsBySocket();
				        } else {
				    		entitlementService.sendEntitlementsBySocket(account);					        	
				        }
						if (this.toggleFeature.FTFGetToggle("/Application Manager Helper/Cloud Storage And Project Counter")) {
							entitlementService.sendNotificationToUI("appmanager_cloudInfo", "avid.appmanager.cloudInfo", account.getCloudInfo());
						}

						if (this.toggleFeature.FTFGetToggle("/Application Manager Helper/Get User Avatar")) {
							entitlementService.sendNotificationToUI("appmanager_userAvatar", "avid.appmanager.userInfo", account.getAvatar());
						}

				        // Items not yet downloaded are looked up by the account id and sent after
				        // the entitlements.
				        List<NotYetDownloaded> notYetDownloadedList = notYetDownloadedDao.findByAccountId(account.getId());
				        entitlementService.sendNotYetDownloadedBySocket(notYetDownloadedList);	        
				        // isTokenSent becomes true only after every earlier step in the block
				        // succeeds; if a later step throws, the fallback below still runs.
				        eventPublisher.publishEvent(TokenUpdatedEvent.class, token);
				        isTokenSent = true;
				    }
			    } 
			} catch (Exception e){ 
		    	errors.add(SocketNotificationError.SEND_INIT_DATA_ERROR);
		    	logger.warn("URI list is not ready");
		        ExceptionLogger.logError(logger, e);
		    }
			// Fallback when no token was fully sent: a token owned by an account gets value 0, is
			// stored, and socket subscribers are told; others are only sent.
			if (!isTokenSent) {
				boolean notifyWebsocketSubscribers = false;
				// The token is null here when the account had no token of that name.
				if (token == null) {
					token = Account.getNullToken();
				}
				if (token.getAccountId() != null) {
					token.setValue("0");
					entitlementService.insertTokenIntoDatabase(token);
					notifyWebsocketSubscribers = true;
				}
				entitlementService.sendTokenBySocket(account, token, errors, notifyWebsocketSubscribers);
		    	// Empty entitlements follow only when the token stage recorded an error.
		    	if (errors.size() > 0) {
		    		entitlementService.sendEmptyEntitlementsBySocket();
		    	}	
			}
			
			entitlementService.sendUnsupportedAppsBySocket("AppName");

			// A refresh notice is sent only while the schedule bean reports a database update in
			// progress.
			if (scheduleBean.isDatabaseUpdating()) {
				entitlementService.sendDatabaseRefreshInitiated();
			}
			// notification that initial data & states sent to UI finished
			entitlementService.sendInitDataFinished();				
		} catch (Exception e) {
	        // Any failure outside the inner handling returns false and skips both the finished
	        // notice and sendCurrentStateToUi.
	        ExceptionLogger.logError(logger, e);
	        return Boolean.FALSE.toString();
	    }
		// Runs only on the success path, after the finished notice has been sent.
		EntitlementServiceState.getInstance().sendCurrentStateToUi();
		return Boolean.TRUE.toString();
		
	}

	private void getContextIDMapToDistinguishCollaborationNotifications(Token token) {
		entitlementService.handleCollaborationContextIds(token);
	}
	/**
	 * Fetches the unread-message reply, converts it from JSON to XML and sends it as a UI
	 * notification; any exception is logged and dropped.
	 */
	private void getNumberOfUnreadMessagesAndSendItToUI(Token token) {
		try {
			String myAvidResponse = entitlementService.getMyAvidUnreadMessages(token);
			String xmlResponse = NotificationConverter.ConvertJsonToXml(myAvidResponse);
			entitlementService.sendNotificationToUI("appmanager_unreadMessages", "avid.appmanager.chatNotification", xmlResponse);
		} catch (Exception e) {
	        ExceptionLogger.logError(logger, e);
		}
	}

	@Override
	public String keyAgreement(String value) {
		try {
			// On failure the exception message is returned in place of the key string, so the
			// return value alone does not show whether agreement succeeded.
			String encodedHelperPublicKeyAsString = cipherService.keyAgreement(value);
			return encodedHelperPublicKeyAsString;
		} catch (Exception e) {
			return e.getMessage();
		}
	}


	@Override
	public Response testCipheredMessage(String cipheredMessage) {
		String uncipheredMessage = null;
		try {
			// Both the deciphered text and an exception message are returned with the same
			// ACCEPTED status.
			uncipheredMessage = cipherService.decipherMessage(cipheredMessage);
		} catch (Exception e) {
			return Response.status(Response.Status.ACCEPTED).entity(e.getMessage()).build();
		}
		return Response.status(Response.Status.ACCEPTED).entity(uncipheredMessage).build();
	}

	@Override
	public Response checkProToolsFirstEntitlements() {
		Boolean answer = null;
		try {
			Account account = accountDao.findAuthenticated();
		    Token token = entitlementService.getTokenByAccount(account);
		    // With a valid token, data is sent only when the licence check passes; otherwise
		    // nothing is sent on this path.
		    if (token.isTokenValid()) {
				if (entitlementService.isProToolsFirstLicenced(account)) {
        			// The account is read again after the licence check, and that fresh copy is
        			// what gets sent with the token and entitlements.
        			account = accountDao.findAuthenticated();
			        entitlementService.sendTokenBySocket(account, token);
			    	entitlementService.sendEntitlementsBySocket(account);
				}
		    } else {
		       token.setValue("0");
		       if (token.getAccountId() != null) {
		    	    entitlementService.insertTokenIntoDatabase(token);
		       }
		       entitlementService.sendTokenBySocket(account, token);
		    }	  
		} catch(Exception e) {
		    e.printStackTrace();
		}
		return Response.status(Response.Status.ACCEPTED).entity(answer).build();
	}
	
	@Override
	public Response getPurchases() {
		String answer = null;
		try {
			Account account = accountDao.findAuthenticated();
		    Token token = entitlementService.getTokenByAccount(account);
		    // Purchases are fetched only with a valid token; with an invalid one the entity stays
		    // null while the token is zeroed and sent.
		    if (token.isTokenValid()) {
				answer = entitlementService.getPurchases(account);					
		    } else {
		       token.setValue("0");
		       if (token.getAccountId() != null) {
		    	    entitlementService.insertTokenIntoDatabase(token);
		       }
		       entitlementService.sendTokenBySocket(account, token);
		    }	  
		} catch(Exception e) {
		    e.printStackTrace();
		}
		return Response.status(Response.Status.ACCEPTED).entity(answer).build();
	}
	
	
	@Override
	public Response getAvidEntitlementServerURL() {
		// The URL comes from the settings object held by the schedule bean, not from a separate
		// lookup.
		String avidEntitlementsServerUrl = scheduleBean.getFnc().getAvidEntitlementsServer();
		return Response.status(Response.Status.ACCEPTED).entity(avidEntitlementsServerUrl).build();
	}

	
	@Override
	public String isCurrentUserChanged(String currentUserHome) {
		boolean userChanged = false;
		try {
			// Backslashes become forward slashes on both sides, so C:\Users\x and C:/Users/x
			// compare equal and count as the same user.
			currentUserHome =  currentUserHome.replace('\\', '/');
			FncSettings previousUserHomeSettings = this.fncSettingsDao.findByKey("user.home");
			// A missing stored home, or one with no value, counts as a change, so the first call
			// on a fresh store returns true.
			if (previousUserHomeSettings != null && previousUserHomeSettings.getValue() != null) { 
				String previousUserHome = previousUserHomeSettings.getValue().replace('\\', '/');
				if (previousUserHome.equals(currentUserHome)) {
					// system user home is the same, nothing to drop
					userChanged = false;
				} else {
					userChanged = true;
				}
			} else {
				userChanged = true;
			}
			// On a change the authenticated account is logged out and its named token zeroed
			// before the new home is stored.
			if (userChanged) {
				// drop authentication status and tokens since user home was changed
				Account account = accountDao.findAuthenticated();
				if (account != null) {
					//drop access token
					Token accountToken = account.getTokenByName(".AVIDSLAVE");
					if (accountToken != null) {
						// The token value is changed on the in-memory account; the account, with
						// authenticated set to false, is then written back through insert.
						accountToken.setValue("0");
					}
					account.setAuthenticated(false);				
					accountDao.insert(account);
				}				
				// The normalized path is stored, so later comparisons see forward slashes on both
				// sides.
				FncSettings newUserHomeSettings = new FncSettings("user.home", currentUserHome);
				fncSettingsDao.insert(newUserHomeSettings);
			} 
		} catch (Exception e) {
	        // Exceptions are logged and the current flag is still returned, so a failure after a
	        // detected change yields true.
	        ExceptionLogger.logError(logger, e);
		} 
		return new Boolean(userChanged).toString();
	}

	@Override
	public String isRestartRequired() {
		FncSettings restartRequired = this.fncSettingsDao.findByKey("restartRequired");
		String osBootTime = ApplicationResourcesImpl.getOsBootTimeAsString();
		FncSettings osBootTimeFromSettings = fncSettingsDao.findByKey("bootTime");
		int response = 0;
		// Branches on the stored flag: false returns 0, true checks the boot time, any other
		// non-empty value returns 0, and an absent or empty flag initializes the settings.
		if (restartRequired != null && restartRequired.getValue() != null && !restartRequired.getValue().equals("")) {
			if (restartRequired.getValue().equalsIgnoreCase("false")) {
				response = 0;
				return new Integer(response).toString();
			}
			else
			{
				if (restartRequired.getValue().equalsIgnoreCase("true")) {		
					// A boot time differing from the one saved by setRestartRequired means the OS
					// restarted, so the flag is cleared and requiredCount reset to 0.
					if (!osBootTime.equalsIgnoreCase(osBootTimeFromSettings.getValue())) {
						logger.info("There was system restart");	
						restartRequired.setKey("restartRequired");
						restartRequired.setValue(Boolean.toString(false));
						this.fncSettingsDao.insert(restartRequired);
						FncSettings requiredCount = new FncSettings();
						requiredCount.setKey("requiredCount");
						requiredCount.setValue("0");
						this.fncSettingsDao.insert(requiredCount);
					} else {
						// Same boot time: the flag is written back as true and the count is kept.
						restartRequired.setKey("restartRequired");
						restartRequired.setValue(Boolean.toString(true));
						this.fncSettingsDao.insert(restartRequired);
						logger.info("There was no system restart");
					}
					// After a reboot this reads back 0; without one it returns the accumulated
					// count, e.g. 2 after two setRestartRequired calls.
					response = Integer.parseInt(this.fncSettingsDao.findByKey("requiredCount").getValue());
				}
			}
			return new Integer(response).toString() ;
		} else {
			// First use, or an empty flag: the flag is stored as false with the current boot time,
			// and any existing count is returned as is.
			restartRequired = new FncSettings();
			restartRequired.setKey("restartRequired");
			restartRequired.setValue("false");
			this.fncSettingsDao.insert(restartRequired);
			osBootTimeFromSettings = new FncSettings();
			osBootTimeFromSettings.setKey("bootTime");
			osBootTimeFromSettings.setValue(osBootTime);
			this.fncSettingsDao.insert(osBootTimeFromSettings);
		
			FncSettings requiredCount = this.fncSettingsDao.findByKey("requiredCount");
			if (requiredCount != null && requiredCount.getValue() != null && !requiredCount.getValue().equals("")) {
				response = Integer.parseInt(this.fncSettingsDao.findByKey("requiredCount").getValue());
			} else {
				response = 0;
			}
			return new Integer(response).toString();
		} 
	}
	
	@Override
	public String setRestartRequired() {
		// An existing count is incremented, e.g. 2 becomes 3; an absent or empty one starts at 1.
		FncSettings requiredCount = this.fncSettingsDao.findByKey("requiredCount");
		if (requiredCount != null && requiredCount.getValue() != null && !requiredCount.getValue().equals("")) {
			int requireCountAsInt = Integer.parseInt(requiredCount.getValue());
			requireCountAsInt++;
			requiredCount.setValue(String.valueOf(requireCountAsInt));
			this.fncSettingsDao.insert(requiredCount);
		} else {
			requiredCount = new FncSettings();
			requiredCount.setKey("requiredCount");
			requiredCount.setValue("1");
			this.fncSettingsDao.insert(requiredCount);			
		}

		FncSettings restartRequired = new FncSettings();
		restartRequired.setKey("restartRequired");
		restartRequired.setValue("true");
		this.fncSettingsDao.insert(restartRequired);
		// The boot time is recorded now, so isRestartRequired treats only a later boot as the
		// restart that clears the flag.
		String osBootTime = ApplicationResourcesImpl.getOsBootTimeAsString();
		FncSettings osBootTimeFromSettings = new FncSettings();
		osBootTimeFromSettings.setKey("bootTime");
		osBootTimeFromSettings.setValue(osBootTime);
		this.fncSettingsDao.insert(osBootTimeFromSettings);
		return new String("restartRequired has been set to true");
	}		
}
