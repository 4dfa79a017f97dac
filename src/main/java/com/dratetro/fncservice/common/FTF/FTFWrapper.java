/*
 * Bridges to a native toggle library through JNI: the static loadFTFLibrary loads it from a
 * URL-encoded path and records success in a static flag, and the instance methods call into it.
 * Callers check isLibLoaded before any native call, then run FTFInit, register files and toggles,
 * query with FTFGetToggle, and finish with FTFTerm.
 */
package com.dratetro.fncservice.common.FTF;

import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FTFWrapper
{
	static 	final Logger logger = LoggerFactory.getLogger(FTFWrapper.class);
	public static final int FTF_UnknownToggleFileType	= 0;			// for unspecified toggle files.
	public static final int FTF_UnsupportedFeatures		= 1;			// for prereleased features.
	public static final int FTF_SupportedFeatures		= 2;			// for released features.
	public static final int FTF_CIT_OVERRIDE			= Integer.MAX_VALUE;

	/**
	 * Shared by all instances; set only after System.load succeeds and never reset.
	 */
	static boolean isLibLoaded = false;
	public static boolean isLibLoaded(){
		return isLibLoaded;
	}
	
	/**
	 * Returns an empty string on success, otherwise the error message. UnsatisfiedLinkError is an
	 * Error, not an Exception, so it needs its own catch.
	 */
	public static String loadFTFLibrary(final String ftfWrapLibURLFile){
        
        String loadingResult = "";
        try {
            final String ftfwrapperLibPath = URLDecoder.decode(ftfWrapLibURLFile, "UTF-8");
            System.load(ftfwrapperLibPath);
            isLibLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Native code library failed to load.\n" + e);
            loadingResult = e.getMessage();
        }catch (Exception e){
            loadingResult = e.getMessage();
            logger.error(loadingResult);
        }
        return loadingResult;
    }

    public native void FTFInit( String iCompanyID, boolean iNonProduction );
	public native void FTFTerm();
	// Registers a toggle option file of the given type under a caller token.
	public native void FTFRegisterToggleFile( int iFileType, String iToken, String iFilePath);
	public native void FTFRegisterToggle( String iToggleKey, boolean iDefaultEnabled, String iToken);
	
	// Will return the enable/disable state of the feature.
	public native boolean FTFGetToggle( String iToggleKey);
}
