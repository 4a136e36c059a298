/*
 * Bridges script running in a Crosswalk web view to native Android features: every
 * @JavascriptInterface method is a call the page can make. Most calls forward to the shared
 * AppdialogApplication held in `application`. Others cast `context` to WebViewActivity, or build
 * dialogs, intents and notifications here. Results go back either as plain return values or later,
 * by evaluating "callback('…')" script in `webView`. Script arguments arrive as text, so the
 * strings "null" and "undefined" are often treated as absent. Client key/value data lives in
 * shared preferences under the "cli_" prefix. File operations are kept inside the app storage
 * folders by isInsideDir.
 */
package com.synoza.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.work.Data;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.ResetActivity;
import com.synoza.appdialog.WebViewActivity;
import com.synoza.appdialog.ZipDownloadTask;
import com.synoza.appdialog.fcm.FcmHelper;
import com.synoza.appdialog.iab.IaBActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import de.appdialog.dbvc.R;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

/**
 * Java <-> Javascript interface to handle calls from WebView.
 */
public class WebViewJavaScriptInterface extends Activity {

    /**
     * Must be a WebViewActivity: the constructor and several bridge methods cast it, and a
     * different Context type throws ClassCastException.
     */
    private final Context context;
    /**
     * Source of the localized texts for most toasts; a few methods read strings through context
     * instead.
     */
    private final Resources resources;
    /**
     * Target of every asynchronous answer: callbacks are delivered by evaluating generated script
     * in this view.
     */
    private final XWalkView webView;
    /**
     * Resolved once in the constructor from the hosting activity; most bridge methods simply
     * delegate to it.
     */
    private final AppdialogApplication application;

    /**
     * Fully qualified class name used as the log tag for all Log calls in this class.
     */
    private final String logTag = WebViewJavaScriptInterface.class.getName();

    /**
     * Only stores the collaborators and resolves the application object. The passed context has to
     * be the hosting WebViewActivity, or the cast below fails.
     */
    public WebViewJavaScriptInterface(Context context, Resources resources, XWalkView webView) {
        super();
        this.context = context;
        this.resources = resources;
        this.webView = webView;
        application = (AppdialogApplication) ((WebViewActivity) context).getApplication();
    }

    /**
     * Show an alert.
     *
     * @param message - the message.
     * @param title   - the title.
     */
    @JavascriptInterface
    public void alert(String message, String title) {
        // Any exception, for example a failure to show the dialog, is only printed, so a bad call
        // from script never propagates back into the page.
        try {
            // Script turns a missing argument into the text "null" or "undefined", so both are
            // treated like a real null and replaced by the default title.
            if (title == null || title.equals("null") || title.equals("undefined")) {
                title = context.getResources().getString(R.string.js_title_message);
            } else { // its a localized text
                // Only the exact keywords WARN, ERROR and SUCCESS become localized titles; any
                // other text, such as "Hello", is shown unchanged as the title.
                if (title.equals("WARN")) {
                    title = context.getResources().getString(R.string.js_title_warn);
                } else if (title.equals("ERROR")) {
                    title = context.getResources().getString(R.string.js_title_error);
                } else if (title.equals("SUCCESS")) {
                    title = context.getResources().getString(R.string.js_title_success);
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context, R.style.myAlertDialogStyle);
            // Cancelable dialog with a single OK button that only dismisses; nothing is reported
            // back to the script.
            builder.setTitle(title).setMessage(message).setCancelable(true)
                    .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }

                    });
            AlertDialog dialogForDisplay = builder.create();
            dialogForDisplay.show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call the server, if online.
     *
     * @param url    - the url to call.
     * @param params - the parameters ("null" is treated as null).
     */
    @JavascriptInterface
    public void callServer(String url, String params) {
        // Normalises the script text "null" to a real null before it reaches the request.
        if (params != null && params.equals("null")) {
            params = null;
        }
        // When offline the request is dropped silently; the script gets no error and no callback.
        if (ConnectivityHelper.isConnected(context)) {
            application.startRequest(url, params);
        }
    }

    /**
     * Call the server with a multipart request, if online.
     *
     * @param url    - the url to call.
     * @param files  - the files to send.
     * @param params - the parameters ("null" is treated as null).
     */
    @JavascriptInterface
    public void callServerMultipart(String url, String[] files, String params) {
        // Same "null" normalisation as callServer.
        if (params != null && params.equals("null")) {
            params = null;
        }
        // Offline calls are dropped without notice; the files array is passed on as received.
        if (ConnectivityHelper.isConnected(context)) {
            application.startRequestWithFiles(url, files, params);
        }
    }

    /**
     * Queue a call to the server, if online.
     *
     * @param url    - the url to call.
     * @param params - the parameters ("null" is treated as null).
     */
    @JavascriptInterface
    public void callServerQueued(String url, String params) {
        // Same "null" normalisation as callServer.
        if (params != null && params.equals("null")) {
            params = null;
        }
        // Only queues while connected; an offline call is lost rather than kept for later.
        if (ConnectivityHelper.isConnected(context)) {
            application.queueRequest(url, params);
        }
    }

    /**
     * Cancel the lazy load.
     */
    @JavascriptInterface
    public void cancelLazyLoad() {
        application.postponeLazyLoad();
    }

    /**
     * Connect a web socket.
     *
     * @param url - the url to connect to.
     */
    @JavascriptInterface
    public void connectWebSocket(String url) {
        application.connectSocket(url);
    }

