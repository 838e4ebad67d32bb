/*
 * Collects fixed values that other code compares against or passes on: numeric error codes and
 * error-type labels, preference and file-provider names, Wi-Fi auth labels and default
 * identifiers, push-message and notification keys and intent actions, environment selectors, and
 * two feature switches. There are no methods and no mutable state, and every member is public
 * static final. Because each int, boolean and String here is a compile-time constant, Java copies
 * its value into the code that uses it, so changing one takes effect only once every user is
 * recompiled.
 */
package com.pelsavio.homenetworksecurity.data;

public class CommandsConstants {
    /**
     * Numeric codes are separate from the string error types below: network failures take 10 to
     * 12, while bad parameters sit apart at 2.
     */
    public static final int ERROR_CODE_INT_BAD_PARAMS = 2;
    public static final int ERROR_CODE_NETWORK = 10;
    public static final int ERROR_CODE_NETWORK_TIMEOUT = 11;
    public static final int ERROR_CODE_SSL_HANDSHAKE = 12;

    /**
     * Labels for where an error came from. Since they are Strings, text from outside must be
     * matched with equals, not ==.
     */
    public static final String ERROR_TYPE_INTERNAL = "internal";
    public static final String ERROR_TYPE_SERVER = "server";
    public static final String ERROR_TYPE_NETWORK = "network";

    public static final String SHARE_PREFERENCE_NAME = "DIAMOND";
    public static final String SHARE_PREFERENCE_SCHEDULED_NOTIFICATIONS = "SCHEDULED_NOTIFICATIONS";

    public static final String FILE_PROVIDER_AUTHORITY = "com.pelsavio.homenetworksecurity.fileprovider";

    /**
     * Auth types are plain text labels, so any match is exact and case-sensitive: "wpa2" would not
     * equal WIFI_AUTH_TYPE_WPA2.
     */
    public static final String WIFI_AUTH_TYPE_NO_PASS = "NO_PASSWORD";
    public static final String WIFI_AUTH_TYPE_EAP = "EAP";
    public static final String WIFI_AUTH_TYPE_PSK = "PSK";
    public static final String WIFI_AUTH_TYPE_WEP = "WEP";
    public static final String WIFI_AUTH_TYPE_WPA = "WPA";
    public static final String WIFI_AUTH_TYPE_WPA2 = "WPA2";
    public static final String WIFI_AUTH_TYPE_UNKNOWN = "UNKNOWN";
    /**
     * These defaults are the values Android's Wi-Fi APIs report when the real SSID or address is
     * withheld. BSSID and MAC share one value, so that text alone cannot show which field it came
     * from.
     */
    public static final String DEFAULT_SSID = "<unknown ssid>";
    public static final String DEFAULT_BSSID = "02:00:00:00:00:00";
    public static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";

    /***  =================== AWS Cognito && ISC ===================  ***/
    // For ISC
    public static final String PID = "DM00";
    public static final String VID = "USZL200001";
    public static final String CALLER_ID = "uuid";
    public static final String REGION = "default";
    public static final String ISC_ID = "diamond_freemium";

    /***  =================== Deep Links constants ===================  ***/
    public static final String LAUNCH_KEY_NOTIFICATION_EXTRAS = "LAUNCH_KEY_NOTIFICATION_EXTRAS";
    /**
     * Unlike the clicked action two lines below, the two received actions carry no package prefix,
     * so their strings have a different form.
     */
    public static final String ACTION_NOTIFICATION_RECEIVED = "ACTION_NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_ALARM_RECEIVED = "ACTION_NOTIFICATION_ALARM_RECEIVED";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.pelsavio.homenetworksecurity.ACTION_NOTIFICATION_CLICKED";
    /**
     * The broadcast actions are package-qualified, which keeps them distinct from the bare action
     * strings above even when the suffixes match.
     */
    public static final String BROADCAST_NOTIFICATION_RECEIVED = "com.pelsavio.homenetworksecurity.NOTIFICATION_RECEIVED";
    public static final String BROADCAST_NOTIFICATION_ALARM_RECEIVED = "com.pelsavio.homenetworksecurity.NOTIFICATION_ALARM_RECEIVED";
    public static final String BROADCAST_NOTIFICATION_CLICKED = "com.pelsavio.homenetworksecurity.NOTIFICATION_CLICKED";
    /**
     * Keys for fields of a notification's data. The "local" group further down names the fields of
     * a locally scheduled notification.
     */
    public static final String NOTIFICATION_KEY_NOTIFICATION_ID = "notificationID";
    public static final String NOTIFICATION_KEY_MESSAGE = "message";
    public static final String NOTIFICATION_KEY_TYPE = "type";
    public static final String NOTIFICATION_KEY_TIME = "time";
    public static final String NOTIFICATION_KEY_PAYLOAD = "payload";
    public static final String NOTIFICATION_KEY_LOCAL = "local";
    public static final String NOTIFICATION_KEY_LOCAL_FIRE_TIME = "fireTime";
    public static final String NOTIFICATION_KEY_LOCAL_ALERT_BODY = "alertBody";
    public static final String NOTIFICATION_KEY_LOCAL_USER_INFO = "userInfo";

