/*
 * Keeps an upstream access token alive in the background and handles related token calls. A worker
 * thread started by startThread runs run(): it polls once a second until the login service reports
 * initialized, renews the token by refresh token at once, then repeatedly sleeps on lockObject for
 * roughly the token lifetime minus an hour before renewing again. A successful renewal stores the
 * new value in the shared token, persists it through TokenDao, updates the authenticated account
 * and broadcasts authorization; a token marked invalid instead yields an error notification
 * published as XML. wakeupForRenew cuts the current sleep short, stopThread interrupts and waits
 * for the worker, and logout revokes the token on the server before marking the account
 * unauthenticated.
 */
package com.dratetro.upstream.service.impl;

import com.dratetro.fncservice.common.FTF.ToggleFeature;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.IamToken;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.OfflineModeException;
import com.dratetro.fncservice.common.serialization.XmlClassSerializer;
import com.dratetro.fncservice.common.service.ApplicationResources;
import com.dratetro.fncservice.common.service.ScheduleBean;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.common.websocket.NotificationError;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.TokenDao;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.entitie.TokenEntity;
import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;
import com.dratetro.fncservice.event.SendMessageEvent;
import com.dratetro.fncservice.event.publisher.EventPublisher;
import com.dratetro.upstream.service.EntitlementService;
import com.dratetro.upstream.service.LoginService;
import com.dratetro.upstream.service.websocket.WebsocketClientEndpoint;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.annotation.Resource;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Extends Thread, but startThread wraps this object as the Runnable of a separate Thread, so the
 * worker's state lives in this single component instance.
 */
@Component
public class ProlongToken extends Thread{
	
	public static final Logger logger = LoggerFactory.getLogger(ProlongToken.class);
	
	private static final int PROLONG_TIME = 10;
	private static final int SEC = 1000;
	private static final int MIN = 60 * SEC;
	/**
	 * HOUR is 3,600,000 milliseconds, the unit Object.wait expects; run multiplies it by the
	 * interval in hours.
	 */
	private static final int HOUR = 60 * MIN;
	private static final long FIXED_INTERVAL_BETWEEN_PROLONGATIONS_IN_MINS = 30;


	@Resource(name = "accountDaoCached")
	private AccountDao accountDao;
	
	@Autowired
	private UpstreamLinksDao upstreamLinksDao;
	
	@Autowired
	private EventPublisher eventPublisher;
	
	@Autowired
	private LoginService loginService;

	@Autowired
	private TokenDao tokenDao;
	
	@Autowired
	private ToggleFeature toggleFeature;
	
	@Autowired
	private EntitlementService entitlementService;

	@Autowired
	private ApplicationResources applicationResources;

	@Autowired
	private ScheduleBean scheduleBean;
	
	private Token token;
	
	/**
	 * The worker currently executing run(); replaced on each startThread and read by stopThread
	 * and wakeupForRenew from other threads.
	 */
	private volatile Thread thread;
	
	/**
	 * True from startThread until stopThread or the end of run(); wakeupForRenew does nothing
	 * while it is false.
	 */
	private boolean threadActive = false;
	
	/**
	 * Monitor for every timed wait in run(); notifyAll on it from wakeupForRenew ends the wait
	 * early.
	 */
	private Object lockObject = new Object();
	
	private Account account;
	
	private WebsocketClientEndpoint currentUserEndpoint;
	
	/**
	 * Last HTTP status read by setStatus; sendErrorByToken includes it in its warning.
	 */
	private int statusCode;
	private String content;
	
	/**
	 * Checked after every wait in run(): true leads to a renewal, false to an error notification
	 * instead.
	 */
	private boolean isTokenValid = false;
	
	public void setAccount(Account account) {
		this.account = account;
	}

	public void setCurrentUserEndpoint(WebsocketClientEndpoint endpoint) {
		this.currentUserEndpoint = endpoint;
	}
	
	/**
	 * Supplies the token that renewal writes into and that HTTP calls send as bearer, so it must
	 * be set before the worker renews or any request is made.
	 */
	public void setToken(Token token) {
		this.token = token;
		isTokenValid = true;
	}
	
