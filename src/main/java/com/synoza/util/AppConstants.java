/*
 * Holds the shared string keys, result codes, size limits and asset paths used across the app for
 * intents, push bundles, server XML tags, request parameters and preferences, plus two static
 * helpers. getPreferences opens the one private preferences store that every PREFTAG key lives in.
 * parseConfig turns a server reply string into the first ServerInfo found under the response root
 * element. Neither helper keeps any state of its own.
 */
package com.synoza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;

import java.io.ByteArrayInputStream;
import java.util.List;

public class AppConstants {

	public static final String INDEX_HTML = "index.html";
	
	/**
	 * Built from INDEX_HTML, so renaming the entry page changes both constants; it points at the
	 * index page inside the APK asset folder app/.
	 */
	public static final String DEFAULT_HTML = "file:///android_asset/app/"+INDEX_HTML;

	public static final String SYNC_FOLDER = "sync";
	public static final String UPLOAD_FOLDER = "upload";
	public static final String FILE_FOLDER = "files";
	public static final String CACHE_FOLDER = "cache";
	
	public static final String VERSION_FILE = "info.xml";
	public static final String DOWNLOAD_URL_FILE = "urlpath.xml";

	// AES
	public static final String CRYPTO_IV = "jKJkljdaLKJAdkla";

	/**
	 * Keys for the WorkManager input Data that NotificationHandler reads in doWork; EXTRA_ID is
	 * also put on the launch intent.
	 */
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_TEXT = "text";
	public static final String EXTRA_LANDINGPAGE = "landingpage";
	
	/**
	 * BUNDLE_TITLE has the same value as EXTRA_TITLE, but the landing page keys differ in case
	 * from EXTRA_LANDINGPAGE, so the two key families can't be swapped for one another.
	 */
	public static final String BUNDLE_TITLE = "title";
	public static final String BUNDLE_MESSAGE = "message";
	public static final String BUNDLE_ALERT = "alert";
	public static final String BUNDLE_ALERT_FG = "alertFG";
	public static final String BUNDLE_SCRIPT = "script";
	public static final String BUNDLE_SCRIPT_FG = "scriptFG";

	public static final String BUNDLE_SUPPRESSNOTIFICATION = "suppressNotification";
	public static final String BUNDLE_SOUND = "sound";
	/**
	 * NotificationHandler fills both this key and BUNDLE_LANDINGPAGE_FG with the same landing
	 * page.
	 */
	public static final String BUNDLE_LANDINGPAGE = "landingPage";
	public static final String BUNDLE_LANDINGPAGE_FG = "landingPageFG";
	