    /**
     * Set a config value.
     *
     * @param key - the config key for the value.
     * @param value  - the value to feed into the config key.
     */
    @JavascriptInterface
    public void setValue(String key, String value) {
        // A script "null" becomes a real null. Putting null into a SharedPreferences editor
        // removes the key, so a later getValue returns "".
        if (value != null && value.equals("null")) {
            value = null;
        }
        SharedPreferences prefs = AppConstants.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The "cli_" prefix keeps script values in their own namespace. clearAllValues relies on
        // it, and keys such as "lang" cannot be overwritten from here.
        editor.putString("cli_" + key, value);
        editor.apply();
    }

    /**
     * Get a config value.
     *
     * @param key - the config key to get the value for
     * @return the value
     */
    @JavascriptInterface
    public String getValue(String key) {
        SharedPreferences prefs = AppConstants.getPreferences(context);
        // The prefix is added the same way as in setValue. A key that was never set yields ""
        // rather than null.
        return prefs.getString("cli_" + key, "");
    }

    /**
     * Clear all client values.
     */
    @JavascriptInterface
    public void clearAllValues() {
        SharedPreferences prefs = AppConstants.getPreferences(context);
        // getAll returns a snapshot. Removals are collected in one editor and applied together at
        // the end, so iteration is unaffected by the edits.
        Map<String, ?> allEntries = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // Only keys written through setValue carry this prefix; every other preference,
            // including "lang", survives.
            if (entry.getKey() != null && entry.getKey().startsWith("cli_")) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }


    /**
     * Show a confirm.
     */
    @JavascriptInterface
    public void confirm(String message, String title, String callback) {
        // The application shows the dialog and reports the answer to the named script function.
        application.showConfirm(message, title, callback);
    }



    /**
     * Open another web page.
     *
     * @param url - the url of the page to open.
     */
    @JavascriptInterface
    public void launchBrowser(String url) {
        // Defaults: an empty title and the toolbar at the top.
        application.openBrowser(url, "", "top");
    }

    /**
     * Open another web page.
     *
     * @param url - the url of the page to open.
     * @param title the title for the page
     */
    @JavascriptInterface
    public void launchBrowser(String url, String title) {
        application.openBrowser(url, title, "top");
    }

    /**
     * Open another web page.
     *
     * @param url    - the url of the page to open.
     * @param title  - the title for the page
     * @param toolbarPosition - "bottom" for the toolbar at the bottom
     */
    @JavascriptInterface
    public void launchBrowser(String url, String title, String toolbarPosition) {
        application.openBrowser(url, title, toolbarPosition);
    }