    /***  =================== DR Service constants ===================  ***/
    public static final String DR_SERVER_KEY = "YOUR_DR_SERVER_KEY";

    /***  =================== Environments & Package names ===================  ***/
    public static final int ENV_DEV = 0;
    /**
     * Environments are ordered ints from 0 to 3, with production the highest.
     */
    public static final int ENV_INT = 1;
    public static final int ENV_BETA = 2;
    public static final int ENV_PROD = 3;
    /**
     * ENV_TYPE is fixed when the code is compiled, so a test such as ENV_TYPE == ENV_PROD is 3 ==
     * 3, always true in this build. Moving to another environment means changing this line and
     * recompiling.
     */
    public static final int ENV_TYPE = ENV_PROD;

    /***  =================== ISC environments ===================  ***/
    public static final String ISC_PASS_PROD = "YOUR_ISC_PASS_PROD";
    public static final String ISC_PASS_STG = "YOUR_ISC_PASS_STG";

    /***  =================== AWS Cognito environments ===================  ***/
    public static final String UBM_AWS_ID_DEV = "YOUR_UBM_AWS_ID_DEV";
    public static final String UBM_AWS_IDENTITY = "YOUR_UBM_AWS_IDENTITY";
    public static final String UBM_AWS_ID_BETA = "YOUR_UBM_AWS_ID_BETA";
    public static final String UBM_AWS_ID_INT = "YOUR_UBM_AWS_ID_INT";
    public static final String UBM_AWS_ID_PROD = "YOUR_UBM_AWS_ID_PROD";
    public static final String UBM_AWS_IDENTITY_PROD = "YOUR_UBM_AWS_IDENTITY_PROD";


    /***  =================== GCM environments ===================  ***/
    // Google Server Id for FCM
    public static final String GCM_KEY_GOOGLE_PROJECT_ID_PROD = "YOUR_GCM_PROJECT_ID_PROD";
    /**
     * Beta and integration hold the same project id, so that value cannot tell them apart.
     * GCM_KEY_ID repeats the production value.
     */
    public static final String GCM_KEY_GOOGLE_PROJECT_ID_BETA = "YOUR_GCM_PROJECT_ID_TEST";
    public static final String GCM_KEY_GOOGLE_PROJECT_ID_INT = "YOUR_GCM_PROJECT_ID_TEST";
    public static final int GCM_REGISTER_RETRY = 2;
    public static final String GCM_KEY_ID = "YOUR_GCM_PROJECT_ID_PROD";
    /**
     * Keys for reading push message fields. GCM_MESSAGE_KEY_TYPE and NOTIFICATION_KEY_TYPE are
     * both "type", so either name finds the same entry.
     */
    public static final String GCM_MESSAGE_KEY_APS = "aps";
    public static final String GCM_MESSAGE_KEY_ALERT = "alert";
    public static final String GCM_MESSAGE_KEY_BADGE = "badge";
    public static final String GCM_MESSAGE_KEY_TITLE = "title";
    public static final String GCM_MESSAGE_KEY_BODY = "body";
    public static final String GCM_MESSAGE_KEY_TYPE = "type";

    /***  =================== Cert Pinning ===================  ***/
    public static final boolean CERT_PINNING_ENABLE = true;

    /***  =================== React native constants ===================  ***/
    public static final boolean REACT_USE_DEV_SUPPORT = false;

}
