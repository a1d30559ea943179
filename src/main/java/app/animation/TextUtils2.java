package app.animation;

import core.AppLog;

/** The registration's server addresses, from AppLog's templates. */
public class TextUtils2 {
    /** Ends with "email=": the caller appends the encoded e-mail and its token. */
    public static String getEmailCheckBaseUrl() {
        return AppLog.buildUrl("email_check");
    }

    /** With __COUNTRY_ID__. */
    public static String getRegionListUrl() {
        return AppLog.buildUrl("regions");
    }

    /** With __REGION_ID__: Russia's regions have provinces, other regions have cities. */
    public static String getSubregionListUrl(boolean isRussia) {
        return AppLog.buildUrl(isRussia ? "subregions" : "region_cities");
    }

    /** With __REGION_ID__ and __REGION_PART_ID__. */
    public static String getCityListUrl() {
        return AppLog.buildUrl("cities");
    }

    /** With __TIME__, __KEY__ and __AREA__. */
    public static String getRegisterTemplate() {
        return AppLog.buildUrl("register");
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    /** With __PLATFORM__ and __APP_INFO_TOKEN__. */
    public static String getVersionUrl() {
        return AppLog.buildUrl("version");
    }
}