    /**
     * Hands the product id to IaBActivity through intent extras together with the method name
     * "launchPurchase". Start failures, such as the activity not being found, are only printed.
     */
    @JavascriptInterface
    public void launchPurchase(String sku) {
        try {
            Intent intent = new Intent(context, IaBActivity.class);
            intent.putExtra("method", "launchPurchase");
            intent.putExtra("sku", sku);
            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Launch a video meeting.
     */
    @JavascriptInterface
    public void launchVideoMeet(String server, String roomName, String displayName, String token) {
        application.openVideoMeet(server, roomName, displayName, token);
    }

    /**
     * Show a file chooser.
     *
     * @param callback - the script function the chooser answers
     * @param fileType - the file type passed to the chooser
     * @param maxImageSize - a number, as text, passed to the chooser
     */
    @JavascriptInterface
    public void showFileChooser(String callback, String fileType, String maxImageSize) {
        ((WebViewActivity) context).showFileChooser(callback, fileType, Integer.parseInt(maxImageSize));

    }

    /**
     * Get app id.
     *
     * @return the id of the app
     */
    @JavascriptInterface
    public String getAppID() {
        return application.getConfig().getApp();
    }

    /**
     * Get product id.
     *
     * @return always ""
     */
    @JavascriptInterface
    public String getProdID() {
        return "";
    }

    /**
     * Get user name.
     *
     * @return the name of the user
     */
    @JavascriptInterface
    public String getUser_2() {
        return application.getConfig().getUser();
    }

    /**
     * Get uuid.
     *
     * @return the uuid from the config
     */
    @JavascriptInterface
    public String getUuid() {
        return application.getConfig().getUuid();
    }

    /**
     * Get the container version.
     *
     * @return the container version.
     */
    @JavascriptInterface
    public String getContainerVersion() {
        // Fixed value reported to script, independent of the loaded config.
        return "3.2";
    }

    /**
     * Get the last nonce.
     *
     * @return the last nonce
     */
    @JavascriptInterface
    public String getLastNonce() {
        return application.getNonce();
    }

    /**
     * Get the date of the last sync as a string.
     *
     * @return the date of the last sync
     */
    @JavascriptInterface
    public String getLastSyncDate() {
        return application.getLastSync();
    }

    /**
     * Query if in build mode.
     *
     * @return always false.
     */
    @JavascriptInterface
    public boolean getBuildMode() {
        return false;
    }

    /**
     * Update the app.
     *
     * @param url    - url to item to download (optional)
     * @param silent - true to update silently
     */
    @JavascriptInterface
    public void update(String url, boolean silent) {
        // Maps the flag to the string overload: true becomes "silent" and takes the no-dialog
        // path, false becomes "" and takes the dialog path.
        update(url, silent ? "silent" : "");
    }

    /**
     * Update the app.
     */
    @JavascriptInterface
    public void update() {
        // The mode is reset here and reset again to OFF in the string overload, because the type
        // it passes is "".
        application.setSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
        update(null, false);
    }

    /**
     * Update the app.
     *
     * @param url - url to item to download (optional)
     */
    @JavascriptInterface
    public void update(String url) {
        application.setSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
        update(url, false);
    }


    /**
     * Update the app.
     *
     * @param url - url to item to download (optional)
     * @param type - "silent" / "background": update without dialog, or retry later if busy
     *               "apply": show the update dialog in silent mode
     *               anything else: show the update dialog
     */
    @JavascriptInterface
    public void update(String url, String type) {
        // A null type falls through to the dialog branch, the same as an unknown type.
        if(type != null && (type.equals("silent") || type.equals("background"))) {

            if(type.equals("background")) {
                application.setSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_BACKGROUND);
            } else {
                application.setSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_NOPROMPTS);
            }

            // A non-zero application state is treated as another process running. The check is
            // only flagged for retry, and any url passed is not kept in this case.
            if(application.getApplicationState() != 0) {
                application.setRetryPending(true);
                Log.i(logTag, "Cannot check for update because other process is running - will try later...");
            } else {
                // The pending url is set before wakeUpNow, so it is already in place when the
                // wake-up runs; "null" text leaves any earlier pending url untouched.
                if(url != null && !url.equals("null")) {
                    application.setPendingUrl(url);
                }
                application.wakeUpNow();
            }
        } else {
            // "apply" still shows the dialog but sets the no-prompts mode; every other type resets
            // the mode to OFF.
            if(type != null && type.equals("apply")) {
                application.setSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_NOPROMPTS);
            } else {
                application.setSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
            }
            // The dialog path needs a connection. Offline only a toast is shown and the mode set
            // above stays in effect.
            if (ConnectivityHelper.isConnected(context)) {
                showUpdateDialog(url);
            } else {
                Toast.makeText(context, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        }
    }




    /**
     * Reset the app.
     */
    @JavascriptInterface
    public void reset() {
        showResetDialog();
    }

    /**
     * Check to see if on line
     *
     * @return true if online
     */
    @JavascriptInterface
    public boolean isOnline() {
        return ConnectivityHelper.isConnected(context);
    }

    @JavascriptInterface
    public void showNoInternetText() {
        Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pass the push state ("Y" or "N") to the callback.
     *
     * @param callback - the Javascript function to call
     */
    @JavascriptInterface
    public void getPushState(final String callback) {
        // Resolves the same application object that the `application` field already holds.
        AppdialogApplication app = (AppdialogApplication) ((WebViewActivity) context).getApplication();
        final String uuid = app.getConfig().getUuid();
        final String registrationId = app.getFcmToken();
        final String pushState;
        // Online, the state is fetched from the server on the calling bridge thread before the
        // callback is sent.
        if ((ConnectivityHelper.isConnected(context))) {
            if (registrationId != null) {
                // pushState is final so the Runnable below can capture it.
                pushState = FcmHelper.fetchPushState(context, uuid, registrationId);

                (WebViewJavaScriptInterface.this).runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        try{
                            // The state is wrapped as a JSON text inside a single-quoted script
                            // string; for callback "onPush" and state "Y" the script is
                            // onPush('{"pushState":"Y"}');
                            webView.evaluateJavascript(callback+"('{\"pushState\":\""+pushState+"\"}');", null);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                // The server answer is cached locally for the offline branch. Anything other than
                // exactly "N", including null, is stored as enabled.
                if("N".equals(pushState))
                    FcmHelper.storePushEnabled(context, false);
                else
                    FcmHelper.storePushEnabled(context, true);

            } else {
                // Without a token the script is never called back; only the toast tells the user.
                Toast.makeText(context, resources.getString(R.string.fcm_not_available), Toast.LENGTH_SHORT).show();
            }
        } else {

            (WebViewJavaScriptInterface.this).runOnUiThread(new Runnable() {
                public void run()
                {
                    try{
                        // Offline, the answer comes from the flag cached by an earlier online
                        // call, so it may differ from the server state.
                        boolean push_state = FcmHelper.isPushEnabled(context);
                        webView.evaluateJavascript(callback+"('{\"pushState\":\""+(push_state?"Y":"N")+"\"}');", null);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Check if the registration is active.
     *
     * @return always true
     */
    @JavascriptInterface
    public boolean isActiveRegID() {
        return true;
    }

    /**
     * Show the push setting dialog.
     */
    public void showGcmSettingDialog() {

        // Builds a dialog with a single switch from the demo_gcm_setting layout. Outside touches
        // cancel it.
        final Dialog dialog = new CustomDialog(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View demo_setting_item_view = inflater.inflate(R.layout.demo_gcm_setting, null);
        dialog.setContentView(demo_setting_item_view);
        dialog.setCanceledOnTouchOutside(true);

       final Switch gcm_switch = (Switch) demo_setting_item_view
                .findViewById(R.id.gcm_msg_on);

        // isActiveRegID always returns true, so the switch always starts checked.
        gcm_switch.setChecked(isActiveRegID());

        gcm_switch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {

                        // The listener only logs and shows a toast. Toggling does not call active
                        // or deactive and changes no stored state.
                        Log.v("Switch State=", "" + isChecked);
                        Toast.makeText(
                                context,
                                isChecked ? "on" : "ff",
                                Toast.LENGTH_SHORT).show();

                    }
                });

        dialog.show();
    }


    /**
     * Get the Firebase token.
     */
    @JavascriptInterface
    public String getGCMRegID() {
        // Returns the current Firebase instance id token straight to script.
        return FirebaseInstanceId.getInstance().getToken();

    }

    /**
     * Show the push setting dialog if online.
     */
    @JavascriptInterface
    public void gcmsetting() {

        // Offline, no dialog is shown, only the no-internet toast.
        if (ConnectivityHelper.isConnected(context)) {
            showGcmSettingDialog();
        } else {
            Toast.makeText(context, resources.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Get the app status
     *
     * @return "fresh", "pending" or "offline"
     */
    @JavascriptInterface
    public String getAppState() {
        String state;
        AppdialogApplication app = (AppdialogApplication) ((WebViewActivity) context).getApplication();
        // The offline check comes first, so "offline" wins even while a process is running.
        if (ConnectivityHelper.isConnected(context)) {
            int status = app.getApplicationState();
            // State 0 means idle and is reported as "fresh"; any other value is "pending".
            if (status == 0) {
                state = "fresh";
            } else {
                state = "pending";
            }
        } else {
            state = "offline";
        }
        return state;

    }

    /**
     * Set current page
     */
    @JavascriptInterface
    public void setCurrentPage(String page) {
        ((WebViewActivity) context).setCurrentUrl(page);
    }

    /**
     * Set language
     *
     *
     */
    @JavascriptInterface
    public void setLang(String language) {
        SharedPreferences prefs = AppConstants.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored without the "cli_" prefix, so clearAllValues leaves the language untouched.
        editor.putString("lang", language);
        editor.apply();
    }

    /**
     * Request a token.
     */
    @JavascriptInterface
    public void requestToken() {
        application.sendFcmToken();

    }

    /**
     * Activate push.
     *
     * @return 1 on success, 0 if not successful, 2 if offline or no token
     */
    @JavascriptInterface
    public int active() {
        // Result codes: 1 means the server answered "success", 0 means any other answer or null,
        // and 2 means offline or no FCM token yet.
        int success=0;
        if((ConnectivityHelper.isConnected(context))){
            AppdialogApplication app = (AppdialogApplication) ((WebViewActivity) context).getApplication();
            String uuid = app.getConfig().getUuid();
            String registrationId = app.getFcmToken();
            String result;
            if(registrationId!=null) {
                // Blocking server call on the bridge thread; the result must be exactly "success"
                // to count.
                result = FcmHelper.setPushActive(true,context, uuid,registrationId);

                if(result!=null && result.equals("success")) {
                    success=1;
                    Log.d(logTag, "active response is success");
                    Toast.makeText(context, resources.getString(R.string.gcm_message_active), Toast.LENGTH_SHORT).show();
                }else{
                    success=0;
                    Log.d(logTag, "active response is not success");
                }
            }else{
                // Code 2 is shared by the no-token and offline cases; only the toast text tells
                // them apart.
                success=2;
                Toast.makeText(context, resources.getString(R.string.fcm_not_available), Toast.LENGTH_SHORT).show();
            }
        }else{
            success=2;
            Toast.makeText(context, resources.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT).show();
        }
        return success;
    }

    /**
     * Deactivate push.
     *
     * @return 1 on success, 0 if not successful, 2 if offline or no token
     */
    @JavascriptInterface
    public int deactive() {

        // Same codes and flow as active, but with false passed to setPushActive.
        int success=0;
        if((ConnectivityHelper.isConnected(context))){
            AppdialogApplication app = (AppdialogApplication) ((WebViewActivity) context).getApplication();
            String uuid = app.getConfig().getUuid();
            String fcmToken = app.getFcmToken();
            String result;
            if(fcmToken!=null){
                result = FcmHelper.setPushActive(false,context, uuid,fcmToken);

                if(result!=null && result.equals("success")) {
                    success=1;
                    Log.d(logTag, "deactive response is success");
                    Toast.makeText(context, resources.getString(R.string.gcm_message_deactive), Toast.LENGTH_SHORT).show();
                }else{
                    success=0;
                    Log.d(logTag, "deactive response is not success");
                }
            }else{
                // A missing token gives code 2 plus a toast, as in active.
                Toast.makeText(context, resources.getString(R.string.fcm_not_available), Toast.LENGTH_SHORT).show();
                success=2;
            }
        }else{
            success=2;
            Toast.makeText(context, resources.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT).show();
        }
        return success;

    }

    /**
     * Show the push setting dialog.
     */
    @JavascriptInterface
    public void setting() {
        showGcmSettingDialog();
    }

    /**
     * Show the config dialog.
     */
    @JavascriptInterface
    public void config() {
        showConfigDialog();
    }

    /**
     * Show an toast.
     *
     * @param message - the message.
     */
    @JavascriptInterface
    public void showToast(String message) {
        // Routed through the application's showError, not built here.
        application.showError(message);
    }

    /**
     * Show an image.
     *
     * @param imgSrc - the url of the image to show.
     */
    @JavascriptInterface
    public void showImage(String imgSrc) {
        application.openFile(imgSrc);
    }



    /**
     * Schedule a notification.
     */
    @JavascriptInterface
    public void scheduleNotification(String title, String text , String landingpage,String timestr,String id){
        // Passes "none" as the account, which is the only value the six-argument overload
        // schedules for.
        scheduleNotification(title,text,landingpage,timestr,id,"none");
    }


    @JavascriptInterface
    public void scheduleNotification(String title, String text , String landingpage,String timestr,String id,String account){
        // Removing "T" turns a yyyyMMddTHHmm or yyyyMMddTHHmmss text into plain digits for the
        // pattern below.
        String timestamp = timestr.replace("T", "");

        // A 12-digit value has no seconds, so "00" is appended to reach the 14 digits that
        // yyyyMMddHHmmss expects.
        if(timestamp.length()==12){
            timestamp  = timestamp+"00";
        }
        // Parsed in the device default time zone, so the same text means different instants on
        // devices set to different zones.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date d = null;
        try {
            // Text that cannot be parsed is logged and the method returns, so nothing is scheduled
            // and the script is not told.
            d = sdf.parse(timestamp);
        }catch (ParseException e) {
            Log.v("Exception" , e.getLocalizedMessage());
            return;
        }

        // Delay in milliseconds from now. A time in the past gives a negative value, which is
        // passed on unchanged.
        long timeDiff = d.getTime() - System.currentTimeMillis();

        // The notification id stored in the data is random, from 1 to 50. For example, 0.37 × 50 +
        // 1 = 19.5, which is cast to 19. The caller's id is used separately, as the work key.
        Data inputData = new Data.Builder()
                .putString("title", title)
                .putString("text", text)
                .putString("landingpage", landingpage)
                .putInt("id", (int) ((Math.random() * 50) + 1))
                .build();

        // Any other account value, including null, skips scheduling entirely.
        if (account != null && account.equals("none")) {
            NotificationHandler.enqueueDelayed(timeDiff, inputData, id);
        }
    }

    /**
     * Show a notification.
     *
     * @param title - the title.
     * @param text - the text.
     *
     */
    @JavascriptInterface
    public void showNotification(int id, boolean ongoing, String title, String text, String landingpage, int timeout, String channelid, String channelName, String channelDescription) {
        // Nothing happens when no application was resolved.
        if (application != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8 and later the channel is created or refreshed on every call, with
                // low importance and no sound, before the notification is posted to it.
                int importance = NotificationManager.IMPORTANCE_LOW;

                NotificationChannel notificationChannel = new NotificationChannel(channelid, channelName, importance);
                notificationChannel.setDescription(channelDescription);
                notificationChannel.setSound(null, null);
                // The channel is registered through the application's NotificationManager, not the
                // activity's.
                NotificationManager notificationManager = application.getSystemService(NotificationManager.class);
                // Register the channel with the system
                notificationManager.createNotificationChannel(notificationChannel);
            }

            int smallIcon;
            // Before Lollipop a fixed drawable is used. Later versions look up a "noti_icon"
            // mipmap by name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                smallIcon = R.drawable.ic_noti_circle_lollipop;
            } else {
                //If not found use R.mipmap.icon
                smallIcon = application.getResources().getIdentifier("noti_icon", "mipmap", application.getPackageName());
                // getIdentifier returns 0 when no such resource exists, so the app icon is used as
                // the fallback.
                if(smallIcon<=0){
                    smallIcon = R.mipmap.icon;
                }
            }


            // NEW_TASK plus CLEAR_TASK makes a tap start WebViewActivity in a fresh task, carrying
            // the landing page as an extra.
            Intent notificationIntent = new Intent(application, WebViewActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationIntent.putExtra("landingPage", landingpage);
            //Request code from the lower bits of the current time
            int requestInt = (int) (System.currentTimeMillis() & 0xfffffff);
            // The request code is the current time masked to its low 28 bits, so it is never
            // negative. It usually differs per call, which stops FLAG_UPDATE_CURRENT from
            // overwriting the landing page of an earlier notification.
            PendingIntent contentIntent =
                    PendingIntent.getActivity(application, requestInt, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The builder uses the same channel id that was created above. The timeout value is
            // passed straight to setTimeoutAfter.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(application, channelid)
                            .setSmallIcon(smallIcon)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setSound(null)
                            .setOngoing(ongoing)//sticky notification if true
                            .setPriority(NotificationCompat.PRIORITY_LOW)
                            .setCategory(NotificationCompat.CATEGORY_STATUS)//Category determines how the system handles the notification.
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setTimeoutAfter(timeout)//remove a generated notification after a specified time
                            .setContentIntent(contentIntent);

            // Issue the notification.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(application);

            // Posting with an id that is already showing replaces that notification;
            // removeStickyNotification cancels by the same id.
            notificationManager.notify(id, mBuilder.build());
        }
    }

    /**
     * Remove a notification.
     *
     * @param id - the notification id.
     *
     */
    @JavascriptInterface
    public void removeStickyNotification(int id) {
        // Get the notification manager service.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(application);

        // Cancel the notification with notification manager.
        notificationManager.cancel(id);
    }

    /**
     * Close the activities.
     */
    @JavascriptInterface
    public void close() {
        application.finishActivities();
    }


    /**
     * Check if an app is installed and enabled.
     *
     * @param packageName - the package name.
     *
     */
    @JavascriptInterface
    public boolean isAppInstalled(String packageName) {
        PackageManager pm = application.getPackageManager();
        try
        {
            // Throws NameNotFoundException for a package that is not installed, which the catch
            // turns into false.
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            // An installed but disabled app also yields false.
            if ( appInfo.enabled )
            {
                return true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
        return  false;
    }


    /**
     * Check if a file exists in the sync folder.
     *
     * @param link - the relative path.
     *
     */
    @JavascriptInterface
    public boolean fileExists(String link) {
        // The link is resolved relative to the sync folder, so a link like "../x" lands outside
        // it.
        File syncDir = application.getStorage().getSyncDir();
        File file  = new File(syncDir.getAbsolutePath(), link);

        // A path that escapes the sync folder reports false instead of revealing whether the file
        // exists.
        if (!isInsideDir(syncDir, file)) {
            return false;
        }
        return file.exists();
    }

    /**
     * Clear the sync folder.
     */
    @JavascriptInterface
    public void deleteSyncFolder() {
        application.getStorage().clearSyncDir();
    }

    /**
     * Delete a sync file.
     *
     * @param file - the file.
     *
     */
    @JavascriptInterface
    public void deleteSyncFile(String file) {
        application.getStorage().deleteSyncFile(file);
    }


    /**
     * Cancel a scheduled notification.
     *
     * @param id - the id of the notification.
     *
     */
    @JavascriptInterface
    public void deleteNotification(String id) {
        // Cancels the work scheduled by scheduleNotification under the same id string.
        NotificationHandler.cancelWork(id);
    }

    /**
     * Move a file.
     */
    @JavascriptInterface
    public void moveFile(String src, String targetFile, String targetDir, String pageToLoadAfter) {
        String fullSourcePath;
        String fullTargetDirPath;

        File targetBase;
        // The source is always taken relative to the data dir. Only "sync" targets the sync
        // folder; any other value names a subfolder of the files dir.
        if(targetDir != null && targetDir.equals("sync")) {
            fullSourcePath = application.getStorage().getDataDir() + "/"+ src;
            fullTargetDirPath = application.getStorage().getSyncDir().toString();
            targetBase = application.getStorage().getSyncDir();
        }else{
            fullSourcePath = application.getStorage().getDataDir() + "/"+ src;
            // For example, targetDir "docs" becomes the files dir plus "/docs". The base for the
            // containment check stays the files dir itself.
            fullTargetDirPath = application.getStorage().getFilesDir() + "/" + targetDir;
            targetBase = application.getStorage().getFilesDir();
        }

        File sourceBase = application.getStorage().getDataDir();
        File targetDirFile = new File(fullTargetDirPath);
        // Three containment checks: the source must stay under the data dir, the target folder
        // under its base, and the target file name under the target folder, so a name like "../a"
        // is refused.
        if (!isInsideDir(sourceBase, new File(fullSourcePath))
                || !isInsideDir(targetBase, targetDirFile)
                || (targetFile != null && !isInsideDir(targetDirFile, new File(targetDirFile, targetFile)))) {
            Log.w(logTag, "moveFile: path outside of the storage folders");
            return;
        }

        // The helper receives only paths that have passed the checks above.
        FileOperationHelper.moveFile(fullSourcePath, targetFile, fullTargetDirPath, pageToLoadAfter);

    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test.
     */
    public static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended so that a sibling with a longer name does not count:
            // "/data/sync2/a" is not inside "/data/sync", while "/data/sync/a" is, and the base
            // itself is accepted.
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            // If a path cannot be resolved, it is treated as outside the base.
            return false;
        }
    }

    /**
     * List the data files.
     *
     * @return a JSON array of the file names, or "{}" on error
     */
    @JavascriptInterface
    public String getFilesList() {
        String filesList;
        try {
            org.json.JSONArray files = new org.json.JSONArray();
            // listFiles returns null when the folder cannot be read. The resulting exception is
            // caught below.
            for (File f: application.getStorage().getFilesDir().listFiles()) {
                // Only names starting with "file_" are listed; other files in the folder are
                // hidden from script.
                if (f.getName() != null && f.getName().startsWith("file_")) {
                    files.put(f.getName());
                }
            }
            filesList = files.toString();
        } catch(Exception e) {
            Log.w(logTag, "Could not create filesList " + e.getLocalizedMessage());
            // On error, the result is the empty object text "{}" rather than an empty array, so
            // callers must handle both shapes.
            filesList = "{}";
        }
        return filesList;
    }

    /**
     * Show the update dialog.
     *
     * @param url - url to item to download (optional)
     *
     */
    public void showUpdateDialog(final String url) {
        // A non-zero state means a sync is running, so only a toast is shown and no dialog is
        // offered.
        if (application.getApplicationState()!=0) {
            Toast.makeText(context, resources.getString(R.string.sync_in_progress),
                    Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context, R.style.myAlertDialogStyle);
            builder.setTitle(R.string.versioncheck_dialog_title);
            builder.setMessage(R.string.versioncheck_dialog_info);

            LayoutInflater inflater = LayoutInflater.from(context);
            final View softupdate_progress_item_view = inflater.inflate(
                    R.layout.softupdate_progress, null);
            // The progress layout is embedded in the dialog body under the title and message.
            builder.setView(softupdate_progress_item_view);
            builder.setPositiveButton(R.string.yes_btn,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i(logTag, "download zip file and update");
                            try {
                                // As in update, a url is stored only when it is not the script
                                // text "null".
                                if(url != null && !url.equals("null")) {
                                    application.setPendingUrl(url);
                                }
                                // On an exception only the dialog is dismissed; the pending url
                                // may already be set.
                                application.wakeUpNow();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(logTag, e.getMessage());
                                dialog.dismiss();
                            }
                        }
                    });

            builder.setNegativeButton(R.string.later_btn,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog softDialogForDisplay = builder.create();
            softDialogForDisplay.show();

        }
    }

    /**
     * Get the size of the sync folder.
     */
    @JavascriptInterface
    public long getSyncFolderSize() {
        return FileOperationHelper.getFolderSize(application.getStorage().getSyncDir());
    }

    /**
     * delegate a file.
     *
     * @param name - name of file to send.
     * @param mimeType  - the mime type to add
     */

    @JavascriptInterface
    public void delegateFile(String name, String mimeType) {


        File fileToSend;
        String realName = name;
        String dir = application.getStorage().getFilesDir().getAbsolutePath();

        // A "sync/" prefix switches the base to the sync folder and strips the prefix; every other
        // name is relative to the files dir.
        if (name.startsWith("sync/")) {
            dir = application.getStorage().getSyncDir().getAbsolutePath();
            realName = name.substring("sync/".length());
        }

        String fileName;
        // Splits at the last slash. For "sync/a/b.pdf", realName is "a/b.pdf", fileName is "b.pdf"
        // and path is "a"; a name without a slash gives an empty path.
        if(realName.lastIndexOf("/") >= 0) {
            fileName = realName.substring(realName.lastIndexOf("/") + 1);
        } else {
            fileName = realName;
        }
        String path = "";
        if(realName.lastIndexOf("/") >= 0) {
            path = realName.substring(0, realName.lastIndexOf("/"));
        }
        // With an empty path this becomes the base plus "/", which still resolves to a file
        // directly in the base.
        fileToSend = new File(dir + "/" + path, fileName);

        // Files outside the chosen base and missing files both get the same not-found toast.
        if(!isInsideDir(new File(dir), fileToSend) || !fileToSend.exists()) {
            Toast.makeText(context, R.string.file_not_found,Toast.LENGTH_SHORT).show();
            return;
        }

        // Only runs when script gave no type. Tests are substring matches in order, and the first
        // match wins. Names that match none leave the type as passed.
        if(mimeType == null || mimeType.equals("undefined")) {
            if (fileName.contains(".pdf")) {
                mimeType = "application/pdf";
            } else if (fileName.contains(".doc")) {
                mimeType = "application/msword";
            } else if (fileName.contains(".xls")) {
                mimeType = "application/vnd.ms-excel";
            } else if (fileName.contains(".ppt")) {
                mimeType = "application/vnd.ms-powerpoint";
            } else if (fileName.contains(".mp3")) {
                mimeType = "audio/mpeg";
            }  else if (fileName.contains(".jpg") || fileName.contains(".jepg")) {
                mimeType = "image/jpeg";
            }  else if (fileName.contains(".png")) {
                mimeType = "image/png";

            }  else if (fileName.contains(".bmp")) {
                mimeType = "image/bmp";
            }   else if (fileName.contains(".gif")) {
                mimeType = "image/gif";
            }
        }

        try {
            // The authority is the package name plus ".fileprovider", which has to match a
            // provider declared for the app, or getUriForFile throws and the catch shows an error.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", fileToSend);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            // Grants the viewer temporary read access to the content URI; without it the other app
            // cannot open the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The app is only started when some app can handle the URI and type; otherwise the
            // user gets a toast instead of an exception.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, R.string.no_app_for_file,Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Covers FileProvider failures, such as a file outside the configured paths, as well
            // as start failures.
            Toast.makeText(context, R.string.file_open_error,Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sync a file.
     *
     * @param urlToFile - url of file.
     * @param targetDir - name of file sync target dir
     * @param pageToLoadAfter - page to load after sync
     *
     */
    @JavascriptInterface
    public void syncFile(String urlToFile, String targetDir, String pageToLoadAfter) {
        (new ZipDownloadTask(context, urlToFile, targetDir, webView, pageToLoadAfter)).execute();
    }

    /**
     * Send text to outside world
     *
     * @param text - long text.
     * @param subject - subject field
     *
     */
    @JavascriptInterface
    public void shareText(String text, String subject) {
        // Plain-text share with the subject and text as extras, shown through a chooser titled
        // from resources.
        Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND);
        txtIntent.setType("text/plain");
        // NEW_DOCUMENT opens the share target as a separate document in recents.
        txtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        txtIntent .putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        txtIntent .putExtra(android.content.Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(txtIntent ,resources.getString(R.string.share_using)));
    }



    /**
     * Show the app id config dialog.
     */
    public void showConfigDialog() {

        // Both the shown config and the rewritten info.xml live in the files dir.
        final File filesDir = application.getStorage().getFilesDir();

        final CustomDialog dialog = new CustomDialog(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View demo_setting_item_view = inflater.inflate(R.layout.demo_setting_dialog, null);
        // Binds the save button, cancel button and title view from the inflated layout to the
        // dialog.
        dialog.setup(demo_setting_item_view, R.id.demosaveButton,
                R.id.democancelButton, R.id.setting_title);
        ServerInfo config = new ServerInfo();
        // The field is prefilled with the app id from the loaded config.
        config = config.loadLocalOrAssets(context, filesDir, null);

        final EditText text_appid = (EditText) demo_setting_item_view.findViewById(R.id.demo_setting_appid);
        text_appid.setText(config.getApp());

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
        dialog.setSaveListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String new_appid = text_appid.getText().toString();
                        // Empty input changes nothing; the dialog still closes below.
                        if (!new_appid.equals("")) {
                            Log.d(logTag, "edit text : " + new_appid);
                            File info = new File(filesDir, "info.xml");
                            // The code treats a return of 1 as changed. Only then are "full" and
                            // "date" reset to "0" in the same file.
                            int appChanged = FileOperationHelper.updateXmlElement(info, "app", new_appid);
                            if (appChanged == 1) {
                                int fullChanged = FileOperationHelper.updateXmlElement(info, "full", "0");
                                FileOperationHelper.updateXmlElement(info, "date", "0");

                                // When the "full" update reports 0, no reload or wake-up happens
                                // and the unchanged message is shown, even though "app" was
                                // written.
                                if (fullChanged != 0) {
                                    Toast.makeText(context, R.string.demo_setting_appid_changed,
                                            Toast.LENGTH_LONG).show();
                                    try {
                                        // loadConfig is called before wakeUpNow, so whatever the
                                        // wake-up reads from the application config follows the
                                        // rewritten file.
                                        application.loadConfig();
                                        application.wakeUpNow();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e(logTag, e.getMessage());
                                        dialog.dismiss();
                                    }
                                } else {
                                    Toast.makeText(context, R.string.demo_setting_appid_nochanged,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(context, R.string.demo_setting_appid_nochanged,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        // Dismisses after every save click, whatever the outcome above.
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }


    /**
     * Show a reset dialog.
     */
    public void showResetDialog() {
        // build an alert
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context, R.style.myAlertDialogStyle);
        // Confirmation before starting ResetActivity; "later" only closes the dialog.
        builder.setTitle(R.string.reset_menuitem);
        builder.setMessage(R.string.reset);

        builder.setPositiveButton(R.string.yes_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(logTag, "Resetting app...");
                        try {
                            // The reset itself is left to ResetActivity; this dialog only starts
                            // it.
                            Intent intent_reset = new Intent(context, ResetActivity.class);
                            context.startActivity(intent_reset);
                        } catch (Exception e) {
                            e.printStackTrace();
                            dialog.dismiss();
                        }
                    }
                });

        builder.setNegativeButton(R.string.later_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialogForDisplay = builder.create();
        dialogForDisplay.show();
    }



    /**
     * Check the permission to record; the activity reports to the callback.
     *
     * @param permissionCheckCallback
     */
    @JavascriptInterface
    public void getRecordingPermission(String permissionCheckCallback){
                ((WebViewActivity) context).checkRecordingPermission(permissionCheckCallback);
    }

    /**
     * Check the permission to send SMS; the activity reports to the callback.
     *
     * @param permissionCheckCallback
     */
    @JavascriptInterface
    public void isSMSAllowed(String permissionCheckCallback){
             ((WebViewActivity) context).checkSmsPermission(permissionCheckCallback);
    }

    /**
     * Check the permission to locate; the activity reports to the callback.
     * @param isAbleToLocateCallback
     */
    @JavascriptInterface
    public void getIsAbleToLocate(String isAbleToLocateCallback){
                ((WebViewActivity) context).checkLocationPermission(isAbleToLocateCallback);
    }

    /**
     * Gets the telephony service; the phone number is not read.
     * @param getPhoneNoCallback
     */
    @JavascriptInterface
    public void getPhoneNo(String getPhoneNoCallback){
                TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Send an SMS.
     *
     * @return "Y" if sent, "N" otherwise.
     * @param recipient
     * @param body
     */
    @JavascriptInterface
    public String sendSMS(String recipient,String body){
                // Turns the activity's boolean into the "Y"/"N" text the script receives.
                return ((WebViewActivity) context).sendSms(recipient,body) ? "Y" : "N" ;
    }

    /**
     * Request the location and pass it as JSON to the callback.
     *
     * @param fn - the Javascript function to call
     */
    @JavascriptInterface
    public void getLocationData(final String fn){
        // A new requester is created per call; the callback below stops it.
        LocationRequester lr = new LocationRequester(context);
        lr.requestLocation(new LocationCallback() {
            @Override
            public void onLocationChanged(Location oldLoc, long oldLocTime, Location newLoc, long newLocTime) {
                double latitude = newLoc.getLatitude();
                double longitude = newLoc.getLongitude();
                // Stopped on the first reported location, before the slower geocoding, so later
                // updates are not processed.
                lr.stop();

                Geocoder geocoder;
                List<Address> addresses;
                geocoder = new Geocoder(context, Locale.getDefault());
                String address = "";
                try {
                    // Asks for at most one address. On failure or no result the description stays
                    // "", and the coordinates are still sent.
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        address = addresses.get(0).getAddressLine(0);
                    }
                } catch(IOException e) {
                    Log.w(logTag, "Geocoder failed with IOException in getLocation: " + e.getLocalizedMessage());
                }

                final org.json.JSONObject result = new org.json.JSONObject();
                org.json.JSONObject loc = new org.json.JSONObject();

                try {
                    loc.put("longitude", longitude);
                    loc.put("latitude", latitude);
                    loc.put("desc", address);
                    // Quotes are pre-escaped because the text passes through a script string
                    // literal. For example, {"latitude":1.5} becomes {\"latitude\":1.5}; after
                    // result.toString and the literal's unescaping, the page sees
                    // {"location":"{\"latitude\":1.5}"}, whose location value parses again as
                    // JSON.
                    result.put("location", loc.toString().replace("\"", "\\\""));

                } catch (org.json.JSONException e) {
                    Log.w(logTag, "JSON Exception in getLocation: " + e.getLocalizedMessage());
                }

                WebViewJavaScriptInterface.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The whole result goes to the function as a single-quoted string, for
                        // example fn('{"location":"…"}'); delivery errors are only printed.
                        try{
                            // escape single quotes so the address cannot end the Javascript string
                            webView.evaluateJavascript(fn + "('" + result.toString().replace("'", "\\'") + "');", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });


    }
}
