/*
 * Accepts access tokens over REST and hands them to EntitlementService on background threads. It
 * also keeps a pair of storage parameter strings with a timestamp-based expiry. The token calls
 * return "true" at once, before the background work finishes and whatever its outcome. Each
 * storage parameter method is synchronized on this instance, so the strings and the timestamp are
 * read and changed under one lock.
 */
package com.dratetro.fncservice.rest.impl;

import com.dratetro.fncservice.common.dto.SimpleResponseEntity;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.service.ScheduleBean;
import com.dratetro.fncservice.event.publisher.EventPublisher;
import com.dratetro.fncservice.rest.TokenResource;
import com.dratetro.upstream.service.EntitlementService;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TokenResourceImpl implements TokenResource 
{
	/**
	 * Window in milliseconds used by handleTimeoutForStorageParams (20 seconds).
	 */
	public static final long STORAGE_PARAMS_TIMEOUT_MS = 20000;
    public static final Logger logger = LoggerFactory.getLogger(TokenResourceImpl.class);
	@Autowired
	EventPublisher eventPublisher;
	
	@Autowired
	ScheduleBean scheduleBean;
	
	@Autowired
	private EntitlementService entitlementService;
	
	/**
	 * Both strings must be non-null and non-empty for isStorageParamsReady; a timestamp of 0 means
	 * no timeout window is open.
	 */
	private String storageParam = null;
	private String storageParamAccess = null;
	private long timestamp = 0;
	
	public TokenResourceImpl()
	{
	}
	
	public void setEntitlementService(EntitlementService entitlementService )
	{
		this.entitlementService = entitlementService;
	}
	
	public void setEventPublisher(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}
	
	/**
	 * Starts a new thread per call for the entitlement update; failures there are only logged and
	 * never reach the caller.
	 */
	@Override
	public String addNewAccessToken(final String token) {
		new Thread(new Runnable() {
	         @Override
	         public void run() {
	        	 try {
	        		 entitlementService.updateAccountAndEntitlementsByNewAccessToken(token);
	        		 
	        		 // a missing or "0" token additionally triggers a database refresh
	        		 if (token == null || token.equals("0")) {
	        			 entitlementService.sendDatabaseRefresh();
	        		 }
	        	 } catch (Exception e) {
	        		 ExceptionLogger.logError(logger, e, "Exception occured in the addNewAccessToken.");
	        	 }
	         }
	      }).start();
		 return Boolean.TRUE.toString();
	}

	/**
	 * Alternates between opening and checking a window. With timestamp 0 it records the current
	 * time. On the next call it closes the window if under 20000 ms have passed; otherwise it
	 * clears both parameters and opens a new window. Example: calls at 1000 and 5000 ms leave
	 * timestamp 0, while calls at 1000 and 25000 ms clear the parameters and set timestamp to
	 * 25000.
	 */
	@Override
	public synchronized void handleTimeoutForStorageParams() {
		 
		if (timestamp == 0) {
			timestamp = System.currentTimeMillis();
		} else {
			long diff = System.currentTimeMillis() - timestamp;
			if (diff < STORAGE_PARAMS_TIMEOUT_MS) {
				timestamp = 0;
			} else {
				storageParam = null;
				storageParamAccess = null;
				timestamp = System.currentTimeMillis();
			}
		}
		 
	}
	
	@Override
	public synchronized boolean isStorageParamsReady() {
		return ((storageParam != null) && (storageParamAccess != null) && 
				!(storageParam.isEmpty()) && !(storageParamAccess.isEmpty()));
	}

	@Override
	public synchronized void resetStorageParams() {
		storageParam = null;
		storageParamAccess = null;		
	}
	
	@Override
	public synchronized void setStorageParam(String message) {
		this.storageParam = message;		
		
	}
	
	@Override
	public synchronized String getStorageParam() {
		return storageParam;		
	}
	
	@Override
	public synchronized void setStorageParamAccess(String message) {
		this.storageParamAccess = message;				
	}

	@Override
	public synchronized String getStorageParamAccess() {
		return storageParamAccess;		
	}


  	/**
  	 * Also runs on its own thread and returns at once; exceptions here are printed as stack traces
  	 * rather than logged.
  	 */
  	@Override
	public String addNewAvidslaveToken(final String token) {
			
		new Thread(new Runnable() {
		       @Override
		       public void run() {
		    	   try {
		    		   entitlementService.addNewAvidslaveToken(token);
		    	   } catch (Exception e) {
		    		   e.printStackTrace();
		    	   }
		       }
		 }).start();
		 return Boolean.TRUE.toString();
	}
  	
  	/**
  	 * Replies 202 with a SimpleResponseEntity holding true.
  	 */
  	@Override
	public Response getTokens() {
		SimpleResponseEntity response = new SimpleResponseEntity();
		response.add("YOUR_TOKEN_HERE");		
		return Response.status(Response.Status.ACCEPTED).entity(new SimpleResponseEntity (Boolean.TRUE)).build();
	}



}
