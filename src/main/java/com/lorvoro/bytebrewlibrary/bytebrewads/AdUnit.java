package com.lorvoro.bytebrewlibrary.bytebrewads;

/**
 * One cross-promotion ad as the ad server sent it, or, built from its ad unit ID and type only,
 * the unit named in an error report.
 * @hide
 */
class AdUnit {
    public static final String INTERSTITIAL_STRING = "interstitial";
    public static final String REWARDED_STRING = "rewarded";

    private final String adID;
    private final String adUnitID;
    private final String mediaURL;
    private final String platform;
    private final String bbAppID;
    private final String appName;
    private final String appIcon;
    private final String appStore;
    private final String bundle;
    private final String timestamp;
    private final String appSubtitle;
    private final String cta;
    private final String orientation;
    private final String adUnitType;
    private final boolean isCtrlOnly;
    private final String adTemplate;

    public AdUnit(String adID, String adUnitID, String mediaURL, String platform, String bbAppID,
                  String appName, String appIcon, String appStore, String bundle, String timestamp,
                  String appSubtitle, String cta, String orientation, String adUnitType,
                  boolean isCtrlOnly, String adTemplate) {
        this.adID = adID;
        this.adUnitID = adUnitID;
        this.mediaURL = mediaURL;
        this.platform = platform;
        this.bbAppID = bbAppID;
        this.appName = appName;
        this.appIcon = appIcon;
        this.appStore = appStore;
        this.bundle = bundle;
        this.timestamp = timestamp;
        this.appSubtitle = appSubtitle;
        this.cta = cta;
        this.orientation = orientation;
        this.adUnitType = adUnitType;
        this.isCtrlOnly = isCtrlOnly;
        this.adTemplate = adTemplate;
    }

    public AdUnit(String adUnitID, String adUnitType, boolean isCtrlOnly) {
        this("", adUnitID, "", "", "", "", "", "", "", "", "", "", "", adUnitType,
                isCtrlOnly, "");
    }

    /** The cache holds one ad per ad unit ID and ctrl-only state. */
    public static String getCacheKeyStatic(String adUnitID, boolean isCtrlOnly) {
        return adUnitID + (isCtrlOnly ? "#ctrl" : "#all");
    }

    public String getCacheKey() {
        return getCacheKeyStatic(adUnitID, isCtrlOnly);
    }

    public String getAdID() { return adID; }
    public String getAdUnitID() { return adUnitID; }
    public String getMediaURL() { return mediaURL; }
    public String getAppName() { return appName; }
    public String getAppIcon() { return appIcon; }
    public String getAppStore() { return appStore; }
    public String getBundle() { return bundle; }
    public String getAppSubtitle() { return appSubtitle; }
    public String getCTA() { return cta; }
    public String getOrientation() { return orientation; }
    public String getAdUnitType() { return adUnitType; }
    public String getAdTemplate() { return adTemplate; }
}