	/**
	 * Element names looked up in the configuration XML.
	 */
	public static final String TAG_SERVER_PROTOCOL = "serverprotocol";
	public static final String TAG_SERVER_NAME = "servername";
	public static final String TAG_SERVER_PATH = "serverpath";
	public static final String TAG_URL = "url";
	public static final String TAG_PATH = "path";
	public static final String TAG_SHA = "sha1";
	public static final String TAG_SIZE = "size";
	public static final String TAG_USER = "user";
	public static final String TAG_SECRET = "secret";
	public static final String TAG_OTPKEY = "otpkey";
	public static final String TAG_SCRIPT = "script";
	public static final String TAG_GCM = "gcm";
	public static final String TAG_LAZYLOAD = "lazyload";
	public static final String TAG_TYPE = "type";
	public static final String TAG_DATE = "date";
	public static final String TAG_FULL = "full";
	public static final String TAG_APP = "app";
	public static final String TAG_UUID = "uuid";
	public static final String TAG_SOCKET_SERVER_URL = "socketserverurl";
	public static final String TAG_SOCKET_SERVER_PATH = "socketserverpath";
	public static final String TAG_ASKWIFI = "askwifi";
	public static final String TAG_ASKUMTS = "askumts";
	public static final String TAG_SERVER_FILE = "serverfile";
	public static final String TAG_LANDINGPAGE = "landingpage";
	public static final String TAG_OFFLINERETENTION = "offlineretention";
	public static final String TAG_AUTOREFRESH = "autorefresh";
	public static final String TAG_WAKEUPREFRESH = "wakeuprefresh";
	public static final String TAG_AUTOREFRESHSILENT = "autorefreshsilent";
	public static final String TAG_HIDESOFTBUTTONS = "hidesoftbuttons";
	public static final String TAG_EXPANDSIZE = "expandsize";
	public final static String TAG_ERROR = "error";
	public final static String TAG_FORCE = "force";
	/**
	 * SUCCESSES below equals TO_UPDATE (1) and ERROR is 2, so a number only has meaning together
	 * with the group of codes it came from.
	 */
	public final static int NON_UPDATE = 0;
	public final static int TO_UPDATE = 1;
	public final static int URL_ERROR = 3;
	public final static int DOWNLOAD_NOT_COMPLETE = 4;
	public final static int NON_SPACE = 5;
	public final static int DOWNLOAD_TIMEOUT = 15 * 1000;
	public final static int SYSTEM_SLEEP_TIME = 2000;
	/**
	 * The product is 51,200,000 bytes, about 48.8 MiB.
	 */
	public final static long AVAILABLE_SPACE = 1024 * 100 * 500;//50M
	/**
	 * 1024 * 600 gives 614,400; the Wi-Fi limit below, 2,097,152, is about 3.4 times larger.
	 */
	public final static long MAX_DOWNLOAD_SIZE = 1024 * 600;//0.6M
	public final static long MAX_DOWNLOAD_SIZE_WIFI = 1024 * 1024 * 2;//2M

	// PARAMETERS
	public static final String PARAM_APP = "app";
	/**
	 * Request parameter names sent to the backend; ReportSender uses PARAM_APP, PARAM_OS_VERSION
	 * and PARAM_APP_VERSION for crash logs.
	 */
	public static final String PARAM_PARAMS = "params";
	public static final String PARAM_OTP = "otp";
	public static final String PARAM_INAPP_TOKEN= "product";
	public static final String PARAM_ACTION = "action";
	public static final String PARAM_OS_VERSION = "os_version";
	public static final String PARAM_OS_LANG = "os_lang";
	public static final String PARAM_APP_VERSION = "app_version";
	public static final String PARAM_LANG = "lang";
	public static final String PARAM_FILE_NAME = "name";
	public static final String PARAM_UUID = "uuid";
	public static final String PARAM_FCM_TOKEN = "token";
	public static final String PARAM_NONCE = "nonce";
	public static final String PARAM_LAZYLOAD = "lazy_load";

	/**
	 * Values of the action parameter; CrashHandler appends action=crashlog to the report URL.
	 */
	public static final String PARAM_ACTION_FILE = "file";
	public static final String PARAM_ACTION_CRASHLOG= "crashlog";
	public static final String PARAM_ACTION_SERVERCALL = "servercall";
	public static final String PARAM_ACTION_FCM = "fcm";

	/**
	 * ReportSender writes the literal key "log", which equals this value, so both must change
	 * together.
	 */
	public static final String PARAM_LOG = "log";
	
	public static final String PARAM_LFSYNC = "lfsync";
	public static final String PARAM_LSYNC = "lsync";
	public static final String PARAM_SYNC_MODE = "sync_mode";
	public static final String PARAM_LINE = "line";

	public static final String VALUE_SYNC_MODE_WAKEUP = "wakeup";
	
	/**
	 * Evaluated once when the class loads, giving for example "Android SDK33" on API level 33,
	 * with no space before the number.
	 */
	public static final String VALUE_OS_VERSION = "Android SDK"+ Build.VERSION.SDK_INT;
	public static final String APP_VERSION = "3.2";
	
	/**
	 * Already in name=value form, so callers append them to a query string as they are instead of
	 * pairing them with a key.
	 */
	public static final String PARAM_FCM_ACTION_CHECK = "method=check";
	public static final String PARAM_FCM_ACTION_ACTIVATE = "method=activate";
	public static final String PARAM_FCM_ACTION_DEACTIVATE = "method=deactivate";
	public static final String PARAM_FCM_ACTION_SHARE = "method=share";

