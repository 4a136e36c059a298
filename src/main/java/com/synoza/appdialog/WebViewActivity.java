/*
 * Hosts a Crosswalk web view as the app's single screen and lets the locally stored HTML pages
 * inside it reach native features: dialogs, toasts, file picking with image downscaling, SMS, and
 * location and recording permissions. onCreate picks a starting page from the launch intent, the
 * application object, a forced-sync rule or a deep link, then loads it from the files directory or
 * the bundled asset. Native code replies to the page by building JavaScript call strings and
 * running them with evaluateJavascript, usually on the UI thread. The callback names that pages
 * pass in are kept in fields until an asynchronous result, such as a permission answer or a picker
 * result, arrives.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.synoza.util.AppConstants;
import com.synoza.util.ConnectivityHelper;
import com.synoza.util.FileOperationHelper;
import com.synoza.util.WebViewJavaScriptInterface;
import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.models.sort.SortingTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * Many public methods only store a JavaScript callback name and act later, so each callback field
 * holds the value from the most recent request of its kind.
 */
public class WebViewActivity extends Activity {
	/**
	 * Log tag, the fully qualified class name.
	 */
	private final String tag = WebViewActivity.class.getName();
	/**
	 * Set to this activity in onCreate; dialogs, preferences and permission checks use it, so it
	 * must not be read before onCreate runs.
	 */
	private Context context;
	private XWalkView webView;
	/**
	 * Exposed to page scripts under the name "appdialog"; the options menu also calls its dialogs.
	 */
	private WebViewJavaScriptInterface jsInterface;
	private Resources resources;
	/**
	 * JavaScript function name kept by showConfirm and run by callPendingFunction when the user
	 * presses OK.
	 */
	private String pendingFunction;

	/**
	 * Request codes for permission requests; onRequestPermissionsResult tells the four requests
	 * apart by these distinct values.
	 */
	public static final int MY_SMS_PERMISSIONS = 2;
	public static final int MY_LOCATION_PERMISSIONS = 4;
	public static final int MY_RECORDING_PERMISSIONS = 8;
	public static final int MY_FILEPICKER_PERMISSIONS = 16;

	/**
	 * Extra that carries the zero-based part index on each SMS sent and delivered broadcast
	 * intent.
	 */
	private static final String EXTRA_MESSAGE_PART = "msg_part";

	/**
	 * Broadcast actions attached to each SMS part's sent and delivery PendingIntents.
	 */
	private static final String ACTION_SMS_SENT = "SMS_SENT";
	private static final String ACTION_SMS_DELIVERED = "SMS_DELIVERED";

	/**
	 * Callback names for permission answers; each is called with one argument, either a boolean or
	 * a JSON string in single quotes.
	 */
	private String smsCallback;
	private String locationCallback;
	private AppdialogApplication app;
	/**
	 * fileCallback, fileType and maxImageSize are stored by showFileChooser so the same request
	 * can be repeated after the storage permission is granted and used again in onActivityResult.
	 */
	private String fileCallback;
	private Integer maxImageSize;
	private String fileType;
	/**
	 * Candidate pages in the files directory; the two index files are assigned in onCreate before
	 * loadLandingPage, which falls back to them, is called.
	 */
	private File newsFile;
	private File localizedNewsFile;
	private File localizedIndexFile;
	private File indexFile;
	/**
	 * Last page this activity loaded or navigated to; it is a plain file path for loads started
	 * here and the full URL for in-page navigation.
	 */
	private String currentUrl;
	/**
	 * Static, so the value is shared by every instance; onResume sets it and onPause clears it,
	 * and isActive reports it.
	 */
	private static boolean resumed = false;
	/**
	 * Time of the first back press on the index page; a second press within 2000 ms of it closes
	 * the app.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Page type reported by the page's getCurrentPageType(), without its quotes; only "index"
	 * enables the double-press exit.
	 */
	private String currentPageType = "index";
	/**
	 * Script run after every finished page load whenever it is non-null.
	 */
	private String pageLoadedScript = null;
	/**
	 * One-shot script run after the next finished page load and then cleared; intents, update info
	 * and appendScript fill it.
	 */
	private String pendingScript = null;
	/**
	 * Counter changed in onPause on API levels below 29; onResume only takes the wake-up path
	 * while it is zero or more.
	 */
	private int screenLockStack = 0;
	/**
	 * Language code used to build localized file names, taken from the "lang" preference or the
	 * device locale.
	 */
	private String language;
	private String recordingCallback;
	/**
	 * True when the activity was started from the recents list; in that case the launch intent's
	 * landing page and message extras are ignored.
	 */
	private boolean launchedFromHistory = false;

	/**
	 * Set on each finished load and cleared when a new file load starts or the activity is
	 * destroyed.
	 */
	protected boolean pageLoaded = false;

	public WebViewActivity() {
	}