	public void setIsTokenValid(boolean isTokenValid) {
		this.isTokenValid = isTokenValid;
	}

	/**
	 * Publishes an avid.token.update notification carrying an empty token tagged with the current
	 * token's account id and error code 1, so listeners learn the token is unusable. Requires
	 * token to be non-null; serialization or publishing failures propagate to run, which logs them
	 * and keeps looping.
	 */
	private void sendErrorByToken() throws Exception {
		isTokenValid = false;
		logger.warn("Token has not prolonged with statusCode: " + statusCode);
		Token token = Account.getNullToken();	
		token.setAccountId(this.token.getAccountId());
		BasicSocketNotification<Token> tokenNotification = BasicSocketNotification.createNotification("token", "avid.token.update", token);
		NotificationError error = new NotificationError();
		error.setErrorCode("1");
		error.setErrorDescription("Token is empty or invalidate");
		tokenNotification.addError(error);
		
		String notificationXmlToSend = XmlClassSerializer.getXmlStringByClass(tokenNotification);
		
		eventPublisher.publishEvent(SendMessageEvent.class, notificationXmlToSend, "token", "avid.token.update");
	}
	
	/**
	 * Asks the login service to renew; on any 2xx code copies the new access token into token,
	 * persists a full TokenEntity copy, updates the authenticated account's avidAccessToken and
	 * broadcasts authorization. Returns false on a non-2xx code or when persisting fails, in which
	 * case no broadcast happens. OfflineModeException propagates so run can switch to one-hour
	 * intervals.
	 */
	private boolean renewTokenByRefreshToken() throws OfflineModeException {
		logger.info("trying renew token by refresh token");
		int code = loginService.renewTokenByRefreshToken();
		if (code >= 200 && code < 300) {
			logger.info("token has been renewed");
			String accessToken = loginService.getAccessToken();
			token.setValue(accessToken);

			TokenEntity tokenEntity = new TokenEntity();
			tokenEntity.setId(token.getId());
			tokenEntity.setName(token.getName());
			tokenEntity.setValue(token.getValue());
			tokenEntity.setRefresh(token.getRefresh());
			tokenEntity.setContextId(token.getContextId());
			tokenEntity.setContextMasterRegion(token.getContextMasterRegion());
			tokenEntity.setCreatedTime(token.getCreatedTime());
			tokenEntity.setExpiredTime(token.getExpiredTime());
			tokenEntity.setIamTokenId(token.getIamTokenId());
			tokenEntity.setIdentityId(token.getIdentityId());
			tokenEntity.setIdentityMasterRegion(token.getIdentityMasterRegion());
			tokenEntity.setAccountId(token.getAccountId());
			tokenEntity.setMasterRegion(token.getMasterRegion());

			try {
				tokenDao.insert(tokenEntity);
				// The account lookup goes through the cached DAO; when no account is authenticated
				// only the token table is updated.
				Account account = accountDao.findAuthenticated();
				if (account != null) {
					Token accountToken = account.getTokenByName("avidAccessToken");
					accountToken.setValue(accessToken);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return false;
			}
			entitlementService.broadcastAuthorizationMessage();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fetches the IAM token JSON from url with the current bearer token and parses it; returns
	 * null when parsing throws, printing the exception rather than logging it.
	 */
	public IamToken getIamToken(String url) {
			IamToken iamToken = null;
			String jsonString = getCurrentToken(url);
			try {
				iamToken = IamToken.createIamTokenByJson(jsonString);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return iamToken;
	}

	/**
	 * Returns the response body with line breaks removed, whatever the status code, or null on any
	 * exception; the reader and client are closed in finally either way.
	 */
	private String getCurrentToken(String url) {
		HttpResponse response;
		BufferedReader rd = null;
		CloseableHttpClient client = null;
		try {
			client = HttpClientBuilder.create().build();
			HttpGet get = new HttpGet(url);
			
			get.addHeader("Content-Type", "application/json");
			get.addHeader("Accept", "application/json");
			get.addHeader("Authorization", token.getValue());
			get.addHeader("Authorization", "Bearer " + token.getValue());
			
			response = client.execute(get);

			rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer result = new StringBuffer();
			String line = "";
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			return result.toString();
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
		} finally {
			try {
				if (rd != null) rd.close();
			} catch (Exception ex) {
		        ExceptionLogger.logError(logger, ex);
			}
			try {
				if (client != null) client.close();
			} catch (Exception ex) {
		        ExceptionLogger.logError(logger, ex);
			}
		}

		return null;
	}

	/**
	 * Publishes an appmanager error notification; any failure is only logged, so calling it from a
	 * catch block cannot throw a second exception.
	 */
	private void sendErrorToUI(AppManError error) {
		try {
			logger.warn(error.getErrorInternalDescription());
			BasicSocketNotification<AppManError> tokenNotification = BasicSocketNotification.createNotification("appmanager_error", "avid.appmanager.error", error);
			String notificationXmlToSend = XmlClassSerializer.getXmlStringByClass(tokenNotification);
			eventPublisher.publishError(SendMessageEvent.class, notificationXmlToSend);
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
		}
	}
	
	/**
	 * Revokes the current token by DELETE to the address registered for avid-auth:token-current,
	 * then marks the authenticated account as not authenticated, saves it, forces a schedule
	 * update and closes the user's websocket. Any exception, including a missing link or account,
	 * skips the remaining steps, is logged and is reported to the UI as a logout error.
	 */
	public void logout() {
		try {
			UpstreamLinksEntity avidCurrentTokenService = upstreamLinksDao.findByServiceName("avid-auth:token-current");
			String url = avidCurrentTokenService.getAddress();
			CloseableHttpClient client = HttpClientBuilder.create().build();
			HttpDelete httpDelete = new HttpDelete(url);
			httpDelete.addHeader("Content-Type", "application/json");
			httpDelete.addHeader("Accept", "application/json");
			httpDelete.addHeader("Authorization", "Bearer " + token.getValue());
			// The finally closes the client even when execute throws; the response itself is
			// closed unread.
			try {
				client.execute(httpDelete).close();
			} finally {
				client.close();
			}
			
			// Local state changes only after the server call returned, so a failed DELETE leaves
			// the account authenticated.
			Account account = accountDao.findAuthenticated();
			account.setAuthenticated(false);
			accountDao.insert(account);
			scheduleBean.updateAnyway();
			currentUserEndpoint.closeConnection();
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
			AppManError error = new AppManError(ErrorType.LOGIN_ERROR, ErrorSubtype.LOGIN_ERROR_LOGOUT);
			error.setErrorInternalDescription("Error while logging out");
			error.setErrorInternalId("LOGOUT_ERROR");
			sendErrorToUI(error);
		}
	}
	
	private void setStatus(HttpResponse response) {
		statusCode = response.getStatusLine().getStatusCode();
	}
	
	/**
	 * Reads the whole response body into content with line breaks dropped; on error content keeps
	 * its previous value.
	 */
	private void setContent(HttpResponse response) {
		BufferedReader rd = null;
		try {
			rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer result = new StringBuffer();
			String line = "";
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			content = result.toString();
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
		} finally {
			try {
				if (rd != null) rd.close();
			} catch (Exception ex) {
		        ExceptionLogger.logError(logger, ex);
			}
		}
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public String getContent() {
		return content;
	}
	
	/**
	 * Synchronized with stopThread, so a restart first waits for any running worker to exit and
	 * only one worker runs per instance.
	 */
	public synchronized void startThread() {
		if (threadActive) stopThread();
		thread = new Thread(this);
		thread.start();
		threadActive = true;
		logger.info("Prolong thread has been started");
	}
	
	/**
	 * Interrupts the worker and polls every 100 ms until it has died; an interrupt of the caller
	 * during the poll is only logged, so the loop keeps waiting. The caller is blocked as long as
	 * the worker takes to reach an interruptible point, for example after a renewal request
	 * finishes.
	 */
	public synchronized void stopThread() {
		threadActive = false;
		if (thread != null) {
			this.thread.interrupt();	
			logger.info("Waiting until prolong thread will stop");
			while(thread.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					logger.error(e.toString());
				}
			}
			logger.info("Prolong thread has been stopped");			
		}
	}
	
	
	/**
	 * Wakes the worker from its current wait so a renewal check happens now instead of at the
	 * scheduled time. Returns true only when the worker is active and the notify was issued; a
	 * notify sent while the worker is not waiting, such as during a renewal, has no effect.
	 */
	public synchronized boolean wakeupForRenew() {
		boolean result = false;
		logger.info("Non-scheduled prolong triggered");
		if (threadActive) {
			synchronized(lockObject) {
				try {
					if (thread != null && lockObject != null) {
						lockObject.notifyAll();
						result = true;
					} else {
						logger.info("Can't trigger non-scheduled prolong");
					}
				} catch (IllegalMonitorStateException e) {
					ExceptionLogger.logError(logger, e);
				}
			}
		}
		return result;
	}
	
	@Override
	public void run() {
		boolean offlineMode;
		Thread thisThread = Thread.currentThread();
		// Polls once per second until the login service is initialized; an interrupt in this phase
		// ends the worker without any renewal, and a notify here only triggers an earlier
		// re-check.
		while(!loginService.isServiceInitialized()){
			if(thisThread.isInterrupted()){
				threadActive = false;
				return;
			}
			try{
				synchronized(this.lockObject){
				this.lockObject.wait(SEC);
				}
			}
			catch(InterruptedException ex){
				threadActive = false;
				return;
			}
		}		
		// Renews immediately after initialization; an OfflineModeException sets offline mode,
		// which fixes the next interval at one hour.
		try {
			renewTokenByRefreshToken();
			offlineMode = false;
		} catch (OfflineModeException e) {
			offlineMode = true;
		}

			// Each pass computes the interval, waits, then renews or reports; only an interrupt
			// ends the loop.
			while(!(thisThread.isInterrupted())){
				// One hour is the default and the minimum, used in offline mode or when expiresIn
				// cannot be parsed. For example, expiresIn "86400" gives 86400 / 3600 - 1 = 23 hours.
				int intervalInHours = 1;
						// Math.max keeps the interval at least one hour for short lifetimes:
						// expiresIn 3600 gives 3600 / 3600 - 1 = 0, raised to 1.
						try {
							if (!offlineMode) {
								// expiresIn is given in seconds; renew one hour before expiry
								intervalInHours = Math.max(1, Integer.parseInt(loginService.getExpiresIn()) / 60 / 60 - 1);
							}
						} catch (NumberFormatException e) {
							ExceptionLogger.logError(logger, e, "Can't parse expiration time. Set default value");
						} catch (Exception e) {
							ExceptionLogger.logError(logger, e);
						}
						
						try {
							logger.info("Next prolong will be in " + Long.toString(intervalInHours) + " hours");	
							synchronized(lockObject) {
								// The long cast keeps the milliseconds from overflowing int, which
								// would happen above 596 hours; the wait also ends early on
								// notifyAll from wakeupForRenew.
								this.lockObject.wait(intervalInHours * (long) HOUR);	
							}
							// While the token stays invalid, an error notification is sent on
							// every cycle instead of a renewal attempt.
							if (isTokenValid) {
								try {
									renewTokenByRefreshToken();
									offlineMode = false;
								} catch (OfflineModeException e) {
									offlineMode = true;
								}

							} else {
								sendErrorByToken();
							}
						}
						catch(InterruptedException ex){
							logger.info("Thread has been interrupted while waiting");
							ExceptionLogger.logError(logger, ex);
							break;
						}
						catch(Exception e){
							ExceptionLogger.logError(logger, e);
						}
				
			}
			// Cleared on exit so wakeupForRenew stops notifying and startThread need not stop a
			// finished worker.
			threadActive = false;
	}
}
