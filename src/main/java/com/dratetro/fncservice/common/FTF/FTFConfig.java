/*
 * Declares the toggle keys, written as slash-separated feature paths, along with two toggle file
 * names and the tokens that tie toggles to those files. registerToggles binds a chosen set of keys
 * on an FTFWrapper, giving each a default state and one of the two tokens. The tokens only link up
 * if the same strings were first passed to FTFRegisterToggleFile for the files. ToggleFeatureImpl
 * does this after FTFInit and right before it calls registerToggles.
 */
package com.dratetro.fncservice.common.FTF;

/**
 * Holds only static constants and one static method, so it is used without an instance.
 */
public class FTFConfig {
    /**
     * File names passed to FTFRegisterToggleFile as the path argument; released and prereleased
     * features each get their own file.
     */
    public static final String kReleasedFeaturesFile = "ReleasedFeatures.ftf";
    public static final String kPrereleasedFeaturesFile = "PreReleasedFeatures.ftf";
    /**
     * Tokens pair each registered toggle with its file: a key registered with
     * kReleasedFeaturesFileToken belongs to the file registered under that same token, so changing
     * one string here changes both sides at once.
     */
    public static final String kReleasedFeaturesFileToken = "avid.appmanager.released.features";
    public static final String kPrereleasedFeaturesFileToken = "avid.appmanager.prereleased.features";

    /**
     * Keys for released features; each is a path whose segments group the feature under a product
     * area, and FTFGetToggle must be given the full, exact string.
     */
    public static final String kReleasedFeature_BundledPluginsTest = "/Application Manager/User Account/Bundled Plugins Test";
    public static final String kReleasedFeature_ProdDefGen = "/Application Manager/ProdDefGen";
    public static final String kReleasedFeature_EarlyToken = "/Application Manager/Early Token";
    public static final String kReleasedFeature_ExpectExpirationOfSecuredLinks = "/Application Manager/Expect Expiration Of Secured Links";
    public static final String kReleasedFeature_GoogleAnalytics = "/Application Manager Helper/Google Analytics";

    /**
     * Keys for prereleased features, looked up the same way by their exact string.
     */
    public static final String kPrereleasedFeature_DisableUserAgentVerification = "/Application Manager Helper/Entitlement Service/Disable User Agent Verification";
    public static final String kPrereleasedFeature_DisableMyAvid = "/Application Manager Helper/My Avid";
    public static final String kPrereleasedFeature_AnalyticsWaitingTime = "/Application Manager Helper/Analytics Waiting Time";
    public static final String kPrereleasedFeature_DumpReceivedAnalytics = "/Application Manager Helper/Dump Received Analytics";
    public static final String kPrereleasedFeature_DumpSentAnalytics = "/Application Manager Helper/Dump Sent Analytics";
    public static final String kPrereleasedFeature_AppManagerNoCredentialInstaller = "/Application Manager Helper/No Credential Installer";
    public static final String kPrereleasedFeature_MyAvidApi = "/Application Manager/My Avid API";
    public static final String kPrereleasedFeature_AlwaysRequestLatestSecuredLink = "/Application Manager/Always Request Latest Secured Link";
    public static final String kPrereleasedFeature_MyAvidApiExtendedLogging = "/Application Manager/My Avid API Extended Logging";

    public static final String kPrereleasedFeature_PlatformServiceAnalyticsAndKpl = "/Application Manager Helper/Platform Service analytics and kpl";
    public static final String kPrereleasedFeature_PlatformServiceFnc = "/Application Manager Helper/Platform Service FNC";
    public static final String kPrereleasedFeature_FncFailedUpdateInterval3Min = "/Application Manager Helper/FNC Failed Update Interval 3 Min";
    public static final String kPrereleasedFeature_DistinguishMessagesSupport = "/Application Manager Helper/Chat Collaboration Messages Distinguisher";
    public static final String kPrereleasedFeature_SeparateHandlingDescriptionVersionMetadata = "/Application Manager Helper/Separate Handling Of Description Version Metadata";
    public static final String kPrereleasedFeature_InformingMyAvidAboutChangesInProfilesSettingsMadeByUserInAvidLink = "/Application Manager Helper/Informing MyAvid About Changes In Profiles Settings Made By User In Avid Link";

    public static final String kPrereleasedFeature_GetCloudBundlesFieldInfo = "/Application Manager Helper/Cloud Storage And Project Counter";
    public static final String kPrereleasedFeature_GetUserAvatar = "/Application Manager Helper/Get User Avatar";

    /**
     * Registers the toggles one by one on the given wrapper. Each call goes straight to native
     * code, so the library must already be loaded and FTFInit called. To add a toggle, declare its
     * key above and add a call here with its default and the token of the file it belongs to.
     */
    public static void registerToggles( FTFWrapper ftfWrapper ) {
        // The released toggles registered here all default to enabled and use the
        // released-features token.
        ftfWrapper.FTFRegisterToggle(kReleasedFeature_ProdDefGen, true, kReleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kReleasedFeature_EarlyToken, true, kReleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kReleasedFeature_ExpectExpirationOfSecuredLinks, true, kReleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kReleasedFeature_GoogleAnalytics, true, kReleasedFeaturesFileToken);

        // Prereleased defaults are mixed: DisableMyAvid, MyAvidApi, DistinguishMessagesSupport,
        // the Informing MyAvid toggle, GetCloudBundlesFieldInfo and GetUserAvatar start enabled,
        // and the rest start disabled.
        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_DisableUserAgentVerification, false, kPrereleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_DisableMyAvid, true, kPrereleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_AnalyticsWaitingTime, false, kPrereleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_DumpReceivedAnalytics, false, kPrereleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_DumpSentAnalytics, false, kPrereleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_AppManagerNoCredentialInstaller, false, kPrereleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_MyAvidApi, true, kPrereleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_AlwaysRequestLatestSecuredLink, false, kPrereleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_MyAvidApiExtendedLogging, false, kPrereleasedFeaturesFileToken);

        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_PlatformServiceAnalyticsAndKpl, false, kPrereleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_PlatformServiceFnc, false, kPrereleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_FncFailedUpdateInterval3Min, false, kPrereleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_DistinguishMessagesSupport, true, kPrereleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_SeparateHandlingDescriptionVersionMetadata, false, kPrereleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_InformingMyAvidAboutChangesInProfilesSettingsMadeByUserInAvidLink, true, kPrereleasedFeaturesFileToken);

        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_GetCloudBundlesFieldInfo, true, kPrereleasedFeaturesFileToken);
        ftfWrapper.FTFRegisterToggle(kPrereleasedFeature_GetUserAvatar, true, kPrereleasedFeaturesFileToken);
    }
}