	/**
	 * Loads a page given relative to the files directory, with an optional query and hash. For
	 * "news.html?user=a%20b&x=1#top" with language "de", it saves cli_user = "a b" and cli_x =
	 * "1", then tries news_de.html and news.html, each with "#top" appended. If neither exists it
	 * tries the news pages, then the index pages, then the bundled asset, and no hash is added to
	 * any of these.
	 */
	private void loadLandingPage(String landingPage) {
		final String storagePath = ((AppdialogApplication) this.getApplication()).getStorage().getFilesDir().getAbsolutePath();
		SharedPreferences prefs = AppConstants.getPreferences(context);

		String hash = "";
		// The hash is split off only when "#" comes after the first character, so a leading "#"
		// stays part of the file name.
		if (landingPage.indexOf("#") > 0) {
			hash = landingPage.substring(landingPage.indexOf("#"));
			landingPage = landingPage.substring(0, landingPage.indexOf("#"));
		}

		// Each name=value pair is URL-decoded and stored as a "cli_"-prefixed preference for the
		// page to read. The loop stops once the rest has no "=", so in "a=1&b" the bare "b" is
		// dropped.
		if (landingPage != null && landingPage.indexOf("?") > 0) {
			String params = landingPage.substring(landingPage.indexOf("?") + 1);
			landingPage = landingPage.substring(0, landingPage.indexOf("?"));
			while (params.indexOf("=") > 0) {
				String param = params.substring(0, params.indexOf("="));
				String value = null;
				if (params.indexOf("&") > 0) {
					value = params.substring(params.indexOf("=") + 1, params.indexOf("&"));
					params = params.substring(params.indexOf("&") + 1);
				} else {
					value = params.substring(params.indexOf("=") + 1);
					params = "";
				}
				// Each pair is written and applied on its own, so an earlier pair stays saved even
				// if decoding a later one fails.
				SharedPreferences.Editor editor = prefs.edit();
				try {
					editor.putString("cli_" + param, URLDecoder.decode(value, "UTF-8"));
					editor.apply();
				} catch (UnsupportedEncodingException e) {
					Log.w(tag, "Unsupported query string encoding for " + value + ": " + e.getLocalizedMessage());
				}
			}
		}

		// The localized name replaces ".html" with "_<language>.html", for example index.html
		// becomes index_de.html.
		File localizedLandingPageFile = new File(storagePath, landingPage.replace(".html", "_" + language + ".html"));
		File unlocalizedLandingPageFile = new File(storagePath, landingPage);

		if (localizedLandingPageFile.exists()) {
			Log.d(tag, "loading landing page " + landingPage + " in language " + language + " from data folder");
			currentUrl = localizedLandingPageFile.toString();
			webView.loadUrl("file:///" + localizedLandingPageFile.toString() + hash);
		} else if (unlocalizedLandingPageFile.exists()) {
			Log.d(tag, "loading landing page " + landingPage + " from data folder");
			currentUrl = unlocalizedLandingPageFile.toString();
			webView.loadUrl("file:///" + unlocalizedLandingPageFile.toString() + hash);
		} else {
			// The news page is the first fallback when the landing page is not in the files
			// directory.
			newsFile = new File(storagePath, "dbvc-app-news.html");
			localizedNewsFile = new File(storagePath, "dbvc-app-news.html".replace(".html", "_" + language + ".html"));
			if (localizedNewsFile.exists()) {
				Log.d(tag, "loading news page in language " + language + " from config");
				currentUrl = localizedNewsFile.toString();
				webView.loadUrl("file:///" + localizedNewsFile.toString());
			} else if (newsFile.exists()) {
				Log.d(tag, "loading news page from config");
				currentUrl = newsFile.toString();
				webView.loadUrl("file:///" + newsFile.toString());
			} else if (localizedIndexFile.exists()) {
				Log.d(tag, "loading index html in language " + language + " instead of news");
				currentUrl = localizedIndexFile.toString();
				webView.loadUrl("file:///" + localizedIndexFile.toString());
			} else if (indexFile.exists()) {
				Log.d(tag, "loading index html instead of news");
				currentUrl = indexFile.toString();
				webView.loadUrl("file:///" + indexFile.toString());
			} else {
				Log.d(tag, "loading default html instead of news");
				currentUrl = "file:///android_asset/app/index.html";
				webView.loadUrl("file:///android_asset/app/index.html");
			}
		}
	}

