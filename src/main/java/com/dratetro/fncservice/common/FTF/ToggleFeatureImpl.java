/*
 * Spring component that, at startup, picks a native library by operating system and loads it
 * through FTFWrapper. It then initializes the library and registers both toggle files and the
 * FTFConfig toggles. Lookups go to native code only when the library loaded, and otherwise return
 * false. On shutdown, FTFTerm runs under the same check.
 */
package com.dratetro.fncservice.common.FTF;

import java.net.URL;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ToggleFeatureImpl implements ToggleFeature{
    private static final Logger LOGGER = LoggerFactory.getLogger(ToggleFeature.class.getCanonicalName());

    private static final String K_MAC_WRAPPER_RES_PATH = "libFTF_JNI.dylib";
    private static final String K_WIN_WRAPPER_RES_PATH = "FTF_JNI.dll";
    private static final String PATH_TO_LIB_FTF_ON_MAC = "/Library/Application Support/Avid/AvidLink/";

    private FTFWrapper ftfWrapper;

    private boolean isMacOsX;

    @PostConstruct
    public void init() throws Exception{
        String wrapperResPath;

        final String osName = System.getProperty("os.name");

        // Only an exact "Mac OS X" match takes the Mac branch; every other system, Linux included,
        // is treated as Windows.
        if ("Mac OS X".equals(osName)){
            wrapperResPath = K_MAC_WRAPPER_RES_PATH;
            isMacOsX = true;
        } else {
            wrapperResPath = K_WIN_WRAPPER_RES_PATH;
            isMacOsX = false;
        }

        URL ftfWrapLibURL;
        // url for *.dylib or *.dll location
        if (!isMacOsX) {
            //  =====  Windows  =========
            final URL url = ToggleFeatureImpl.class.getProtectionDomain().getCodeSource().getLocation();
            // Looks for the library in the directory of this class's code source location, beside
            // the running jar or classes folder.
            ftfWrapLibURL = new URL(FilenameUtils.getPath(url.toString()) + wrapperResPath);
        } else {
            //  =====  Mac  =============
            ftfWrapLibURL = new URL("file:" + PATH_TO_LIB_FTF_ON_MAC + wrapperResPath);
        }
        LOGGER.info(ftfWrapLibURL.getFile());

        // getFile may keep percent escapes such as %20, which loadFTFLibrary decodes before
        // loading.
        final String resultStr = FTFWrapper.loadFTFLibrary(ftfWrapLibURL.getFile());

        // A load failure is only logged: the wrapper is still created and startup continues, with
        // every toggle then reading false.
        if (resultStr.length() > 0){
            LOGGER.error("Native code library failed to load with error:" + resultStr);
        }
        ftfWrapper = new FTFWrapper();
        setupToggleFeatures();

    }

    /**
     * Order matters: FTFInit runs first, then both files are registered under their tokens, then
     * the toggles that refer to those tokens.
     */
    private void setupToggleFeatures(){
        if(FTFWrapper.isLibLoaded()) {
            final String K_COMPANY_ID = "1234567890";
            ftfWrapper.FTFInit(K_COMPANY_ID, true);
            ftfWrapper.FTFRegisterToggleFile(FTFWrapper.FTF_SupportedFeatures, FTFConfig.kReleasedFeaturesFileToken, FTFConfig.kReleasedFeaturesFile);
            ftfWrapper.FTFRegisterToggleFile(FTFWrapper.FTF_UnsupportedFeatures, FTFConfig.kPrereleasedFeaturesFileToken, FTFConfig.kPrereleasedFeaturesFile);
            FTFConfig.registerToggles(ftfWrapper);
            LOGGER.info("ToggleFeature is initialized");
        } else {
            LOGGER.error("FTFWrapper library isn't loaded and toggle features are not loaded");
        }
    }

    @Override
    public boolean FTFGetToggle(final String toggleKey){
        // With the library unloaded, every key reads as disabled, even those registered with a
        // default of true.
        boolean toggleValue = false;
        if (FTFWrapper.isLibLoaded()) {
            toggleValue = ftfWrapper.FTFGetToggle(toggleKey);
        } else {
            LOGGER.error("FTFWrapper library isn't loaded so toggle feature disabled for toggle key:"+toggleKey);
            toggleValue = false;
        }
        return toggleValue;
    }

    @PreDestroy
    public void destroyComponent()
    {
        if (FTFWrapper.isLibLoaded()) {
            ftfWrapper.FTFTerm();
        }
    }

}
