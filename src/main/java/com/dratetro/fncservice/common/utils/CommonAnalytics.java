/*
 * Reads hardware and OS details through one of two native analytics wrappers, chosen by the
 * os.name system property. Any name containing "windows" gets the Windows wrapper, and every other
 * OS gets the Mac wrapper. The constructor builds the wrapper once and records whether its library
 * loaded. Each getter repeats the same OS test and casts the stored wrapper to the matching type
 * before forwarding the call, so callers should check isLoaded first.
 */
package com.dratetro.fncservice.common.utils;

import com.dratetro.commonanalytics.CommonAnalyticsWrapperMac;
import com.dratetro.commonanalytics.CommonAnalyticsWrapperWindows;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonAnalytics {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	private String osName;
	/**
	 * Held as Object because its class depends on the OS. Each getter casts it using the same
	 * contains("windows") test as the constructor, so the two tests must stay in step or a
	 * ClassCastException follows.
	 */
	private Object commonAnalyticsWrapper;
	private boolean isLoaded = false;
	
	public CommonAnalytics(){
		// Lowercased once here, so the contains checks match names such as "Windows 10" whatever
		// their case.
		osName = System.getProperty("os.name").toLowerCase();
		try {
			if(osName.contains("windows")) {
				commonAnalyticsWrapper = new CommonAnalyticsWrapperWindows();
				isLoaded = ((CommonAnalyticsWrapperWindows)commonAnalyticsWrapper).isLoaded();
			}
			else {
				commonAnalyticsWrapper = new CommonAnalyticsWrapperMac();
				isLoaded = ((CommonAnalyticsWrapperMac)commonAnalyticsWrapper).isLoaded();
			}
			
			// A wrapper that builds but reports not loaded is turned into an exception, so it
			// takes the same logged path as a constructor failure; isLoaded stays false in both
			// cases.
			if (!isLoaded) {
				throw new Exception("Library was not loaded correctly");
			}
			
			logger.info("Common analytics library loaded");
			
		} catch (Exception e) {
			ExceptionLogger.logError(LoggerFactory.getLogger(getClass()), e);
		}
	}
	
	public boolean isLoaded(){
		return isLoaded;
	}

	public String getManufacturer() throws Exception {
		String result = null;
		if(osName.contains("windows")) {
			result = ((CommonAnalyticsWrapperWindows)commonAnalyticsWrapper).getManufacturer();
		}
		else {
			result = ((CommonAnalyticsWrapperMac)commonAnalyticsWrapper).getManufacturer();
		}
		
		return result;
	}

	public String getModel() throws Exception {
		String result = null;
		if(osName.contains("windows")) {
			result = ((CommonAnalyticsWrapperWindows)commonAnalyticsWrapper).getModel();
		}
		else {
			result = ((CommonAnalyticsWrapperMac)commonAnalyticsWrapper).getModel();
		}
		
		return result;
	}

	public String getOSVersion() throws Exception {
		String result = null;
		if(osName.contains("windows")) {
			result = ((CommonAnalyticsWrapperWindows)commonAnalyticsWrapper).getOSVersion();
		}
		else {
			result = ((CommonAnalyticsWrapperMac)commonAnalyticsWrapper).getOSVersion();
		}
		
		return result;
	}

	public String getCPUName() throws Exception {
		String result = null;
		if(osName.contains("windows")) {
			result = ((CommonAnalyticsWrapperWindows)commonAnalyticsWrapper).getCPUName();
		}
		else {
			result = ((CommonAnalyticsWrapperMac)commonAnalyticsWrapper).getCPUName();
		}
		
		return result;
	}

	public String getGPUName() throws Exception {
		String result = null;
		if(osName.contains("windows")) {
			result = ((CommonAnalyticsWrapperWindows)commonAnalyticsWrapper).getGPUName();
		}
		else {
			result = ((CommonAnalyticsWrapperMac)commonAnalyticsWrapper).getGPUName();
		}
		
		return result;
	}

	public int getCPUAmount() throws Exception {
		int result = 0;
		if(osName.contains("windows")) {
			result = ((CommonAnalyticsWrapperWindows)commonAnalyticsWrapper).getCPUAmount();
		}
		else {
			result = ((CommonAnalyticsWrapperMac)commonAnalyticsWrapper).getCPUAmount();
		}
		
		return result;
	}

	public int getCPUSpeed() throws Exception {
		int result = 0;
		if(osName.contains("windows")) {
			result = ((CommonAnalyticsWrapperWindows)commonAnalyticsWrapper).getCPUSpeed();
		}
		else {
			result = ((CommonAnalyticsWrapperMac)commonAnalyticsWrapper).getCPUSpeed();
		}
		
		return result;
	}
	
	public int getRAM() throws Exception {
		int result = 0;
		if(osName.contains("windows")) {
			result = ((CommonAnalyticsWrapperWindows)commonAnalyticsWrapper).getRAM();
		}
		else {
			result = ((CommonAnalyticsWrapperMac)commonAnalyticsWrapper).getRAM();
		}
		
		return result;
	}
	
	public int getScreens() throws Exception {
		int result = 0;
		if(osName.contains("windows")) {
			result = ((CommonAnalyticsWrapperWindows)commonAnalyticsWrapper).getScreens();
		}
		else {
			result = ((CommonAnalyticsWrapperMac)commonAnalyticsWrapper).getScreens();
		}
		
		return result;
	}

}
