package app.animation;

import core.AppLog;

/** The server addresses of registration, communities, channels and updates, and the community actions' template keys, from AppLog's templates. */
public class ServerUrls {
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

    // ---- community: the keys of AppLog's templates ----

    public static String getCreateUrlKey() {
        return "community_create";
    }

    /** With __COMMUNITY_ID__ and __NAME__. */
    public static String getRenameUrlKey() {
        return "community_rename";
    }

    public static String getInviteUrlKey() {
        return "community_invite";
    }

    /** Join / leave / subscribe: with __MINITEL__, __JOIN_VALUE__, __SUBSCRIBE_VALUE__ (and __TOKEN__). */
    public static String getEntryUrl() {
        return AppLog.buildUrl("forum_entry");
    }

    /** The actions open to the user on an element: with __MINITEL__ (and __TOKEN__). */
    public static String getChangePositionUrl() {
        return AppLog.buildUrl("forum_change_position");
    }

    /** The web page that creates a channel (with __TOKEN__). */
    public static String getNewChannelUrl() {
        return AppLog.buildUrl("forum_new_channel");
    }

    // ---- settings, about, tech info, fonts and updates --------------------------------------

    /** With __PLATFORM__ and __APP_INFO_TOKEN__. */
    public static String getVersionUrl() {
        return AppLog.buildUrl("version");
    }
}