	/**
	 * The full and incremental types each have a matching temporary zip name below.
	 */
	public static final String UNZIP_TYPE_FULL = "full";
	public static final String UNZIP_TYPE_INC = "incremental";
	public static final String UNZIP_TYPE_NON = "nop";
	public static final String ZIP_TEMP_FILE_FULL = "full.zip";
	public static final String ZIP_TEMP_FILE_INC = "incremental.zip";
	public static final String ZIP_TEMP_FILE = "App_update.zip";

	/**
	 * The version file inside the app folder, with the same file name as VERSION_FILE.
	 */
	public static final String LOCAL_VERSION_FILE = "app/info.xml";

	public static final int SUCCESSES = 1;
	public static final int ERROR = 2;
	public static final int TASK_CANCELLED = 120;
	public static final int TIMEOUT1 = 2 * 1000;
	public static final int TIMEOUT2 = 12 * 1000;
	public static final int TIMEOUT3 = 18 * 1000;
	public static final int HTTP_NOT_FOUND = 6;	

	// server static parameters
	public static final String TAG_LOCALROOT = "info";
	/**
	 * parseConfig reads server replies whose root element is TAG_SERVERROOT.
	 */
	public static final String TAG_SERVERROOT = "response";
	
	public static final long DEFAULT_AUTOREFRESH = 240;

	public static final long DEFAULT_WAKEUPREFRESH = 0;

	/**
	 * Keys in the store returned by getPreferences; the three permission tags use the same allowed
	 * and denied values, so one comparison serves any of them.
	 */
	public static final String PREFTAG_NONCES = "nonces";
	public static final String PREFTAG_FCMSTATE = "fcmState";
	public static final String PREFTAG_INTSTORAGE = "intStorage";
	public static final String PREFTAG_EXTPERMISSION = "extPermission";
	public static final String PREFVALUE_EXTPERMISSION_ALLOWED = "allowed";
	public static final String PREFVALUE_EXTPERMISSION_DENIED = "denied";
	public static final String PREFTAG_RECORDINGPERMISSION = "recordingPermission";
	public static final String PREFVALUE_RECORDINGPERMISSION_ALLOWED = "allowed";
	public static final String PREFVALUE_RECORDINGPERMISSION_DENIED = "denied";
	public static final String PREFTAG_LOCATIONPERMISSION = "locationPermission";
	public static final String PREFVALUE_LOCATIONPERMISSION_ALLOWED = "allowed";
	public static final String PREFVALUE_LOCATIONPERMISSION_DENIED = "denied";

	public static final String PREFTAG_LANG = "lang";
	public static final String PREFTAG_LASTSYNC = "lastSync";

	public static final String APP_START_DATE = "app_date";

	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String DATE_FORMAT_DEBUG = "yyyy-MM-dd HH:mm:ss";

	public static final String splashBackgroundJPGAssetPath = "app/splash/background.jpg";
	public static final String splashBackgroundPNGAssetPath = "app/splash/background.png";
	public static final String splashIconSVGAssetPath = "app/splash/icon.svg";
	public static final String splashIconPNGAssetPath = "app/splash/icon.png";

	/**
	 * Every call opens the same MODE_PRIVATE file, named after AppdialogApplication's simple class
	 * name, so renaming that class moves preferences to a new, empty file.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(AppdialogApplication.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	public static ServerInfo parseConfig(String config) {
		// Null or empty input returns null without parsing.
		if (config != null && !config.isEmpty()) {
			// getBytes uses the platform default charset, so the parser sees the text in that
			// encoding.
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(config.getBytes());
			Log.d("config", "Response: " + config.length() + " characters");
			try {				
				List<ServerInfo> replyData = XmlParser.parseServerInfo(byteArrayInputStream, TAG_SERVERROOT);
				if (replyData != null) {
					// Only the first parsed entry is used; an empty list makes get(0) throw
					// IndexOutOfBoundsException, which the catch below turns into a null return
					// like any parse error.
					return replyData.get(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
