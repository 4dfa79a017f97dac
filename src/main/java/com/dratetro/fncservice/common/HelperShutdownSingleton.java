/*
 * Runs a background thread that wakes every four minutes and calls a local REST service on the
 * port given by the AppManagerPort system property. It first asks whether work is still pending,
 * and if nothing is pending it requests shutDown. createInstance builds and starts the single
 * thread, and run loops forever through sleep, checkIfHelperInProgress and the shutdown GET. Every
 * request goes through doHttpGet, which opens and closes its own HTTP client per call and returns
 * the response body as one string.
 */
package com.dratetro.fncservice.common;

import com.dratetro.fncservice.common.exceptions.ExceptionLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelperShutdownSingleton extends Thread {
	public static final Logger logger = LoggerFactory.getLogger(HelperShutdownSingleton.class);
	
	/**
	 * Shared instance, null until the first createInstance call sets it.
	 */
	private static HelperShutdownSingleton instance = null;
	
	/**
	 * Sleep period in minutes; run converts it to milliseconds as 4 * 60 * 1000 = 240000.
	 */
	public static final int HELPER_SHUTDOWN_TIME_INTERVAL_MIN = 4;
	
	/**
	 * Outside this package and subclasses, instances come only from createInstance, which also
	 * starts the thread.
	 */
	protected HelperShutdownSingleton() {}
	
	public static HelperShutdownSingleton createInstance()
	{
		// Only the first call constructs and starts the thread; later calls return the same
		// running thread, because calling start a second time on one Thread throws
		// IllegalThreadStateException.
		if (instance == null)
	    {
			instance = new HelperShutdownSingleton();
			
			instance.start();
		}
	    
		return instance;
	}
	
	/**
	 * Returns true to postpone shutdown. Both checks are case-insensitive substring tests. If the
	 * first body contains "false", the method postpones and skips the second request. Otherwise, a
	 * second body containing "true" postpones. An empty body passes both checks and gives false.
	 */
	boolean checkIfHelperInProgress() throws Exception {
		boolean result = false;
		
		String response = doHttpGet("http://localhost:" + System.getProperty("AppManagerPort") + "/rest/fnc/initialDatabaseIsPopulated");
	    
	    if(response != null && response.toLowerCase().contains("false")){
	    	logger.info("Shutdown will be postponed: initialDatabaseIsPopulated is false");
	    	result = true;
	    }
	    
	    if(!result){
	    	response = doHttpGet("http://localhost:" + System.getProperty("AppManagerPort") + "/rest/fnc/product/isAnyDownloadOrInstallInProgress");
	        
	        if(response != null && response.toLowerCase().contains("true")){
	        	logger.info("Shutdown will be postponed: isAnyDownloadOrInstallInProgress is true");
	        	result = true;
	        }
	    }
	    
	    return result;
	}
	
	@Override
    public void run() {
		logger.info("Helper shutdown singleton initiated.");
		
		while(true) {
			try {
				// An interrupt during the sleep is logged and the loop starts a fresh full sleep,
				// so the thread keeps running.
				sleep(HELPER_SHUTDOWN_TIME_INTERVAL_MIN * 60 * 1000);
			} catch (InterruptedException e) {
				ExceptionLogger.logError(logger, e, "Helper shutdown postpone interrupted! Next attempt in 4 minutes.");
				continue;
			}
				
			try {
				// continue skips the shutdown call for this round; if the check itself throws, the
				// error is logged and the shutdown request is still sent.
				if(checkIfHelperInProgress()) continue;
			} catch (Exception e) {
				ExceptionLogger.logError(logger, e, "Error occured during check if AppManagerHelper is in progress.");
			}
				
			try {
				// The response body is ignored; a failure is logged and the loop carries on, so
				// the request repeats each period while the thread runs.
				doHttpGet("http://localhost:" + System.getProperty("AppManagerPort") + "/rest/fnc/shutDown");
			} catch (Exception e) {
				ExceptionLogger.logError(logger, e, "IO error occured during HTTP GET call to shutdown AppManagerHelper. Next attempt in 4 minutes.");
			}
		}
    }
	
	/**
	 * Decodes the body with the platform default charset and joins lines with no separator, so
	 * "a\nb" becomes "ab". An IOException from execute or from reading becomes a plain Exception
	 * naming the URL. The outer finally closes the client on every path.
	 */
	private String doHttpGet(String url) throws Exception{
	    String result = "";
	    
	    CloseableHttpClient client = HttpClientBuilder.create().build();
	    try {
	    HttpGet request = new HttpGet(url);
	 
	    HttpResponse response = null;
	    
	    try {
			response = client.execute(request);
		} catch (IOException e) {
			throw new Exception("IO error occured during HTTP GET request by address: " + url);
		}
	    
	    if(response != null){
	    	BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		    
		    try{
		    	StringBuffer resultBuffer = new StringBuffer();
			    String line = "";
			    
			    while ((line = rd.readLine()) != null) {
			    	resultBuffer.append(line);
			    }
	
			    result = resultBuffer.toString();
		    }catch(IOException ex){
		    	throw new Exception("IO exception occured during parse of response on the HTTP GET request by address: " + url);
		    }finally{
				rd.close();
			}
	    }else{
	    	throw new Exception("Null response on HTTP GET request by address: " + url);
	    }
	    } finally {
	    	client.close();
	    }
	    
	    return result;
	}
}