	/**
	 * Runs after the page reports its type. Pages other than the index go back through the page's
	 * navigateBack() or through browser history. On the index page the first press only shows a
	 * toast and starts a 2000 ms window, and a second press inside that window closes the app's
	 * activities.
	 */
	private void handleBackPress() {
		if (currentPageType != null && !currentPageType.equals("index")) {
			webView.evaluateJavascript("if (typeof navigateBack === 'function') {navigateBack();} else {window.history.go(-1);}", null);
		} else {
			// If long time no press, we just show message and return;
			if (System.currentTimeMillis() - lastBackPressTime > 2000) {
				Toast.makeText(getApplicationContext(), R.string.back_exit, Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
				return;
			}

			// Else stop or destroy
			app.finishActivities();
		}
	}

	/**
	 * Runs the function stored by showConfirm on the UI thread, and only if the page defines it.
	 * For "refresh" the script is: if (typeof refresh == 'function') refresh(); A name with no "("
	 * gets "()" appended.
	 */
	private void callPendingFunction() {
		runOnUiThread(new Runnable()  {
			@Override
			public void run() {
				webView.evaluateJavascript("if (typeof "
						+ pendingFunction
						+ " == 'function') "
						+ pendingFunction
						+ (pendingFunction.indexOf("(") > 0 ? "" : "()")
						+ ";", null);
			}
		});
	}

	/**
	 * Takes the extras of a launch or new intent. A "script" extra replaces any pending script
	 * rather than adding to it, and a "message" extra is shown as an alert, or as a toast when
	 * "alert" is "toast".
	 */
	private void processIntent(Intent intent) {
		if (intent != null) {
			String script = intent.getStringExtra("script");
			if (script != null && !script.equals("")) {
				pendingScript = script;
				Log.d(tag, "passing intent script: " + script);
			}

			String msg = intent.getStringExtra("message");
			String title = intent.getStringExtra("title");
			if (msg != null && !msg.equals("")) {
				String alert = getIntent().getStringExtra("alert");
				// A missing alert type defaults to a dialog, and a missing title falls back to the
				// gcm_message string.
				if (alert == null || alert.equals("alert")) {
					showAlert(msg, title != null ? title : context.getString(R.string.gcm_message));
				} else if (alert.equals("toast")) {
					showToast(title + "\n" + msg, Toast.LENGTH_SHORT);
				}
				Log.d(tag, "intent alert: " + alert + " with msg " + msg + "/" + title);
			}
		}
	}

	/**
	 * Keeps Crosswalk's default UI behaviour without overrides.
	 */
	class UiClient extends XWalkUIClient {

		UiClient(XWalkView view) {
			super(view);
		}

	}

	/**
	 * Tracks page loads to run queued scripts, and decides which navigations the web view handles
	 * itself.
	 */
	class ResourceClient extends XWalkResourceClient {
		private WebViewActivity activity;

		ResourceClient(XWalkView view, WebViewActivity webViewActivity) {
			super(view);
			activity = webViewActivity;
		}

		/**
		 * Runs once for each finished page load.
		 */
		@Override
		public void onLoadFinished(XWalkView view, String url) {
			super.onLoadFinished(view, url);
			// Marks the page ready for callers polling isPageLoaded.
			activity.pageLoaded = true;
			// The pending script is used once: it is cleared here, so a later load does not run it
			// again.
			if (pendingScript != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.evaluateJavascript(pendingScript, null);
					}
				});
				pendingScript = null;
			}
			// Unlike the pending script, this one is kept and runs after every load.
			if (pageLoadedScript != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.evaluateJavascript(pageLoadedScript, null);
					}
				});
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
			// Recorded even when the navigation is then blocked or handed to another app.
			currentUrl = url;
			if (url.contains("://") && !url.startsWith("file://") && !url.contains("load_internal=true")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			}
			// Malformed URLs throw here and are swallowed, so they fall through to the web view's
			// default handling.
			try {
				if (url.contains("file_")) {
					URL fileUrl = new URL(url);
					File file;
					try {
						// If the URL is not a valid URI, the raw path of the URL is used for the
						// existence check instead.
						file = new File(fileUrl.toURI());
					} catch (URISyntaxException e) {
						file = new File(fileUrl.getPath());
					}
					if (!file.exists()) {
						showToast(getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT);
						return true;
					}
				} else if (url.startsWith("file://") && url.contains(".html")) {
					URL fileUrl = new URL(url);
					File file;
					try {
						file = new File(fileUrl.toURI());
					} catch (URISyntaxException e) {
						file = new File(fileUrl.getPath());
					}
					if (!file.exists()) {
						showToast(getResources().getString(R.string.page_not_found), Toast.LENGTH_SHORT);
						return true;
					}
				}
			} catch (Exception ex) {
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Starts the activity: it registers with the application, picks the language, sets up the web
	 * view and its JavaScript bridge, chooses the first page and queues scripts from update info
	 * and the launch intent. The order matters, because the index file fields must be set before
	 * loadLandingPage can fall back to them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		app = (AppdialogApplication) getApplication();
		app.setWebViewActivity(this);
		context = this;

		final String defaultLanguage = Locale.getDefault().getLanguage();
		SharedPreferences prefs = AppConstants.getPreferences(context);
		String preferredLanguage = prefs.getString("lang", "");
		// An empty "lang" preference means no explicit choice, so the device language is used.
		this.language = preferredLanguage.equals("") ? defaultLanguage : preferredLanguage;

		try {
			setContentView(R.layout.activity_main_view);
		} catch (Exception ex) {
			Log.e(tag, "onCreate => setContentView", ex);
			// Rethrown after logging, so a layout failure still stops the activity.
			throw ex;
		}

		// Hides the status and navigation bars in sticky immersive mode only when the app config
		// asks for it.
		if (app != null && app.getConfig() != null && app.getConfig().isHideSoftButtons()) {
			// Hide the status bar.
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
		}

		String storagePath = ((AppdialogApplication) this.getApplication()).getStorage().getFilesDir().getAbsolutePath();
		indexFile = new File(storagePath, "index.html");
		String indexFilename = "index.html";
		indexFilename = indexFilename.replace(".html", "_" + language + ".html");
		localizedIndexFile = new File(storagePath, indexFilename);

		// Crosswalk needs JavaScript enabled, because page logic and every native callback run as
		// scripts.
		XWalkPreferences.setValue(XWalkPreferences.ENABLE_JAVASCRIPT, true);

		webView = (XWalkView) findViewById(R.id.activity_main);
		resources = this.getResources();

		// Clears cached resources at each start, so pages updated in storage are read again.
		webView.clearCache(true);

		jsInterface= new WebViewJavaScriptInterface(this, resources, webView);
		// Page scripts reach the bridge object as window.appdialog.
		webView.addJavascriptInterface(jsInterface, "appdialog");

		webView.setResourceClient(new ResourceClient(webView, this));
		webView.setUIClient(new UiClient(webView));

		// A long press is passed to the page's longPress function when the page defines one, and
		// is always consumed.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				webView.evaluateJavascript("if (typeof longPress === 'function') setTimeout(window.longPress(), 100);", null);
				return true;
			}
		});

		// Recents launches replay the old intent, so the intent's landing page and messages are
		// skipped for them.
		launchedFromHistory = getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
		String landingpage = null;
		if (!launchedFromHistory) {
			landingpage = getIntent().getStringExtra("landingPage");
			// Removed so the same landing page is not loaded again from this intent later.
			getIntent().removeExtra("landingPage");
		}
		// Order of priority: intent extra, then the application's pending URL (used once and
		// cleared), then the update info landing page.
		if (landingpage == null) {
			landingpage = app.getPendingUrl();
			if (landingpage != null) {
				app.setPendingUrl(null);
			}
		}
		if (landingpage == null && app.getUpdateInfo() != null && app.getUpdateInfo().getLandingPage() != null && !app.getUpdateInfo().getLandingPage().equals("")) {
			landingpage = app.getUpdateInfo().getLandingPage();
		}
		// Forces the sync page when the last sync is older than the retention period. With a
		// retention of 7 days, 7 * 24 * 60 * 60 * 1000 = 604800000 ms is added to the last sync
		// time. A value of 0 adds nothing, so any past sync counts as expired.
		if (app.getConfig() != null && app.getConfig().getOfflineRetention() != null) {
			// The last sync time is stored as a 14-digit year-to-second timestamp, and a value
			// that does not parse skips the check.
			DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				Date lastDate = df.parse(app.getLastSync());
				long unixTime = lastDate.getTime();

				Long confLifetime = app.getConfig().getOfflineRetentionValue();
				if (confLifetime!=0)
				{
					unixTime += (confLifetime * 24 * 60 * 60 * 1000);
				}
				Date limitDate = new Date(unixTime);

				if (limitDate.before(new Date())) {
					landingpage = "force-sync.html";
				}
			} catch (Exception ex) {
			}
		}

		// A VIEW intent for host "dbvc" overrides any choice above, including the forced sync
		// page. Its first path segment becomes the landing page only when it resolves inside the
		// files directory, and its query parameters are stored as cli_ preferences without further
		// decoding.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri uri = getIntent().getData();
			if ("dbvc".equals(uri.getHost())) {
				List<String> segments = uri.getPathSegments();
				File filesDir = app.getStorage().getFilesDir();
				if (!segments.isEmpty() && segments.get(0) != null && WebViewJavaScriptInterface.isInsideDir(filesDir, new File(filesDir, segments.get(0)))) {
					landingpage = segments.get(0);
				}
				for (String param : uri.getQueryParameterNames()) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("cli_" + param, uri.getQueryParameter(param));
					editor.apply();
				}
			}
		}

		// With no landing page chosen, the localized index is tried first, then the plain index,
		// then the bundled asset.
		if (landingpage != null && !landingpage.equals("")) {
			loadLandingPage(landingpage);
		} else if (localizedIndexFile.exists()) {
			Log.d(tag, "loading html in language " + language + " from data folder");
			currentUrl = localizedIndexFile.toString();
			webView.loadUrl("file:///" + localizedIndexFile.toString());
		} else if (indexFile.exists()) {
			Log.d(tag, "loading html from data folder");
			currentUrl = indexFile.toString();
			webView.loadUrl("file:///" + indexFile.toString());
		} else {
			Log.d(tag, "loading default html");
			currentUrl = "file:///android_asset/app/index.html";
			webView.loadUrl("file:///android_asset/app/index.html");
		}

		// A script from the update state runs after the first page finishes loading, and is
		// cleared in the update info so it runs only once.
		if (app.getUpdateInfo() != null && app.getUpdateInfo().getScript() != null && !app.getUpdateInfo().getScript().equals("")) {
			pendingScript = app.getUpdateInfo().getScript();
			Log.d(tag, "passing sync state script: " + pendingScript);
			app.getUpdateInfo().setScript(null);
		}

		// Processed after pendingScript is set from update info, so an intent script replaces that
		// script.
		if (!launchedFromHistory) {
			processIntent(getIntent());
		}
	}

	/**
	 * Handles the back key by asking the page for its current type and only then deciding, because
	 * evaluateJavascript returns its result asynchronously.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// The key-up of back is consumed so only the key-down starts the back handling.
				if (action != KeyEvent.ACTION_DOWN) {
					return true;
				}
				webView.evaluateJavascript("getCurrentPageType()", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {
						// The page result arrives JSON-encoded, so "\"index\"" becomes index once
						// the quotes are removed.
						currentPageType = s.replace("\"", "");
						handleBackPress();
					}
				});
				return false;
		}
		return super.dispatchKeyEvent(event);
	}

	public void setCurrentUrl(String url) {
		currentUrl = url;
	}

	/**
	 * Also called by showFileChooser, so a later picker result goes to the newest callback.
	 */
	public void setFileCallback(String fileCallback) {
		this.fileCallback = fileCallback;
	}

	/**
	 * Shows a dialog with a single OK button that only closes it; it must be called on the UI
	 * thread.
	 */
	public void showAlert(String msg, String title) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		// set dialog message
		alertDialogBuilder
			.setMessage(msg)
			.setPositiveButton(R.string.OK_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Shows an OK/Cancel dialog where OK runs the named page function through callPendingFunction
	 * and Cancel only closes it. A null function name shows nothing at all.
	 */
	public void showConfirm(String msg, String title, String pendingFunction) {
		if (pendingFunction == null) {
			return;
		}
		// Stored in a field, so a second confirm shown before the first is answered changes what
		// the first OK runs.
		this.pendingFunction = pendingFunction;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(title);
		// set dialog message
		alertDialogBuilder
			.setMessage(msg)
			.setPositiveButton(R.string.OK_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					callPendingFunction();
				}
			})
			.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Posts to the UI thread, so callers on other threads can use it; nothing happens when the
	 * page lacks a showLoading function.
	 */
	public void showLoading(final boolean show) {
		runOnUiThread(new Runnable()  {
			@Override
			public void run() {
				if (show) {
					webView.evaluateJavascript("if (typeof showLoading === 'function') showLoading();", null);
				} else {
					webView.evaluateJavascript("if (typeof showLoading === 'function') hideLoading();", null);
				}
			}
		});
	}

	/**
	 * Posted to the UI thread so the JavaScript bridge can call it from other threads. The message
	 * text is centered when the toast's default view has a message TextView.
	 */
	public void showToast(final String msg, final int duration) {
		runOnUiThread(new Runnable()  {
			@Override
			public void run() {

				Toast toast = Toast.makeText(getApplicationContext(), msg, duration);
				TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
				if (tv != null) {
					tv.setGravity(Gravity.CENTER);
				}
				toast.show();
			}
		});
	}

	/**
	 * Appends to the one-shot script that runs after the next page load. Strings are joined with
	 * no separator, so "a();" and "b();" give "a();b();" and callers must end each script
	 * themselves.
	 */
	public void appendScript(String addScript) {
		pendingScript = pendingScript != null ? pendingScript + addScript : addScript;
	}

	/**
	 * Takes the file picker's result, copies the chosen file into the upload directory and tells
	 * the page its name. Images are downscaled and rotated per EXIF when a maximum size is set and
	 * the image is larger than it. Other files must be 1 byte to 5 MiB. Every failure shows a
	 * toast and returns without calling the page.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		String filePath = null;
		List<String> docPaths;

		// Crosswalk receives every result first, so its own activity flows still complete.
		if (webView != null) {
			webView.onActivityResult(requestCode, resultCode, result);
		}

		// Request codes of the file picker: 233 for photos, 234 for documents
		switch (requestCode) {
			// A cancelled or empty pick leaves filePath null, and the page callback is then never
			// called.
			case 233:
				if (resultCode == RESULT_OK && result != null) {
					ArrayList<String> photoPaths = new ArrayList<>();
					photoPaths.addAll(result.getStringArrayListExtra("SELECTED_PHOTOS"));
					if (photoPaths.size() == 0) {
						return;
					}
					filePath = photoPaths.get(0);
				}
				break;
			case 234:
				if (resultCode == RESULT_OK && result != null) {
					docPaths = new ArrayList<>();
					docPaths.addAll(result.getStringArrayListExtra("SELECTED_DOCS"));
					if (docPaths.size() == 0) {
						return;
					}
					filePath = docPaths.get(0);
				}
				break;
		}

		if (filePath != null) {
			File file = new File(filePath);
			filePath = file.getAbsolutePath();

			final String mime = FileOperationHelper.getMimeType(filePath);

			Log.i(tag, "Got file from chooser: " + filePath + " with file type " + mime);

			String uploadFileName = null;
			// Resizing only applies to image types with a positive maxImageSize, and images are
			// exempt from the 5 MiB limit.
			if (mime != null && mime.substring(0, 5).equals("image") && maxImageSize != null && maxImageSize.intValue() > 0) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				ExifInterface exif = null;
				try {
					exif = new ExifInterface(file.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				Integer orientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) : ExifInterface.ORIENTATION_NORMAL;

				// Take care of portrait images and orient the maximum image size to width/height
				int maxImageSizeCalculated = maxImageSize;
				// Scales the limit so it bounds the longer side. For 3000x4000 with a limit of
				// 1000, the limit becomes 3000 * 1000 / 4000 = 750, giving 750x1000. For 4000x3000
				// the limit stays 1000, giving 1000x750.
				if (width < height) {
					maxImageSizeCalculated = width * maxImageSize / height;
				}
				// Images already within the limit are copied unchanged, and rotation is applied
				// only to images that were scaled.
				if (width > maxImageSizeCalculated) {
					float ratio = (float)width / (float) maxImageSizeCalculated;
					int newWidth = maxImageSizeCalculated;
					int newHeight = (int)(height / ratio);
					bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						Matrix matrix = new Matrix();
						matrix.postRotate(180);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						Matrix matrix = new Matrix();
						matrix.postRotate(270);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					}
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Written as JPEG at quality 75 under the original file name, whatever the
					// source format was.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
					byte[] byteArray = stream.toByteArray();

					/* Copy file */
					File uploadFile = new File(app.getStorage().getUploadDir(), file.getName());
					try {
						uploadFile.createNewFile();
						try (FileOutputStream fos = new FileOutputStream(uploadFile)) {
							fos.write(byteArray);
						}
						uploadFileName = uploadFile.getName();
						// The width and height tags are excluded from copying because the scaled
						// image has new dimensions.
						FileOperationHelper.copyExifAttributes(file.getAbsolutePath(), uploadFile.getAbsolutePath(), new String[]{ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_IMAGE_WIDTH});
					} catch (Exception e) {
						Log.w(tag, "Could not create resized image " + filePath + " in upload folder");
						showToast(context.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
						return;
					}
				} else {
					File uploadFile = new File(filePath);
					File storageFile = new File(app.getStorage().getUploadDir(), file.getName());
					uploadFileName = storageFile.getName();
					try {
						FileOperationHelper.copyFile(uploadFile, storageFile);
					} catch (Exception e) {
						Log.w(tag, "Could not copy file for upload: " + filePath);
						showToast(context.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
						return;
					}
				}
			} else {
				final File uploadFile = new File(filePath);
				// Files of 0 bytes or more than 5 * 1024 * 1024 = 5242880 bytes are rejected
				// before they are copied.
				if (uploadFile.length() == 0 || uploadFile.length() > 5 * 1024 * 1024) {
					Log.w(tag, "Upload file size is 0: " + filePath);
					showToast(context.getString(R.string.filechooser_size_error), Toast.LENGTH_LONG);
					return;
				}
				// Uploads are named after the source file, so picking two files with the same name
				// writes to the same upload file.
				File storageFile = new File(app.getStorage().getUploadDir(), file.getName());
				uploadFileName = storageFile.getName();
				try {
					FileOperationHelper.copyFile(uploadFile, storageFile);
				} catch (Exception e) {
					Log.w(tag, "Could not copy file for upload: " + filePath);
					showToast(context.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
					return;
				}
			}

			// Escape for the JSON text and the single-quoted JavaScript string around it
			final String returnFileName = uploadFileName.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\\", "\\\\").replace("'", "\\'");

			// The callback gets one single-quoted JSON string holding the name inside the upload
			// directory, not the full path, together with the MIME type, for example
			// cb('{"filePath":"photo.jpg", "fileType":"image/jpeg"}').
			webView.evaluateJavascript(fileCallback
				+ "('{\"filePath\":\""
				+ returnFileName
				+ "\", \"fileType\":\""
				+ mime
				+ "\"}');", null);

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy() is called");
		// The web view is released after the activity's own teardown.
		if (webView != null) {
			webView.onDestroy();
		}
		pageLoaded = false;
	}

	/**
	 * Replaces the activity's intent, so onResume later sees the new intent's action and landing
	 * page, and processes its script and message at once.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Log.d(tag, "new intent is called");
		super.onNewIntent(intent);
		setIntent(intent);
		final Intent currentIntent = getIntent();
		if (webView != null) {
			webView.onNewIntent(currentIntent);
		}
		processIntent(currentIntent);
	}

	/**
	 * Update needs connectivity and shows a toast when offline. Reset and notification settings go
	 * to the JavaScript interface's dialogs. The settings item also falls through to the
	 * superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_update) {
			if (ConnectivityHelper.isOnline(context)) {
				jsInterface.showUpdateDialog(null);
			} else {
				Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
			}
			return true;
		} else if (id == R.id.action_reset) {
			jsInterface.showResetDialog();
			return true;
		} else if (id == R.id.action_gcm_setting) {
			jsInterface.showGcmSettingDialog();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pauses web timers and hides the view, marks the activity inactive and disconnects the app's
	 * socket. On API levels below 29 it also adjusts screenLockStack from the screen state.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(tag, "activity is paused with screenLockStack " + screenLockStack);
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (webView != null) {
			webView.pauseTimers();
			webView.onHide();
		}
		resumed = false;

		app.disconnectSocket();
		if (Build.VERSION.SDK_INT < 29) {
			// A pause with the screen on adds one to the counter and resets it to 0 when the
			// result is positive; a pause with the screen off subtracts one. A negative value
			// makes the next onResume skip its wake-up path.
			if (pm.isScreenOn()) {
				screenLockStack++;
				if (screenLockStack <= 0) {
					return;
				}
				screenLockStack = 0;
			} else {
				screenLockStack--;
			}
		}
	}

	/**
	 * Sends each permission answer to the callback stored by the matching check method. SMS gets
	 * true or false, location and recording get a JSON string with Y or N, and a granted storage
	 * permission reopens the file chooser with the stored settings.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_SMS_PERMISSIONS: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								webView.evaluateJavascript(smsCallback + "(true)", null);
							} catch (Exception ex) {
								Log.w(tag, "Could not execute isSMSAllowedCallback " + smsCallback + ": " + ex.getLocalizedMessage());
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								webView.evaluateJavascript(smsCallback + "(false)", null);
							} catch (Exception ex) {
								Log.w(tag, "Could not execute isSMSAllowedCallback " + smsCallback + ": " + ex.getLocalizedMessage());
							}
						}
					});

				}
				break;
			}
			case MY_LOCATION_PERMISSIONS: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								webView.evaluateJavascript(locationCallback + "('{\"isAbleToLocate\":\"Y\"}')" ,null);
							} catch (Exception ex) {
								Log.w(tag, "Could not execute isLocationAllowedCallback " + locationCallback + ": " + ex.getLocalizedMessage());
							}
						}
					});
				} else {

					// The refusal is remembered, so later location checks answer N at once without
					// asking again.
					final SharedPreferences prefs = AppConstants.getPreferences(context);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("locationPermission", "denied");
					editor.apply();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								webView.evaluateJavascript(locationCallback + "('{\"isAbleToLocate\":\"N\"}')" ,null);
							} catch (Exception ex) {
								Log.w(tag, "Could not execute isLocationAllowedCallback " + locationCallback + ": " + ex.getLocalizedMessage());
							}
						}
					});
				}
				break;
			}
			case MY_RECORDING_PERMISSIONS: {
				final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							webView.evaluateJavascript(recordingCallback + "('{\"recordingPermission\":\"" + (granted ? "Y" : "N") + "\"}')" ,null);
						} catch (Exception ex) {
							Log.w(tag, "Could not execute isRecordingAllowedCallback " + recordingCallback + ": " + ex.getLocalizedMessage());
						}
					}
				});
				break;
			}
			// Reuses the callback, type and size saved by the first showFileChooser call.
			case MY_FILEPICKER_PERMISSIONS: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showFileChooser(fileCallback, fileType, maxImageSize);
				} else {
					app.showAlert(getResources().getString(R.string.need_filechooser_permissions), getResources().getString(R.string.no_permission));
				}
				break;
			}
		}
	}

	/**
	 * Resumes the web view and reconnects the socket. When coming back from the background or with
	 * an intent action, and when no in-app navigation such as the picker is pending and
	 * screenLockStack is not negative, it first sets the silent update mode, loads any landing
	 * page from the intent and runs the application's wake-up check.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(tag, "activity is resumed with screenLockStack " + screenLockStack);
		resumed = true;
		Intent intent = this.getIntent();

		/* Load config if missing */
		if (app != null && app.getConfig() == null) {
			app.loadConfig();
		}

		Log.d(tag, "onResume with " + (app.isInBackground() ? "needsSync " : "no sync needed ") + (app.isNavigating() ? "onTopActive " : "no onTopActive "));
		if (app != null && screenLockStack >= 0 && (app.isInBackground() || (intent != null && intent.getAction() != null)) && webView != null && !app.isNavigating()) {
			// An intent action selects the local-loading wake-up mode, and its absence selects the
			// plain wake-up mode.
			app.setSilentMode(intent != null && intent.getAction() != null ? AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING : AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP);
			app.clearBackground();
			if (getIntent().getAction() != null) {
				String landingPage = getIntent().getStringExtra("landingPage");
				if (landingPage != null && !landingPage.equals("")) {
					loadLandingPage(landingPage);
				}
				// The action is cleared so the same landing page is not loaded on the next resume;
				// this also keeps the common path below from loading it twice.
				getIntent().setAction(null);
			}
			long wakeUpResult = app.checkWakeUp((intent != null && intent.getAction() != null));
			Log.d(tag, "wakeUpResult = " + wakeUpResult);
			// A wake-up or sync status finishes resuming here; other results fall through to the
			// common path.
			if (wakeUpResult == AppdialogApplication.WAKEUP_STATUS_WAKEUP || wakeUpResult == AppdialogApplication.WAKEUP_STATUS_SYNC) {
				app.setNavigating(false);
				webView.resumeTimers();
				webView.onShow();
				resumed = true;
				app.reconnectSocket();
				return;
			}
		}

		// Any finished picker or permission round trip ends navigation mode here, so the next
		// background return is treated as a wake-up.
		if (app != null) {
			app.setNavigating(false);
		}

		if (webView != null) {
			webView.resumeTimers();
			if (getIntent().getAction() != null) {
				String landingPage = getIntent().getStringExtra("landingPage");
				if (landingPage != null && !landingPage.equals("")) {
					loadLandingPage(landingPage);
				}
				getIntent().setAction(null);
			}
			webView.onShow();
		}
		resumed = true;
		app.reconnectSocket();
	}

	/**
	 * Posted to the UI thread, so it can be called from the JavaScript bridge.
	 */
	public void clearWebCache() {
		runOnUiThread(new Runnable()  {
			@Override
			public void run() {
				webView.clearCache(true);
			}
		});
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public boolean isPageLoaded() {
		return pageLoaded;
	}

	public XWalkView getWebView() { return webView; }

	/**
	 * Reports the shared static flag, so it is true when any instance is resumed.
	 */
	public boolean isActive() {
		return resumed;
	}

	/**
	 * Sets navigation mode first, so returning from the system permission dialog does not count as
	 * a wake-up in onResume.
	 */
	public void requestFilePermission() {
		if (app != null) {
			app.setNavigating(true);
		}
		ActivityCompat.requestPermissions((Activity)context, AppdialogApplication.STORAGE_PERMISSIONS,
			MY_FILEPICKER_PERMISSIONS);
	}


	/**
	 * Opens a single-item picker for photos when filetype is "image" and for documents otherwise;
	 * the result arrives in onActivityResult. Without storage permission, it stores the arguments,
	 * asks for permission 500 ms later and returns, and onRequestPermissionsResult calls it again
	 * after a grant.
	 */
	@JavascriptInterface
	public void showFileChooser(String callback, String filetype, Integer imageSize) {
		fileCallback = callback;
		fileType = filetype;
		maxImageSize = imageSize;

		if (!AppdialogApplication.hasPermissions(context, AppdialogApplication.STORAGE_PERMISSIONS)) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					requestFilePermission();
				}
			}, 500);
			return;
		} else {
			// Navigation mode keeps onResume from running its wake-up path when the picker closes.
			if (app != null) {
				app.setNavigating(true);
			}
			((WebViewActivity)context).setFileCallback(callback);
		}


		if (filetype!=null && filetype.equals("image")) {
			// Permission has already been granted
			FilePickerBuilder.Companion.getInstance()
				.setMaxCount(1)
				.setActivityTheme(R.style.LibAppTheme)
				.sortDocumentsBy(SortingTypes.name)
				.pickPhoto((WebViewActivity)context);
		} else {
			FilePickerBuilder.Companion.getInstance()
				.setMaxCount(1)
				.setActivityTheme(R.style.LibAppTheme)
				.sortDocumentsBy(SortingTypes.name)
				.pickFile((WebViewActivity)context);
		}

	}

	/**
	 * Answers the location callback with Y when permission is held. After a recorded refusal it
	 * answers N without asking. Otherwise it shows a dialog that cannot be cancelled, whose only
	 * button starts the system request, and the answer then arrives in onRequestPermissionsResult.
	 */
	public void checkLocationPermission(String callback) {
		locationCallback = callback;

		final SharedPreferences prefs = AppConstants.getPreferences(this);
		String permissionRequested = prefs.getString("locationPermission", "");

		// No dialog is shown when the activity is finishing, and the callback is then never
		// answered.
		if (this.isFinishing()) {
			return;
		}

		if(!AppdialogApplication.hasPermissions(this, AppdialogApplication.LOCATION_PERMISSIONS)){
			if (permissionRequested.equals("denied")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							webView.evaluateJavascript(locationCallback + "('{\"isAbleToLocate\":\"N\"}')" ,null);
						} catch (Exception ex) {
							Log.w(tag, "Could not execute isLocationAllowedCallback " + locationCallback + ": " + ex.getLocalizedMessage());
						}
					}
				});
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
			String alertBoxText = getResources().getString(R.string.location_permission_rationale);
			builder.setTitle(R.string.title_info);
			builder.setMessage(alertBoxText);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.proceed_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					requestLocationPermission();
				}
			});
			Dialog dialog = builder.create();
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.show();
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					webView.evaluateJavascript(locationCallback + "('{\"isAbleToLocate\":\"Y\"}')" ,null);
				} catch (Exception ex) {
					Log.w(tag, "Could not execute isLocationAllowedCallback " + locationCallback + ": " + ex.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * The result is handled in onRequestPermissionsResult under MY_LOCATION_PERMISSIONS.
	 */
	public void requestLocationPermission() {
		ActivityCompat.requestPermissions(this, AppdialogApplication.LOCATION_PERMISSIONS, MY_LOCATION_PERMISSIONS);
	}

	/**
	 * Same flow as checkLocationPermission for audio recording, reading the "recordingPermission"
	 * preference. Every answer is a JSON string whose recordingPermission field is Y or N.
	 */
	public void checkRecordingPermission(String callback) {
		recordingCallback = callback;

		final SharedPreferences prefs = AppConstants.getPreferences(this);
		String permissionRequested = prefs.getString("recordingPermission", "");

		if (this.isFinishing()) {
			return;
		}

		if(!AppdialogApplication.hasPermissions(this, AppdialogApplication.AUDIO_PERMISSIONS)){
			if (permissionRequested.equals("allowed")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							webView.evaluateJavascript(recordingCallback + "('{\"recordingPermission\":\"N\"}')" ,null);
						} catch (Exception ex) {
							Log.w(tag, "Could not execute isRecordingAllowedCallback " + recordingCallback + ": " + ex.getLocalizedMessage());
						}
					}
				});
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
			String alertBoxText = getResources().getString(R.string.recording_permission_rationale);
			builder.setTitle(R.string.title_info);
			builder.setMessage(alertBoxText);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.proceed_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					requestRecordingPermissionAgain();
				}
			});
			Dialog dialog = builder.create();
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.show();
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					webView.evaluateJavascript(recordingCallback + "('{\"recordingPermission\":\"Y\"}')" ,null);
				} catch (Exception ex) {
					Log.w(tag, "Could not execute isRecordingAllowedCallback " + recordingCallback + ": " + ex.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * The result is handled in onRequestPermissionsResult under MY_RECORDING_PERMISSIONS.
	 */
	public void requestRecordingPermissionAgain() {
		ActivityCompat.requestPermissions(this, AppdialogApplication.AUDIO_PERMISSIONS, MY_RECORDING_PERMISSIONS);
	}

	/**
	 * Answers true at once when SMS permission is held; otherwise the system request starts and
	 * onRequestPermissionsResult answers true or false.
	 */
	public void checkSmsPermission(String callback) {
		smsCallback = callback;
		if(!AppdialogApplication.hasPermissions(this, AppdialogApplication.SMS_PERMISSIONS)){
			ActivityCompat.requestPermissions(this,
				AppdialogApplication.SMS_PERMISSIONS, MY_SMS_PERMISSIONS);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						webView.evaluateJavascript(smsCallback + "(true)", null);
					} catch (Exception ex) {
						Log.w(tag, "Could not execute isSMSAllowedCallback " + smsCallback + ": " + ex.getLocalizedMessage());
					}
				}
			});
		}
	}

	/**
	 * Loads a page from the files directory, preferring the localized name, and does nothing
	 * beyond a log entry when neither file exists. The file is resolved on the calling thread and
	 * loaded on the UI thread.
	 */
	public void loadHtmlFile(String fileName) {
		File localizedFile = new File(app.getStorage().getFilesDir(), fileName.replace(".html", "_" + language + ".html"));
		File unlocalizedFile = new File(app.getStorage().getFilesDir(), fileName);
		if (localizedFile.exists()) {
			currentUrl = localizedFile.toString();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Cleared before the load, so isPageLoaded stays false until onLoadFinished
					// runs for the new page.
					pageLoaded = false;
					webView.loadUrl("file:///" + localizedFile.toString());
				}
			});
		} else if (unlocalizedFile.exists()) {
			currentUrl = unlocalizedFile.toString();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pageLoaded = false;
					webView.loadUrl("file:///" + unlocalizedFile.toString());
				}
			});
		} else {
			Log.w(tag, "Could not load " + fileName);
		}
	}

	/**
	 * Sends a text that may be split into several parts, showing a toast with the result. Returns
	 * true only when the send call returned without throwing. The sent and delivered broadcasts
	 * carry the part index.
	 */
	public boolean sendSms(String recipient, String message) {
		boolean result = false;
		if (AppdialogApplication.hasPermissions(this, AppdialogApplication.SMS_PERMISSIONS)) {
			try {
				SmsManager smsManager = SmsManager.getDefault();
				ArrayList<String> messages = smsManager.divideMessage(message);
				int parts = messages.size();
				ArrayList<PendingIntent> sentIntents = new ArrayList<>(parts);
				ArrayList<PendingIntent> deliveryIntents = new ArrayList<>(parts);
				for (int i = 0; i < parts; i++) {
					// Each part uses its index as the request code, so the parts get distinct
					// PendingIntents; with equal request codes and actions they would share one,
					// because extras do not distinguish them.
					sentIntents.add(PendingIntent.getBroadcast(this, i, new Intent(ACTION_SMS_SENT).putExtra(EXTRA_MESSAGE_PART, i), PendingIntent.FLAG_ONE_SHOT));
					deliveryIntents.add(PendingIntent.getBroadcast(this, i, new Intent(ACTION_SMS_DELIVERED).putExtra(EXTRA_MESSAGE_PART, i), PendingIntent.FLAG_ONE_SHOT));
				}
				smsManager.sendMultipartTextMessage(recipient, null, messages, sentIntents, deliveryIntents);
				showToast(String.format(getResources().getString(R.string.sms_success), recipient), Toast.LENGTH_SHORT);
				result = true;
				Log.i(tag, "SMS sent: " + recipient);
			} catch (Exception ex) {
				showToast(String.format(getResources().getString(R.string.sms_failure), recipient), Toast.LENGTH_SHORT);
				Log.i(tag, "SMS failed: " + recipient + " - " + ex.getLocalizedMessage());
			}
		} else {
			showToast(String.format(getResources().getString(R.string.sms_failure), recipient), Toast.LENGTH_SHORT);
			Log.i(tag, "SMS failed: " + recipient + " due to missing permission");
		}
		return result;
	}
}
