/*
 * Coordinates a web-view app for the whole process: it keeps the local app files and server
 * config, runs the update pipeline, and passes server calls, socket messages and notifications
 * into the page. The update pipeline is a state machine driven through changeState. A sync result
 * (STATE_SYNCSTATEREADY) can lead to a size check, a background download reported by SyncHandler,
 * an unzip reported by UpdateHandler, and then lazy loading of optional files; each finished step
 * calls onStateDone, which resets applicationState to 0 and starts a pending wake-up or the next
 * queued server call. Worker threads post their results to Handler subclasses that hold the
 * application weakly. The splash screen hands over to the web view once deferredFinish is set and
 * awaitingRestart is cleared, which startTimers arranges through three delayed pseudo-states.
 * changeState reads updateInfo, which initialize and sendWakeUp create, so one of them must run
 * before any sync result arrives.
 */
package com.synoza.appdialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.synoza.util.AppConstants;
import com.synoza.util.ConnectivityHelper;
import com.synoza.util.CrashHandler;
import com.synoza.util.CustomDialog;
import com.synoza.util.FileOperationHelper;
import com.synoza.util.HttpClient;
import com.synoza.util.ServerInfo;
import com.synoza.util.SyncState;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.chromium.base.ThreadUtils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

public class AppdialogApplication extends Application implements LifecycleObserver {
    /**
     * The step states 10 to 18 are values of applicationState while a pipeline step or server call
     * is handled, and 0 means idle. They must stay above 3, because startTimers uses 1, 2 and 3 as
     * pending timer states and changeState tells them apart by value alone.
     */
    public static final int STATE_SYNCSTATEREADY = 10;
    public static final int STATE_ZIPREADY = 11;
    public static final int STATE_UNZIPREADY = 12;
    public static final int STATE_DOWNLOAD_YES = 13;
    public static final int STATE_DOWNLOAD_NO = 14;
    public static final int STATE_APPLYUPDATE = 15;
    public static final int STATE_NOSPACE = 16;
    public static final int STATE_SKIPSPLASH = 17;
    public static final int STATE_CALLSERVERRESULT = 18;
    // give error states at least 90
    public static final int STATE_ERROR = 90;
    /**
     * Every value from STATE_ERROR upward falls into the generic error branches at the end of
     * changeState, which report the number to analytics. STATE_NOSPACE (16) stays below 90, so it
     * gets its own dialog branch instead.
     */
    public static final int STATE_ERROR_CALLSERVER = 96;
    public static final int STATE_ERROR_DOWNLOADZIP = 97;
    public static final int STATE_ERROR_NOZIP = 98;
    public static final int STATE_ERROR_UNZIP = 99;

    // how verbose an update is shown to the user
    public static final int UPDATE_SILENT_MODE_OFF = 0;
    /**
     * changeState tests silentMode > OFF when a zip is ready, so every nonzero mode applies a
     * downloaded update without asking. WAKEUP, WAKEUP_LOCALLOADING and BACKGROUND also suppress
     * toasts and call the page's wake-up and local-loading functions instead.
     */
    public static final int UPDATE_SILENT_MODE_NOPROMPTS = 1;
    public static final int UPDATE_SILENT_MODE_WAKEUP = 2;
    /**
     * Differs from WAKEUP only in sendWakeUp, where it also calls the page's showLocalLoading.
     */
    public static final int UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING = 3;
    public static final int UPDATE_SILENT_MODE_BACKGROUND = 4;

    /**
     * Return values of getNetworkType; WIFI wins when the active network reports both transports.
     */
    public static int NETWORK_NONE = 0;
    public static int NETWORK_CELLULAR = 1;
    public static int NETWORK_WIFI = 2;

    /**
     * Permission groups in the shape hasPermissions accepts as its varargs parameter.
     */
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] SMS_PERMISSIONS = {
            Manifest.permission.SEND_SMS
    };

    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static final String[] AUDIO_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO
    };

    public static final String[] WRITE_STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // results of checkWakeUp()
    public static final int WAKEUP_STATUS_NONE = 0;

    /**
     * Returned when the wake-up interval is 0 and the auto-refresh interval has passed, so a sync
     * was started.
     */
    public static final int WAKEUP_STATUS_SYNC = 1;

    /**
     * Returned when the wake-up interval rule started a sync.
     */
    public static final int WAKEUP_STATUS_WAKEUP = 2;

    /**
     * Returned when a nonzero wake-up interval has not passed yet; no sync is started.
     */
    public static final int WAKEUP_STATUS_NOTYET = 3;

    /**
     * 0 while idle; any other value makes checkWakeUp refuse to start a sync. changeState sets it
     * for every real state, and onStateDone resets it to 0.
     */
    private int applicationState;

    /**
     * Server and refresh settings read from the local app files by loadConfig. It is null until
     * loadConfig finds a readable file, and the URL getters fall back to built-in defaults while
     * it is null.
     */
    private ServerInfo config;

    /**
     * Last value taken by popNonce and returned by getNonce.
     */
    private String nonce;

    /**
     * Page to open after the next successful unzip instead of the landing page; it is cleared once
     * used.
     */
    private String pendingUrl;

    /**
     * Result of the current sync round. Its state selects the branch in changeState, and its size,
     * expand size, force flag, landing page and script drive the download and unzip. initialize,
     * sendWakeUp and server results carrying a file store replace it.
     */
    private SyncState updateInfo;

    // states that are fired by the timer after a delay
    private int pendingStateShort;
    /**
     * Hold the pseudo-states 1, 2 and 3 set by startTimers; 0 means already fired or cancelled.
     */
    private int pendingStateMedium;
    private int pendingStateLong;

    // while set, the splash screen is not finished yet
    private boolean awaitingRestart;

    /**
     * The splash screen while it is showing, cleared when the web view takes over or activities
     * are finished. Many branches prefer the web view and fall back to this.
     */
    private SplashScreenActivity splashActivity;

    /**
     * The main web view. When it is non-null but not active, changeState applies a ready update
     * without asking and treats the splash as still in charge.
     */
    private WebViewActivity webViewActivity;

    /**
     * Set on process stop and kept until clearBackground, unlike foreground, which flips back on
     * start.
     */
    private boolean inBackground = false;

    /**
     * Follows the process start and stop events; startWebView and restartActivity return without
     * action while it is false.
     */
    private boolean foreground;

    /**
     * Set to true just before the browser or image viewer is started; it is read through
     * isNavigating and reset through setNavigating.
     */
    private boolean navigating;

    /**
     * Extra activities registered through addActivity so that finishActivities can close them. It
     * is null before the first registration and again after finishActivities.
     */
    private List<Activity> activities;

    /**
     * Reference time for the timer delays, set by startTimers; each tick measures TIMEOUT1 to
     * TIMEOUT3 from it.
     */
    private long lastActivityTime;

    /**
     * Bound to the looper of the thread that called startTimers.
     */
    private Handler timerHandler;

    /**
     * Created by startTimers when the config has an auto-refresh-silent setting; it reposts
     * wakeUpCheck every minute.
     */
    private Handler wakeUpHandler;

    /**
     * Earliest time in milliseconds for the next lazy download; null means no postponement.
     */
    private Long nextLazyLoad;

    /**
     * Number of pending files when lazy loading started, used as the total in the progress shown
     * in the page.
     */
    private int lazyTotal;

    /**
     * Set when the splash screen has done its job. Together with a cleared awaitingRestart, it
     * lets the tail of changeState switch to the web view.
     */
    private boolean deferredFinish;

    /**
     * Server calls waiting behind currentRequest, started one at a time from onStateDone;
     * queueRequest creates the deque on first use.
     */
    private ArrayDeque<ServerCallTask> requestQueue;

    /**
     * The server call in flight. While it is non-null, startRequest refuses new calls and
     * queueRequest queues them; RequestHandler clears it after the result is handled.
     */
    private ServerCallTask currentRequest;

    /**
     * Messaging token delivered asynchronously after onCreate; sendFcmToken does nothing while it
     * is null.
     */
    private String fcmToken;

    /**
     * File helper created in onCreate. It provides the files and upload directories and the
     * pending lazy-load list used by the update steps.
     */
    private FileOperationHelper storage;

    /**
     * Crash reporter that also receives the state numbers of failed steps.
     */
    public CrashHandler analytics;

    private final String TAG = AppdialogApplication.class.getName();

    /**
     * Last unzip task. After a silent update, its record of extracted files decides whether the
     * current page is refreshed.
     */
    private UnzipTask updateTask;

    /**
     * The running download. While it is set, progress messages are shown, and its percent also
     * decides the medium timer case in changeState.
     */
    private FileDownloadTask downloadTask;

    /**
     * Current lazy download, cleared by LazyLoadHandler before the next one starts.
     */
    private LazyLoadTask lazyLoadTask;

    /**
     * Single socket.io connection, created on the first connectSocket call and reused afterwards.
     */
    private Socket socket;

    private HttpClient httpClient;

    /**
     * Opens WebViewActivity when the progress notification is tapped.
     */
    private PendingIntent progressIntent;

    /**
     * Non-null once showProgressNotification has run; SyncHandler uses this to decide whether to
     * create or update the notification with id 1234.
     */
    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set through setSilentMode before a sync; changeState and sendWakeUp read it to choose
     * between toasts, dialogs and page functions.
     */
    private int silentMode = AppdialogApplication.UPDATE_SILENT_MODE_OFF;

    /**
     * When set, onStateDone starts a new wake-up sync instead of the next queued request and
     * clears the flag.
     */
    private boolean retryPending = false;

    // fires the pending states after 2, 12 and 18 seconds; stops once the long one has fired
    private Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            // Each tick fires every delay that has passed, shortest first, so a late tick still
            // delivers them in order. changeState is called before each field is zeroed, because
            // changeState recognises a pseudo-state by comparing it with the field's current
            // value. Example: on a first tick past TIMEOUT2, states 1 and 2 fire and ticking goes
            // on; past TIMEOUT3, state 3 fires and nothing is reposted, so the timer ends.
            long now = System.currentTimeMillis();
            if (pendingStateLong > 0 && now - lastActivityTime > AppConstants.TIMEOUT3) {
                if (pendingStateShort != 0) {
                    changeState(pendingStateShort);
                    pendingStateShort = 0;
                }
                if (pendingStateMedium != 0) {
                    changeState(pendingStateMedium);
                    pendingStateMedium = 0;
                }
                changeState(pendingStateLong);
                pendingStateLong = 0;
            } else {
                if (pendingStateMedium > 0 && now - lastActivityTime > AppConstants.TIMEOUT2) {
                    if (pendingStateShort != 0) {
                        changeState(pendingStateShort);
                        pendingStateShort = 0;
                    }
                    changeState(pendingStateMedium);
                    pendingStateMedium = 0;
                } else if (pendingStateShort > 0 && now - lastActivityTime > AppConstants.TIMEOUT1) {
                    changeState(pendingStateShort);
                    pendingStateShort = 0;
                }
                // Reposted every second until the long state fires; the long branch above does not
                // repost.
                timerHandler.postDelayed(this, 1000);
            }
        }
    };

    private Runnable wakeUpCheck = new Runnable() {
        @Override
        public void run() {
            // Silent auto-refresh interval in minutes from the config. When it is null, no sync
            // starts this minute, but the check still reschedules itself.
            Long autoRefreshSilent = null;
            if (getConfig() != null) {
                autoRefreshSilent = getConfig().getAutoRefreshSilentValue();
            }
            Long timeSinceLastSync = getTimeSinceLastSync();

            // -1: always sync, 0: never sync, otherwise sync when more minutes than configured have passed
            if (autoRefreshSilent != null) {
                // Example: a value of 30 with the last sync 40 minutes ago gives 2,400,000 >
                // 1,800,000 ms, so a sync starts; a missing or unparsable last sync starts one
                // too. silentMode is set to OFF first, so this sync shows the normal toasts and
                // prompts.
                if (timeSinceLastSync == null || autoRefreshSilent == -1 || (autoRefreshSilent != 0 && timeSinceLastSync > autoRefreshSilent * 60000)) {
                    setSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
                    wakeUpNow();
                }
            }
            // Reposted unconditionally, so the check repeats every minute once startTimers has
            // created the handler.
            wakeUpHandler.postDelayed(this, 60000);
        }
    };

    /**
     * Returns true when every named permission is granted. Below Android 6 permissions are granted
     * at install, so it returns true at once. A null context or a null array also yields true
     * without any check.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Receives download results from FileDownloadTask on the looper of the thread that called
     * startBackgroundSync. It holds the application weakly and drops every message once the
     * application is gone.
     */
    private static class SyncHandler extends Handler {
        private final WeakReference<AppdialogApplication> application;

        public SyncHandler(AppdialogApplication a) {
            application = new WeakReference<>(a);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication a = application.get();

            if (a != null) {
                int type = msg.what;
                // The state change runs before downloadTask is cleared, so the ZIPREADY branch
                // still sees the task; the progress notification is cancelled because the download
                // has ended.
                if (type == FileDownloadTask.DOWNLOAD_OK) {
                    a.changeState(STATE_ZIPREADY);
                    if (a.notificationManager != null) {
                        a.notificationManager.cancel(1234);
                    }

                    if (a.downloadTask == null) {
                        return;
                    }
                    a.downloadTask = null;

                } else if (type == FileDownloadTask.DOWNLOAD_PROGRESS) {
                    // progress of the download

                    if (a.downloadTask != null && (a.webViewActivity == null || a.webViewActivity.isActive() == false) && a.splashActivity != null) {
                        // While the web view is missing or not active and the splash is showing,
                        // progress goes to the splash text; otherwise it goes to the notification
                        // and the page.
                        a.splashActivity.setProgressText(a.downloadTask.getLastPercent());

                    } else {

                        // The notification is created on the first progress message that arrives
                        // with a web view present. This covers downloads that started while the
                        // web view was inactive.
                        if (a.notificationManager == null && a.downloadTask != null && a.webViewActivity != null) {
                            a.showProgressNotification();
                        }

                        if (a.notificationManager != null && a.downloadTask != null && a.webViewActivity != null) {
                            a.notificationBuilder.setProgress(100, a.downloadTask.getLastPercent(), false);
                            a.notificationManager.notify(1234, a.notificationBuilder.build());
                        }

                        if (a.webViewActivity != null && a.downloadTask != null) {
                            // The percent is passed as a bare number literal, for example
                            // setLoadingPercent(42).
                            String percent = "" + a.downloadTask.getLastPercent();
                            a.runScript("if (window.setLoadingPercent) {window.setLoadingPercent(" + percent + ");}", null);
                        }
                    }
                } else {
                    // Any message other than OK or PROGRESS counts as a failed download and
                    // becomes STATE_ERROR_DOWNLOADZIP (97), which the error branches of
                    // changeState handle.
                    a.changeState(STATE_ERROR_DOWNLOADZIP);
                    if (a.notificationManager != null) {
                        a.notificationManager.cancel(1234);
                    }

                    if (a.downloadTask == null) {
                        return;
                    }
                    a.downloadTask = null;
                }
            }
        }
    }

    /**
     * Receives unzip results from UnzipTask and holds the application weakly, like SyncHandler.
     */
    private static class UpdateHandler extends Handler {
        private final WeakReference<AppdialogApplication> application;

        public UpdateHandler(AppdialogApplication a) {
            application = new WeakReference<>(a);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication a = application.get();

            if (a != null) {
                int type = msg.what;
                if (type == UnzipTask.UNZIP_OK) {
                    // loadConfig runs again after changeState, which already reloads the config in
                    // each UNZIPREADY branch.
                    a.changeState(STATE_UNZIPREADY);
                    a.loadConfig();
                } else {
                    // Maps the task result to a state. No space becomes STATE_NOSPACE (16), which
                    // has its own dialog; a missing zip becomes 98 and anything else 99, and both
                    // go to the generic error branches.
                    a.changeState(type == UnzipTask.UNZIP_NO_SPACE ? STATE_NOSPACE : type == UnzipTask.UNZIP_ERROR_NOZIP ? STATE_ERROR_NOZIP : STATE_ERROR_UNZIP);
                }
            }
        }
    }

    /**
     * Starts the update download on a new thread. The notification is shown at once when the web
     * view is active; otherwise SyncHandler creates it on the first progress message if needed.
     * The SyncHandler is built with the no-argument constructor, so the calling thread must have a
     * looper.
     */
    private void startBackgroundSync() {
        if (webViewActivity != null && webViewActivity.isActive()) {
            showProgressNotification();
        }

        downloadTask = new FileDownloadTask();
        SyncHandler handler = new SyncHandler(this);

        downloadTask.configure(this, handler, updateInfo);

        Thread t = new Thread(downloadTask);
        t.start();
    }

    /**
     * Reads the active network's transports on Android 6 and later, and the legacy network type
     * before that. Wifi is checked first, so a network reporting both counts as NETWORK_WIFI. Any
     * other transport, or a missing connectivity service, gives NETWORK_NONE.
     */
    public static int getNetworkType(Context context) {
        int result = NETWORK_NONE;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (cm != null) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (nc != null) {
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        result = NETWORK_WIFI;
                    } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        result = NETWORK_CELLULAR;
                    }
                }
            }
        } else {
            if (cm != null) {
                // noinspection deprecation
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        result = NETWORK_WIFI;
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                        result = NETWORK_CELLULAR;
                    }
                }
            }
        }

        return result;
    }

    // asks whether the downloaded update should be applied now
    private void showDownloadDialog(final Activity activity) {
        // Returns early for a missing or finishing activity, which can no longer host the dialog.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final CustomDialog dialog = new CustomDialog(activity);

        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_toast, null);
        dialog.setup(content, R.id.positiveButton, R.id.negativeButton, R.id.toast_title);

        dialog.setCanceledOnTouchOutside(false);
        String negativeText = getResources().getString(R.string.download_toast_bt_n);
        String positiveText = getResources().getString(R.string.yes_btn);

        String message = getResources().getString(R.string.download_toast_info);

        dialog.setMessage(message);

        // Declining ends the step with onStateDone and does not unpack anything.
        dialog.setNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onStateDone();
            }
        });
        dialog.setNegativeText(negativeText);
        dialog.setPositiveText(positiveText);
        // Accepting moves to STATE_APPLYUPDATE, which starts the unzip on a worker thread.
        dialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeState(STATE_APPLYUPDATE);
                dialog.dismiss();
            }
        });

        dialog.getWindow().setGravity(Gravity.BOTTOM);

        dialog.show();
    }

    /**
     * Asks the user to confirm a large download; both buttons go back through changeState.
     * Example: 3,500,000 bytes divide as longs to 3417; since that is above 1024 it becomes about
     * 3.34, and the text shows 3 MB. 900,000 bytes give 878 kB.
     */
    private void showUpdateWarning(long originalSizeValue, Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        double size = originalSizeValue / 1024;
        // convert to Megabyte?
        String sizeSuffix = "kB";
        if (size > 1024) {
            size = size / 1024;
            sizeSuffix = "MB";
        }
        // rounding
        String sizeValueRounded = String.format("%.0f", size);
        String message = String.format(getResources().getString(R.string.update_warning), sizeValueRounded + " " + sizeSuffix);

        builder.setTitle(R.string.warning_title);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // STATE_DOWNLOAD_NO ends the step and lets the splash finish if it is showing.
                changeState(STATE_DOWNLOAD_NO);
            }
        });
        builder.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG, "confirm to download zip file");
                dialog.dismiss();

                // STATE_DOWNLOAD_YES starts the background download.
                changeState(STATE_DOWNLOAD_YES);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only informs the user and changes no state, so both callers in changeState call onStateDone
     * themselves.
     */
    private void showNoSpaceDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        String message = getResources().getString(R.string.not_enough_space_on_device);

        builder.setTitle(R.string.warning_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Prefers the web view and falls back to the splash; with neither, the message is dropped.
     */
    public void showWebMessage(String message, int toastLength) {
        // the splash screen ignores the duration
        if (webViewActivity != null) {
            webViewActivity.showToast(message, toastLength);
        } else if (splashActivity != null) {
            splashActivity.showToast(message);
        }
    }

    /**
     * Runs JavaScript in the web view on the UI thread. If the page is not loaded yet, the script is
     * appended and run later.
     *
     * @param script
     */
    public synchronized void runScript(final String script, final ValueCallback<String> callback) {
        // Returns at once without a web view, and the callback is then never called.
        if (webViewActivity == null) {
            return;
        }

        try {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The web view is checked again on the UI thread, because it may have been
                    // cleared between posting and running. A script appended before the page has
                    // loaded runs later without the callback.
                    if (webViewActivity != null && webViewActivity.getWebView() != null && webViewActivity.isPageLoaded()) {
                        webViewActivity.getWebView().evaluateJavascript(script, callback);
                    } else if (webViewActivity != null && webViewActivity.getWebView() != null) {
                        webViewActivity.appendScript(script);
                    }
                }
            });
        } catch (Exception e) {
            // If posting fails, a generic toast appears and the script does not run.
            showError(getResources().getString(R.string.minor_error));
        }
    }

    /**
     * Does nothing without a web view, which serves as the context for starting the browser.
     */
    public void openBrowser(String url, String title, String toolbarPosition) {
        if (webViewActivity == null) {
            return;
        }
        Intent intent = new Intent(webViewActivity, BrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("toolbarPosition", toolbarPosition);
        // Set before startActivity, so it is already true when the web view's lifecycle callbacks
        // run.
        setNavigating(true);

        webViewActivity.startActivity(intent);
    }

    /**
     * Finishes every registered activity, the splash and the web view, and drops the references so
     * that later null checks treat them as gone. addActivity starts a new list afterwards.
     */
    public void finishActivities() {
        if (activities != null) {
            for (final Activity activity : activities) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
        if (splashActivity != null) {
            if (!splashActivity.isFinishing()) {
                splashActivity.finish();
            }
            splashActivity = null;
        }
        if (webViewActivity != null) {
            if (!webViewActivity.isFinishing()) {
                webViewActivity.finish();
            }
            webViewActivity = null;
        }
        activities = null;
    }

    // shows the update progress as notification
    public void showProgressNotification() {
        String title = getResources().getString(R.string.update_title);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
        // With FLAG_UPDATE_CURRENT and request code 0, repeated calls update the same pending
        // intent instead of creating new ones.
        progressIntent = PendingIntent.getActivity(this, 0, new Intent(this, WebViewActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Each call stores a new builder. SyncHandler later updates its progress and reposts under
        // the same id 1234, which replaces the notification that is shown.
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle("DEV1 DBVC App")
                .setContentText(title)
                .setTicker("DEV1 DBVC App")
                .setWhen(System.currentTimeMillis())
                .setContentIntent(progressIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(icon)
                .setProgress(100, 0, false);

        notificationManager.notify(1234, notificationBuilder.build());
    }

    public int getApplicationState() {
        return applicationState;
    }

    /**
     * Builds a link with the appdialogconnect scheme and hands it to whatever activity can open
     * it. Example: the room "team a" becomes "team+a" after the slash, a token adds a jwt query
     * parameter, and the display name "Guest" becomes a fragment with the name between %22 pairs,
     * which are encoded double quotes.
     */
    public void openVideoMeet(String server, String roomName, String displayName, String token) {
        if (webViewActivity == null) {
            return;
        }
        try {
            String url = "appdialogconnect://" + server + "/" + URLEncoder.encode(roomName, "utf-8");
            if (token != null) {
                url += "?jwt=" + URLEncoder.encode(token, "utf-8");
            }
            if (displayName != null) {
                url += "#userInfo.displayName=%22" + URLEncoder.encode(displayName, "utf-8") + "%22";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            webViewActivity.startActivity(intent);

        } catch (Exception e) {
            // Any failure, including no app able to open the link, is only logged.
            Log.w(TAG, "Could not create video meet url");
        }
    }

    public String getNonce() {
        return nonce;
    }

    /**
     * Starts the web view from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
     * CLEAR_TOP brings an existing instance forward by finishing the activities above it. Returns
     * at once while the app is not in front.
     */
    public void startWebView() {
        Log.d(TAG, "startWebView called...");
        if (!isForeground()) {
            return;
        }
        Intent i = new Intent();
        i.setClass(this, WebViewActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // The splash is closed and forgotten, so later branches of changeState fall back to the
        // web view.
        if (splashActivity != null) {
            splashActivity.stopLogoAnimation();
            splashActivity.finish();
            splashActivity = null;
        }
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    // prepares the local files and the config
    public void initialize() {
        // Empties the upload directory each time initialize runs.
        FileOperationHelper.clearDirectory(storage.getUploadDir());

        try {
            // A failure to load is ignored; config simply stays null, which triggers the
            // extraction below.
            loadConfig();
        } catch (Exception ignored) {
        }

        // no local config yet: extract the app files from the assets
        if (config == null) {
            try {
                if (splashActivity != null) {
                    splashActivity.setInfoText(getResources().getString(R.string.app_startup));
                }

                // Copies the bundled "app" asset folder into the files directory. A failure is
                // treated as lack of space: the message shows for 3 seconds and the process exits.
                FileOperationHelper.copyAssetsDir(this, "app", storage.getFilesDir());

            } catch (Exception e) {
                showError(getResources().getString(R.string.app_nospace));
                try {
                    Thread.sleep(3000);
                } catch (Exception ignored) {
                }
                finishActivities();
                System.exit(0);
            }
            // Reloads from the freshly copied files. If config is still null, the bundled files
            // can't be read, and the process also ends.
            loadConfig();
            if (config == null) {
                showError(getResources().getString(R.string.app_incompatible));
                try {
                    Thread.sleep(3000);
                } catch (Exception ignored) {
                }
                finishActivities();
                System.exit(0);
            }
        } else {
            // With a config already on disk, the bundled config is compared with it; both stamps
            // are parsed as yyyyMMddHHmmss in the device time zone.
            ServerInfo assetConfig = ServerInfo.loadFromAssets(this);

            if (assetConfig != null) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date dateAsset = format.parse(assetConfig.getFull());
                    Date dateDisk = format.parse(config.getDate());

                    String credentials = config.getUser();

                    // re-extract if the assets are newer and no user is stored yet
                    if (dateAsset != null && dateDisk != null && dateAsset.after(dateDisk) && credentials == null) {

                        // Re-extraction happens only when the bundled stamp is later and no user
                        // is stored, so the files of a signed-in user are kept. The splash text is
                        // set only when the web view is missing or inactive.
                        if (splashActivity != null && (webViewActivity == null || webViewActivity != null && webViewActivity.isActive() == false)) {
                            splashActivity.setInfoText(getResources().getString(R.string.app_startup));
                        }

                        FileOperationHelper.copyAssetsDir(this, "app", storage.getFilesDir());
                    } else if (dateAsset == null) {

                        FileOperationHelper.copyAssetsDir(this, "app", storage.getFilesDir());
                    }
                } catch (Exception e) {
                    // Parse or copy failures are logged, and startup continues with the files
                    // already on disk.
                    Log.w(TAG, "Something went wrong while re-extracting package... maybe not enough space on device");
                }
            }
        }

        // A fresh sync state is created last; changeState reads updateInfo, so it has to exist
        // before any sync result arrives.
        updateInfo = new SyncState(this);

    }

    public String getPendingUrl() {
        return pendingUrl;
    }

    /**
     * Reacts to the given state. When a step is finished, onStateDone() brings the application state back to 0.
     * <p>
     * Sync states of updateInfo: 1 no update, 2 update available, 3 no internet, 4 version check error,
     * 5 socket error.
     *
     * @param newState
     */
    public synchronized void changeState(int newState) {
        // the delayed timer states don't change the application state
        if (newState != pendingStateShort && newState != pendingStateMedium && newState != pendingStateLong) {
            // Values 1 to 3 from timerTick are compared with the pending fields as they stand at
            // call time. Skipping them keeps a running step's state, which checkWakeUp and
            // RequestHandler read, from being overwritten.
            applicationState = newState;
        }
        // The branches are tried in order, and for most states an active web view comes before the
        // splash, which comes before neither. A finished step calls onStateDone, while a step that
        // hands off to a worker thread leaves the state set until its handler reports back. This
        // first branch is in sync with an active web view: silent modes hide the page indicators,
        // and other modes show a toast.
        if (newState == STATE_SYNCSTATEREADY && updateInfo.getState() == SyncState.STATE_INSYNC && webViewActivity != null && webViewActivity.isActive()) {
            if (silentMode == AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP ||
                    silentMode == AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING ||
                    silentMode == AppdialogApplication.UPDATE_SILENT_MODE_BACKGROUND) {
                if (!webViewActivity.isPageLoaded()) {
                    // appendScript queues the script until the page has loaded; the same pattern
                    // recurs in the branches below.
                    webViewActivity.appendScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
                } else {
                    runScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
                }
            } else {
                webViewActivity.showToast(getResources().getString(R.string.noneed_update), Toast.LENGTH_SHORT);
            }
            onStateDone();

        } else if (newState == STATE_SYNCSTATEREADY && updateInfo.getState() == SyncState.STATE_INSYNC && splashActivity != null) {
            // In sync with the splash showing: the text says no update is needed, and
            // deferredFinish lets the tail of this method move on to the web view.
            splashActivity.setInfoText(getResources().getString(R.string.noneed_update));
            deferredFinish = true;
            onStateDone();

        } else if (newState == STATE_SYNCSTATEREADY && updateInfo.getState() == SyncState.STATE_INSYNC) {
            // In sync with neither screen: the step simply ends.
            onStateDone();

        } else if (newState == STATE_SYNCSTATEREADY && updateInfo.getState() == SyncState.STATE_OFFLINE && webViewActivity != null && webViewActivity.isActive()) {
            // Offline with an active web view: onStateDone runs before the hide script, which does
            // not depend on the state.
            webViewActivity.showToast(getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT);
            onStateDone();
            if (!webViewActivity.isPageLoaded()) {
                webViewActivity.appendScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                runScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
            }

        } else if (newState == STATE_SYNCSTATEREADY && updateInfo.getState() == SyncState.STATE_OFFLINE && splashActivity != null) {
            // Offline with the splash: no text is shown, and the splash is just allowed to finish.
            deferredFinish = true;
            onStateDone();

        } else if (newState == STATE_SYNCSTATEREADY && updateInfo.getState() == SyncState.STATE_OFFLINE) {
            onStateDone();

        } else if (newState == STATE_SYNCSTATEREADY && updateInfo.getState() == SyncState.STATE_SOCKETERROR && webViewActivity != null) {
            // Socket error with any web view, active or not; the toast is skipped in silent modes.
            if (silentMode != AppdialogApplication.UPDATE_SILENT_MODE_BACKGROUND &&
                    silentMode != AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP &&
                    silentMode != AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {
                webViewActivity.showToast(getResources().getString(R.string.socket_error), Toast.LENGTH_SHORT);
            }
            onStateDone();
            if (!webViewActivity.isPageLoaded()) {
                webViewActivity.appendScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                runScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
            }

        } else if (newState == STATE_SYNCSTATEREADY && updateInfo.getState() == SyncState.STATE_SOCKETERROR && splashActivity != null) {
            // Socket error with the splash. When no web view exists, the else branch calls
            // runScript, which returns at once.
            splashActivity.setInfoText(getResources().getString(R.string.socket_error));
            deferredFinish = true;
            onStateDone();
            if (webViewActivity != null && !webViewActivity.isPageLoaded()) {
                webViewActivity.appendScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                runScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
            }

        } else if (newState == STATE_SYNCSTATEREADY && updateInfo.getState() == SyncState.STATE_ERROR && webViewActivity != null && webViewActivity.isActive()) {
            // Version check error: a toast with an active web view, or the splash text otherwise;
            // the splash variant does not touch the page.
            webViewActivity.showToast(getResources().getString(R.string.versioncheck_error), Toast.LENGTH_SHORT);
            onStateDone();
            if (!webViewActivity.isPageLoaded()) {
                webViewActivity.appendScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                runScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
            }

        } else if (newState == STATE_SYNCSTATEREADY && updateInfo.getState() == SyncState.STATE_ERROR && splashActivity != null) {
            splashActivity.setInfoText(getResources().getString(R.string.versioncheck_error));
            deferredFinish = true;
            onStateDone();

        } else if (newState == STATE_SYNCSTATEREADY && updateInfo.getState() == SyncState.STATE_NEEDSYNC) {
            // only download if there is enough space on the device
            if (storage.getUsableSpace() >= updateInfo.getSizeValue()) {
                // check if there is a limit on download sizes that the user needs to confirm
                boolean onWifi = ConnectivityHelper.isWifi(this);
                // The limit in bytes defaults to MAX_DOWNLOAD_SIZE off wifi and
                // MAX_DOWNLOAD_SIZE_WIFI on wifi, and the config can override each one; 0 means no
                // limit. Example: a limit of 5,000,000 and an update of 8,000,000 with force not
                // "Y" brings up the warning dialog; with force "Y" or a limit of 0, the download
                // starts directly.
                long autoDownload;
                if (config.getAskUmtsValue() != null) {
                    autoDownload = config.getAskUmtsValue();
                } else {
                    autoDownload = AppConstants.MAX_DOWNLOAD_SIZE;
                }

                long wifiLimit = AppConstants.MAX_DOWNLOAD_SIZE_WIFI;
                if (config.getAskWifiValue() != null) {
                    wifiLimit = config.getAskWifiValue();
                }

                if (onWifi) {
                    autoDownload = wifiLimit;
                }

                // bigger updates need a confirmation unless they are forced
                if (autoDownload != 0 && updateInfo.getSizeValue() > autoDownload && (updateInfo.getForce() == null || !updateInfo.getForce().equals("Y"))) {
                    // The pending timer states are cancelled, so the timer can no longer set
                    // deferredFinish while the dialog is open. awaitingRestart is cleared, so the
                    // user's answer can finish the splash at once.
                    pendingStateShort = 0;
                    pendingStateMedium = 0;
                    pendingStateLong = 0;
                    awaitingRestart = false;
                    // The dialog goes to the web view when one exists, active or not, and to the
                    // splash otherwise; the state stays SYNCSTATEREADY until a button is pressed.
                    showUpdateWarning(updateInfo.getSizeValue(), (webViewActivity != null ? webViewActivity : splashActivity));
                } else {
                    // Downloads without asking. A toast appears only outside silent modes and with
                    // an active web view; the page's local loading is shown whenever a web view
                    // exists.
                    if (webViewActivity != null && webViewActivity.isActive() && silentMode != AppdialogApplication.UPDATE_SILENT_MODE_BACKGROUND &&
                            silentMode != AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP &&
                            silentMode != AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING)
                        webViewActivity.showToast(getResources().getString(R.string.sync_in_background), Toast.LENGTH_SHORT);
                    if (webViewActivity != null) {
                        runScript("if (window.showLocalLoading) {showLocalLoading();}", null);
                    }
                    startBackgroundSync();
                }
            } else {
                // not enough space on the device
                if (splashActivity != null) {
                    // No room for the download: the dialog appears on the splash if it is showing,
                    // otherwise on the web view, and the step ends.
                    showNoSpaceDialog(splashActivity);
                    deferredFinish = true;
                } else {
                    showNoSpaceDialog(webViewActivity);
                }
                onStateDone();
            }

        } else if (newState == STATE_DOWNLOAD_NO && webViewActivity != null && webViewActivity.isActive()) {
            // Download declined; the three branches differ only in whether the splash may finish.
            onStateDone();

        } else if (newState == STATE_DOWNLOAD_NO && splashActivity != null) {
            deferredFinish = true;
            onStateDone();

        } else if (newState == STATE_DOWNLOAD_NO) {
            onStateDone();

        } else if (newState == STATE_DOWNLOAD_YES) {
            if (splashActivity != null) {
                // The splash switches to a secondary note and a touch listener. The state stays
                // DOWNLOAD_YES until SyncHandler reports ZIPREADY or an error.
                splashActivity.showSecondaryInfo(getResources().getString(R.string.download_in_background));
                splashActivity.setupTouchListener();
            }
            // the download task later changes the state to ZIPREADY
            startBackgroundSync();

        } else if (newState == STATE_ZIPREADY && webViewActivity != null) {
            // The web cache is cleared before the new files are applied, whether or not the user
            // is asked.
            webViewActivity.clearWebCache();
            // after downloading the file, apply immediately if that was forced
            if (updateInfo.getForce() != null && updateInfo.getForce().equals("Y")) {
                // The synchronized lock is reentrant, so this nested changeState call is allowed.
                // The return skips the tail of this call, because the inner call has already run
                // it.
                changeState(STATE_APPLYUPDATE);
                return;
            } else {
                // in silent mode or when the app is not active, apply without asking
                if (silentMode > AppdialogApplication.UPDATE_SILENT_MODE_OFF) {
                    changeState(STATE_APPLYUPDATE);
                    return;
                } else if (webViewActivity != null && webViewActivity.isActive() == false) {
                    changeState(STATE_APPLYUPDATE);
                    return;
                } else {
                    // confirm if the new version should be applied now
                    showDownloadDialog(webViewActivity);
                }
            }

        } else if (newState == STATE_ZIPREADY && splashActivity != null) {
            // Zip ready with the splash showing and no web view: the unzip starts at once without
            // asking, and the task gets the expected expanded size.
            splashActivity.setInfoText(getResources().getString(R.string.one_moment));

            updateTask = new UnzipTask();
            UpdateHandler handler = new UpdateHandler(this);

            updateTask.configure(this, handler, updateInfo.getExpandSizeValue());

            Thread t = new Thread(updateTask);
            t.start();

        } else if (newState == STATE_UNZIPREADY && webViewActivity != null && webViewActivity.isActive()) {
            // Unzip finished with an active web view: files the update made obsolete are removed,
            // and the loading overlay is hidden before the page to show is chosen.
            storage.deleteObsoleteFiles();

            webViewActivity.showLoading(false);

            // A pending URL takes precedence over the landing page and is used once. With neither,
            // silent modes hide the page indicators, and other modes show an install toast.
            if (pendingUrl != null) {
                webViewActivity.loadHtmlFile(pendingUrl);
                pendingUrl = null;
            } else if (updateInfo.getLandingPage() != null && !updateInfo.getLandingPage().equals("")) {
                webViewActivity.loadHtmlFile(updateInfo.getLandingPage());
            } else {
                if (silentMode == AppdialogApplication.UPDATE_SILENT_MODE_BACKGROUND ||
                        silentMode == AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP ||
                        silentMode == AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {
                    // silent update: hide the notification and refresh the page only if it was replaced
                    if (!webViewActivity.isPageLoaded()) {
                        webViewActivity.appendScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
                    } else {
                        runScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
                    }

                    if (updateTask != null) {
                        // Example: a current URL ending in "/app/index.html" gives "index.html",
                        // and the page is refreshed only if the unzip wrote that file.
                        String currentUrl = webViewActivity.getCurrentUrl();
                        if (currentUrl != null) {
                            String currentFilename = currentUrl.substring(currentUrl.lastIndexOf("/") + 1);
                            if (updateTask.wasExtracted(currentFilename)) {
                                runScript("if (window.refreshCurrentPage) {refreshCurrentPage();}", null);
                            }
                        }
                    }
                } else {
                    Toast.makeText(webViewActivity, R.string.install_finish, Toast.LENGTH_LONG).show();
                }
            }

            // The update's script runs once and is then cleared, so a later UNZIPREADY won't run
            // it again.
            if (updateInfo.getScript() != null && !updateInfo.getScript().equals("")) {
                runScript(updateInfo.getScript(), null);
                updateInfo.setScript(null);
            }
            // onStateDone runs before lazy loading starts, so the pipeline is idle while optional
            // files download.
            loadConfig();
            onStateDone();
            startLazyLoad();

        } else if (newState == STATE_UNZIPREADY && splashActivity != null) {
            // Without an active web view the same cleanup runs; when the splash is showing, it is
            // also allowed to finish.
            deferredFinish = true;
            storage.deleteObsoleteFiles();
            loadConfig();
            onStateDone();
            startLazyLoad();

        } else if (newState == STATE_UNZIPREADY) {
            storage.deleteObsoleteFiles();
            loadConfig();
            onStateDone();
            startLazyLoad();

        } else if (newState == STATE_APPLYUPDATE && webViewActivity != null) {
            // in silent mode the loading is shown in the html instead
            if (silentMode != AppdialogApplication.UPDATE_SILENT_MODE_BACKGROUND &&
                    silentMode != AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP &&
                    silentMode != AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {
                webViewActivity.showLoading(true);
            }

            // The unzip runs on a new thread, and UpdateHandler reports UNZIPREADY, NOSPACE or an
            // error state.
            updateTask = new UnzipTask();
            UpdateHandler handler = new UpdateHandler(this);

            updateTask.configure(this, handler, updateInfo.getExpandSizeValue());

            Thread t = new Thread(updateTask);
            t.start();

        } else if (newState == STATE_CALLSERVERRESULT && webViewActivity != null && currentRequest != null) {
            // a server call has been completed
            if (currentRequest.getFileStore() != null) {
                // A server result with a file store is itself an update offer. It replaces
                // updateInfo, and when it has a size it goes through the NEEDSYNC path with the
                // same space and confirmation rules.
                updateInfo = currentRequest.getFileStore();
                if (updateInfo.getSizeValue() != null) {
                    updateInfo.setState(SyncState.STATE_NEEDSYNC);
                    changeState(STATE_SYNCSTATEREADY);
                } else {
                    webViewActivity.showToast(getResources().getString(R.string.minor_error), Toast.LENGTH_SHORT);
                    // A file store without a size can't be downloaded, so the step ends with a
                    // toast.
                    onStateDone();
                }
                return;
            } else {
                if (currentRequest.getLocation() != null) {
                    // Otherwise each part of the result is applied in this order: local page,
                    // script, alert, then the action call.
                    loadLocalFile(currentRequest.getLocation());
                }
                if (currentRequest.getScript() != null) {
                    runScript(currentRequest.getScript(), null);
                }
                if (currentRequest.getMessage() != null) {
                    showAlert(currentRequest.getMessage(), null);
                }
                if (currentRequest.getJson() != null) {
                    // quote turns the JSON text into a string literal, so the page function
                    // receives a string. Example: the action render with the json text {"a":1}
                    // runs render with that text as a quoted, escaped string argument.
                    String scriptCall = currentRequest.getAction() + "(" + org.json.JSONObject.quote(currentRequest.getJson()) + ")";
                    runScript(scriptCall, null);
                } else if (currentRequest.getAction() != null) {
                    runScript(currentRequest.getAction(), null);
                }
                onStateDone();
            }

        } else if ((newState == pendingStateLong) && splashActivity != null) {
            // The long delay has passed with the splash still showing, so the splash may finish
            // whatever the download progress.
            deferredFinish = true;

        } else if (newState == pendingStateMedium && splashActivity != null) {
            // don't finish the splash screen while the download is far advanced
            if (downloadTask != null && downloadTask.getLastPercent() < 70) {
                // Example: at 45% the splash may finish now; at 85%, or with no download running,
                // it waits for the long delay.
                deferredFinish = true;
            }

        } else if (newState == pendingStateShort) {
            // stop waiting for restart
            awaitingRestart = false;

        } else if (newState == STATE_SKIPSPLASH && splashActivity != null) {
            // Skip requested: the splash may finish as soon as awaitingRestart is cleared.
            deferredFinish = true;

        } else if (newState == STATE_NOSPACE) {
            // not enough space on the device to unpack the update
            if (webViewActivity != null) {
                // The loading overlay from APPLYUPDATE is removed before the dialog appears.
                webViewActivity.showLoading(false);
            }
            showNoSpaceDialog(splashActivity != null ? splashActivity : webViewActivity);
            if (splashActivity != null) {
                deferredFinish = true;
            }
            onStateDone();

        } else if (newState >= STATE_ERROR && splashActivity != null) {
            // Error states from 90 up with the splash showing: it shows the message, may finish,
            // reports the state number and ends the step.
            splashActivity.setInfoText(getResources().getString(R.string.versioncheck_error));
            deferredFinish = true;
            analytics.reportError("State change failure " + newState);
            onStateDone();

        } else if (newState >= STATE_ERROR && webViewActivity != null) {
            // Display a toast & hide loading, but also reset state.
            webViewActivity.showLoading(false);
            webViewActivity.showToast(getResources().getString(R.string.versioncheck_error), Toast.LENGTH_SHORT);
            analytics.reportError("State change failure " + newState);
            onStateDone();
        }

        // Runs after every state. Once a branch has set deferredFinish and the short timer state
        // has cleared awaitingRestart, the splash hands over. Example: after startTimers, a fast
        // in-sync result sets deferredFinish but nothing happens yet; at TIMEOUT1 the short state
        // clears awaitingRestart, and that same call starts the web view.
        if (deferredFinish && !awaitingRestart && splashActivity != null && webViewActivity == null) {
            startWebView();
        } else if (deferredFinish && !awaitingRestart && splashActivity != null && webViewActivity != null && webViewActivity.isActive() == false) {
            // if there is a webViewActivity, but it is not active, then restart it
            restartActivity();
        }
    }

    /**
     * Written by saveLastSync; null before the first save.
     */
    public String getLastSync() {
        SharedPreferences pref = AppConstants.getPreferences(this);
        return pref.getString("lastSync", null);
    }

    /**
     * Runs the unzip synchronously on the calling thread (run, not start) with no expected size,
     * then reloads the config. The handler is bound to the caller's looper.
     */
    public void startUpdateCheck() {
        updateTask = new UnzipTask();
        Handler handler = new Handler();

        updateTask.configure(this, handler, null);
        updateTask.run();
        loadConfig();
    }

    // milliseconds since the last sync, null if unknown
    public Long getTimeSinceLastSync() {
        // A missing stamp makes parse throw, and the method returns null, which both wake-up
        // checks treat as a reason to sync now.
        String lastSync = getLastSync();

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

        // The stamp is read as UTC, so saveLastSync has to receive UTC time in this format.
        // Example: a stamp 5 minutes old returns 300,000.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        long now = System.currentTimeMillis();
        try {
            Date dateLastSync = format.parse(lastSync);
            return now - dateLastSync.getTime();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes the first nonce from the stored ";"-separated list and writes the rest back. Example:
     * "a;b;c" returns "a" and stores "b;c"; "x" returns "x" and stores an empty string; an empty
     * or missing value returns null. A value starting with ";" is taken whole, because the
     * separator must come after index 0.
     */
    public String popNonce() {

        SharedPreferences pref = AppConstants.getPreferences(this);
        String nonces = pref.getString("nonces", null);
        // nonces are stored separated by ';'
        if (nonces != null && nonces.indexOf(";") > 0) {
            nonce = nonces.substring(0, nonces.indexOf(";"));
            nonces = nonces.substring(nonces.indexOf(";") + 1);
        } else if (nonces != null && nonces.length() > 0) {
            nonce = nonces;
            nonces = "";
        } else {
            nonce = null;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("nonces", nonces);
        editor.apply();

        return nonce;
    }

    /**
     * Starts a wake up call if the configured intervals have passed.
     *
     * @param force wake up even if the wake up interval has not passed yet
     * @return one of the WAKEUP_STATUS values
     */
    public long checkWakeUp(boolean force) {
        // A busy pipeline is only logged here; the online check below also requires state 0, so
        // the method then returns NONE.
        if (applicationState != 0) {
            Log.w(TAG, "Cannot start wakeUp, applicationState is " + applicationState);
        }
        if (ConnectivityHelper.isOnline(this) && applicationState == 0) {
            Log.d(TAG, "Network available " + applicationState);
            if (getConfig() == null) {
                loadConfig();
            }
            ServerInfo currentConfig = getConfig();
            Long syncMinutes = null;
            Long wakeUpMinutes;
            if (currentConfig != null) {
                wakeUpMinutes = getConfig().getWakeupRefreshValue();
            } else {
                wakeUpMinutes = null;
            }
            if (wakeUpMinutes == null) {
                wakeUpMinutes = AppConstants.DEFAULT_WAKEUPREFRESH;
            }
            Long timeSinceLastSync = getTimeSinceLastSync();
            // && binds tighter than ||, so there are three ways to wake: an unknown last sync; an
            // interval of -1 with more than 5 seconds passed or force; a positive interval that
            // has passed, or force. Example: an interval of 15 with 10 minutes since the last sync
            // gives 600,000 < 900,000 ms, so no wake-up happens unless forced.
            if (timeSinceLastSync == null || wakeUpMinutes == -1 && (timeSinceLastSync > 5000 || force)
                    || wakeUpMinutes > 0 && (timeSinceLastSync > wakeUpMinutes * 60000 || force)) {
                sendWakeUp("wakeup");
                return WAKEUP_STATUS_WAKEUP;
            }
            // Any nonzero wake-up interval ends here; the auto-refresh rule below applies only
            // when the wake-up interval is 0.
            if (wakeUpMinutes != 0) {
                Log.d(TAG, "No need for wake up, just " + timeSinceLastSync / 1000 + " secs since last sync");
                return WAKEUP_STATUS_NOTYET;
            }
            if (getConfig() == null) {
                loadConfig();
            }
            if (getConfig() != null) {
                syncMinutes = getConfig().getAutoRefreshValue();
            }
            if (syncMinutes == null) {
                syncMinutes = AppConstants.DEFAULT_AUTOREFRESH;
            }
            // Auto-refresh: -1 always syncs, 0 never does, and any other value syncs once more
            // minutes than configured have passed. Both rules send the same "wakeup" reason.
            if (timeSinceLastSync == null || syncMinutes == -1 || syncMinutes != 0 && timeSinceLastSync > syncMinutes * 60000) {
                sendWakeUp("wakeup");
                return WAKEUP_STATUS_SYNC;
            }
        }
        return WAKEUP_STATUS_NONE;
    }

    public boolean isForeground() {
        return foreground;
    }

    public FileOperationHelper getStorage() {
        return storage;
    }

    public boolean isNavigating() {
        return navigating;
    }

    // downloads the remaining optional files one after another
    public void startLazyLoad() {

        // lazyTotal fixes the total at the start, so progress reads as done out of total while
        // files are popped.
        if (storage.getPendingFiles() != null) {
            lazyTotal = storage.getPendingFiles().size();
            loadLazyData();
        }
    }

    /**
     * Delivers lazy-download results on the main thread and chains the next file, so files
     * download one at a time.
     */
    private static class LazyLoadHandler extends Handler {
        private final WeakReference<AppdialogApplication> application;

        public LazyLoadHandler(AppdialogApplication a) {
            super(Looper.getMainLooper());
            application = new WeakReference<>(a);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication a = application.get();

            if (a != null) {
                int type = msg.what;

                // The task reference is dropped and the page indicator hidden before the result is
                // checked, so an error clears both as well.
                a.lazyLoadTask = null;
                a.runScript("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}", null);

                if (type == LazyLoadTask.RESULT_OK) {
                    // continue with the next file
                    a.loadLazyData();
                } else {
                    // On failure the chain stops; the remaining files stay pending until
                    // startLazyLoad runs again.
                    a.showError(a.getResources().getString(R.string.versioncheck_error));
                }
            }
        }
    }

    public void loadLazyData() {
        // Pops the next pending file; null ends the chain.
        String filename = storage.popPendingFile();

        if (filename != null) {
            if (nextLazyLoad == null || nextLazyLoad < System.currentTimeMillis()) {
                if (webViewActivity != null) {
                    // Counts after the pop: with 5 files in total and 4 left, the page shows 1 of
                    // 5.
                    String script = "if (window.showLazyLoadNotification) {showLazyLoadNotification(" + (lazyTotal - storage.getPendingFiles().size()) + ", " + lazyTotal + ");}";
                    runScript(script, null);
                }

                // Each file gets a new handler and task, and the worker thread reports to
                // LazyLoadHandler.
                LazyLoadHandler handler = new LazyLoadHandler(this);
                lazyLoadTask = new LazyLoadTask();

                lazyLoadTask.configure(this, handler, filename);

                Thread t = new Thread(lazyLoadTask);
                t.start();
            } else {
                // postponed: the file stays pending
                storage.getPendingFiles().add(0, filename);
            }
        }
    }

    public void postponeLazyLoad() {
        if (webViewActivity != null) {
            runScript("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}", null);
        }
        // Postpones for 24 hours (86,400,000 ms). loadLazyData then puts the popped file back, and
        // the chain stops.
        nextLazyLoad = System.currentTimeMillis() + 1000 * 60 * 60 * 24;
    }

    public void loadLocalFile(String filename) {
        // The name is resolved inside the files directory and loaded only if it exists there;
        // otherwise nothing happens.
        File file = new File(storage.getFilesDir(), filename);
        if (webViewActivity != null && file.exists()) {
            webViewActivity.getWebView().load("file:///" + file.toString(), null);
        }
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void loadConfig() {
        // Replaces config with what the local file yields, which may be null.
        config = ServerInfo.loadFromLocalFile(this, storage.getFilesDir());
    }

    public void wakeUpNow() {
        // Starts a sync with a null reason, unlike checkWakeUp, which passes "wakeup".
        sendWakeUp(null);
    }

    public void sendWakeUp(String reason) {
        // The feedback depends on silentMode only while the web view is active; otherwise the
        // splash text is updated if the splash exists.
        if (webViewActivity != null && webViewActivity.isActive() == true) {
            if (silentMode == UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {
                String script = "if (window.showWakeUpNotification) {showWakeUpNotification();} if (window.showLocalLoading) {showLocalLoading();}";
                if (webViewActivity.isPageLoaded()) {
                    runScript(script, null);
                } else {
                    webViewActivity.appendScript(script);
                }
            } else if (silentMode == UPDATE_SILENT_MODE_WAKEUP || silentMode == UPDATE_SILENT_MODE_BACKGROUND) {
                String script = "if (window.showWakeUpNotification) {showWakeUpNotification();}";
                if (webViewActivity.isPageLoaded()) {
                    runScript(script, null);
                } else {
                    webViewActivity.appendScript(script);
                }
            } else {
                webViewActivity.showToast(getResources().getString(R.string.connect_server), Toast.LENGTH_SHORT);
            }
        } else if (splashActivity != null) {
            splashActivity.setInfoText(getResources().getString(R.string.connect_server));
        }

        // Each sync gets a fresh SyncState started with the current config; the config is loaded
        // first if it is missing.
        updateInfo = new SyncState(this);
        if (config == null) {
            loadConfig();
        }
        updateInfo.startSync(config, reason);
    }

    public void reconnectSocket() {
        // Reconnects an existing socket that has dropped; connectSocket must have created it
        // first.
        if (socket != null && !socket.connected()) {
            socket.connect();
        }
    }

    public void onStateDone() {
        // Marks the pipeline idle before starting anything, so the next step can set its own
        // state.
        applicationState = 0;

        // a pending wake up goes first, otherwise the next queued request is started
        if (retryPending) {
            retryPending = false;
            wakeUpNow();
        } else if (requestQueue != null && !requestQueue.isEmpty()) {
            // The polled task becomes currentRequest before its thread starts; RequestHandler
            // relies on this to decide whether to clear it.
            currentRequest = requestQueue.pollFirst();
            Thread t = new Thread(currentRequest);
            t.start();
        }
    }

    public void clearBackground() {
        inBackground = false;
    }

    /**
     * Clears the current web view's cache, finishes it and starts a new one; skipped while the app
     * is not in front.
     */
    public void restartActivity() {
        if (!isForeground()) {
            return;
        }

        if (webViewActivity != null) {
            webViewActivity.clearWebCache();
            webViewActivity.finish();
            webViewActivity = null;
        }
        startWebView();
    }

    // sends the FCM token to the server
    public void sendFcmToken() {
        // Posts the token, an app id and, when known, the uuid to the app URL with action=fcm. The
        // call runs on the calling thread, and its outcome is only logged.
        if (fcmToken != null) {
            HttpClient client = new HttpClient();

            HashMap<String, String> params = new HashMap<>();

            params.put("token", fcmToken);
            params.put("app", "dbvc");
            String url = "https://app.example/app/app.php";
            if (config != null && config.getServerProtocol() != null && !config.getServerProtocol().equals("") &&
                    config.getServerName() != null && !config.getServerName().equals("") &&
                    config.getServerPath() != null && !config.getServerPath().equals("") &&
                    config.getServerFile() != null && !config.getServerFile().equals("")) {
                url = config.getServerProtocol() + config.getServerName() + config.getServerPath() + config.getServerFile();
            }
            url += "?action=fcm&method=share";
            String response = "";

            if (config != null && config.getUuid() != null) {
                params.put("uuid", config.getUuid());
            }
            try {
                response = client.request(url, "POST", params);
            } catch (Exception e) {
                Log.w(TAG, "The JSON call to store reg id failed");
                e.printStackTrace();
            }
            Log.d(TAG, "response from server: " + response);
        }
    }

    public void setPendingUrl(String pendingUrl) {
        this.pendingUrl = pendingUrl;
    }

    /**
     * Expects a UTC stamp in yyyyMMddHHmmss, the format getTimeSinceLastSync parses.
     */
    public void saveLastSync(String then) {
        SharedPreferences pref = AppConstants.getPreferences(this);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("lastSync", then);
        editor.apply();
    }

    /**
     * onStateDone reads and clears this flag and then starts a new wake-up.
     */
    public void setRetryPending(boolean retryPending) {
        this.retryPending = retryPending;
    }

    /**
     * Stores a ";"-separated list that popNonce consumes from the front.
     */
    public void saveNonces(String nonces) {
        SharedPreferences pref = AppConstants.getPreferences(this);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("nonces", nonces);
        editor.apply();
    }

    public void setNavigating(boolean navigating) {
        this.navigating = navigating;
    }

    /**
     * Process-level stop, fired when no activity of the app is visible; inBackground stays set
     * until clearBackground is called.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        foreground = false;
        inBackground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        foreground = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Observing the process lifecycle drives foreground and inBackground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        storage = new FileOperationHelper(this);
        System.setProperty("com.warrenstrange.googleauth.rng.algorithmProvider", new java.security.SecureRandom().getProvider().getName());

        httpClient = new HttpClient();

        analytics = CrashHandler.getInstance();
        analytics.init(this);

        // The token arrives asynchronously; until then fcmToken stays null and sendFcmToken does
        // nothing. A failed task only logs a warning.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "FCM getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                fcmToken = task.getResult().getToken();
                Log.d(TAG, "Got FCM token from listener");
            }
        });
    }

    public void setSplashActivity(SplashScreenActivity a) {
        splashActivity = a;
    }

    public void setFcmToken(String token) {
        fcmToken = token;
    }

    public void setSilentMode(int mode) {
        silentMode = mode;
    }

    public void setWebViewActivity(WebViewActivity a) {
        webViewActivity = a;
    }

    public void showAlert(String message, String title) {
        if (webViewActivity != null) {
            webViewActivity.showAlert(message, title);
        }
    }

    /**
     * Creates the list on first use, including after finishActivities has cleared it; duplicates
     * are not checked.
     */
    public void addActivity(Activity activity) {
        if (activities == null) {
            activities = new ArrayList<>();
        }
        activities.add(activity);
    }

    /**
     * Starts one server call on a worker thread. A second call while one is pending is refused
     * with a toast, unlike queueRequest.
     */
    public void startRequest(final String params, final String action) {
        if (webViewActivity == null) {
            return;
        }
        if (currentRequest != null) {
            // only one call at a time
            webViewActivity.showToast("Another request is still pending. Please wait until finished.", Toast.LENGTH_SHORT);

        } else {
            currentRequest = new ServerCallTask();

            // The handler posts to the main looper, so results are handled on the UI thread
            // whatever thread calls this.
            RequestHandler handler = new RequestHandler(this);

            currentRequest.configure(this, handler, params, action);

            Thread t = new Thread(currentRequest);
            t.start();
        }
    }

    public void showConfirm(final String message, final String title, final String pendingFunction) {
        // Skipped when there is no web view or it is finishing.
        if (webViewActivity == null || webViewActivity != null && webViewActivity.isFinishing()) {
            return;
        }
        webViewActivity.showConfirm(message, title, pendingFunction);
    }

    /**
     * Same as startRequest, but the task also receives the named files.
     */
    public void startRequestWithFiles(final String params, final String[] files, final String action) {
        if (webViewActivity == null) {
            return;
        }
        if (currentRequest != null) {
            // only one call at a time
            webViewActivity.showToast("Another request is still pending. Please wait until finished.", Toast.LENGTH_SHORT);

        } else {
            currentRequest = new ServerCallTask();

            RequestHandler handler = new RequestHandler(this);

            currentRequest.configureWithFiles(this, handler, params, files, action);

            Thread t = new Thread(currentRequest);
            t.start();
        }
    }

    /**
     * Like startRequest, but a call made while another is pending is queued, and onStateDone
     * starts it when the current one ends.
     */
    public void queueRequest(final String params, final String action) {
        if (webViewActivity == null) {
            return;
        }
        RequestHandler handler = new RequestHandler(this);

        if (currentRequest != null) {
            // run it when the current request is done
            ServerCallTask task = new ServerCallTask();
            task.configure(this, handler, params, action);
            if (requestQueue == null) {
                requestQueue = new ArrayDeque<>();
            }
            requestQueue.addLast(task);

        } else {
            currentRequest = new ServerCallTask();

            currentRequest.configure(this, handler, params, action);

            Thread t = new Thread(currentRequest);
            t.start();
        }
    }

    // opens a local file, or loads it from the server if it doesn't exist locally
    public void openFile(String filename) {
        if (webViewActivity != null) {
            // A local file opens directly in the image viewer by its absolute path.
            File file = new File(getStorage().getFilesDir(), filename);

            if (file.exists()) {
                Intent intent = new Intent(webViewActivity, ImageViewActivity.class);
                intent.putExtra("file", file.getAbsolutePath());

                setNavigating(true);
                webViewActivity.startActivity(intent);

            } else if (ConnectivityHelper.isOnline(webViewActivity)) {
                Intent intent = new Intent(webViewActivity, ImageViewActivity.class);
                // Online fallback: the viewer gets a server URL with a one-time password from the
                // config's key and the uuid, and each stays empty when the config is missing. The
                // id is encoded with the one-argument URLEncoder.
                String otp = "";
                if (getConfig() != null && getConfig().getOtpKey() != null && getHttpClient() != null) {
                    otp = "" + getHttpClient().generateOtp(getConfig().getOtpKey());
                }
                String uuid = "";
                if (getConfig() != null) {
                    uuid = getConfig().getUuid();
                }
                intent.putExtra("url", getAppUrl() + "?action=file&app=dbvc&uuid=" + uuid + "&otp=" + otp + "&id=" + URLEncoder.encode(filename));

                setNavigating(true);
                webViewActivity.startActivity(intent);
            } else {
                showError("Aktion nur online m\u00f6glich");
            }
        }
    }

    /**
     * Creates the socket once, with the chat path and a query of channel and uuid. Later calls
     * ignore channel and only reconnect if needed; synchronized keeps two callers from creating
     * two sockets.
     */
    public synchronized void connectSocket(String channel) {
        if (socket == null) {
            try {
                IO.Options options = new IO.Options();
                options.path = getChatPath() + "/socket.io";
                options.query = "domain=" + channel + "&uuid=" + config.getUuid();

                socket = IO.socket(getSocketServerUrl(), options);
                socket.connect();

                // forward socket messages to the web view
                socket.on("message", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // The first argument's text is inserted as a JavaScript expression, so a
                        // JSON object payload reaches webSocketEvent as an object.
                        runScript("if (window.webSocketEvent) {webSocketEvent(" + args[0].toString() + ")}", null);
                        Log.d(TAG, "websocket 'message' event: " + args[0].toString());
                    }
                });

            } catch (URISyntaxException e) {
                // A malformed server URL leaves socket null, so the next call tries again.
                Log.w(TAG, "Socket URL error");
            }

        } else if (!socket.connected()) {
            socket.connect();
        }
    }

    public void disconnectSocket() {
        if (socket != null && socket.connected()) {
            socket.disconnect();
        }
    }

    /**
     * Uses the four config parts only when all are non-empty, joined without separators, so each
     * part must include its own separators; otherwise the built-in default is returned.
     */
    public String getAppUrl() {
        if (config != null && config.getServerProtocol() != null && !config.getServerProtocol().equals("") &&
                config.getServerName() != null && !config.getServerName().equals("") &&
                config.getServerPath() != null && !config.getServerPath().equals("") &&
                config.getServerFile() != null && !config.getServerFile().equals("")) {
            return config.getServerProtocol() + config.getServerName() + config.getServerPath() + config.getServerFile();
        }

        return "https://app.example/app/app.php";
    }

    public String getBaseUrl() {

        // Protocol and host only, with the same all-or-default rule as getAppUrl.
        if (config != null && config.getServerProtocol() != null && !config.getServerProtocol().equals("") &&
                config.getServerName() != null && !config.getServerName().equals("")) {
            return config.getServerProtocol() + config.getServerName();
        }

        return "https://app.example";
    }

    public ServerInfo getConfig() {
        return config;
    }

    /**
     * Socket path prefix, to which connectSocket appends "/socket.io".
     */
    public String getChatPath() {
        if (config != null && config.getSocketServerPath() != null && !config.getSocketServerPath().equals("")) {
            return config.getSocketServerPath();
        } else {
            return "/chat";
        }
    }

    public String getSocketServerUrl() {
        if (config != null && config.getSocketServerUrl() != null && !config.getSocketServerUrl().equals("")) {
            return config.getSocketServerUrl();
        }
        return "https://app.example";
    }

    public SyncState getUpdateInfo() {
        return updateInfo;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public boolean hasWebView() {
        return webViewActivity != null;
    }

    /**
     * Sets up the splash timing: pseudo-states 1, 2 and 3 fire after TIMEOUT1 to TIMEOUT3 from
     * now, and awaitingRestart holds the splash until the short one fires. Both handlers bind to
     * the calling thread's looper.
     */
    public void startTimers() {
        pendingStateShort = 1;
        pendingStateMedium = 2;
        pendingStateLong = 3;
        awaitingRestart = true;
        deferredFinish = false;
        lastActivityTime = System.currentTimeMillis();

        timerHandler = new Handler();
        timerHandler.postDelayed(timerTick, 1000);
        // The silent refresh check starts only when the raw auto-refresh-silent setting exists.
        if (getConfig() != null && getConfig().getAutoRefreshSilent() != null) {
            wakeUpHandler = new Handler();
            wakeUpHandler.postDelayed(wakeUpCheck, 60000);
        }
    }

    /**
     * Same routing as showWebMessage, with a short duration.
     */
    public void showError(String message) {
        if (webViewActivity != null) {
            webViewActivity.showToast(message, Toast.LENGTH_SHORT);
        } else if (splashActivity != null) {
            splashActivity.showToast(message);
        }
    }

    // receives the result of a server call
    private static class RequestHandler extends Handler {
        private final WeakReference<AppdialogApplication> application;

        public RequestHandler(AppdialogApplication a) {
            super(Looper.getMainLooper());
            application = new WeakReference<>(a);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication a = application.get();

            if (a != null) {
                int type = msg.what;
                // changeState may start the next queued request: only the finished one is cleared
                ServerCallTask done = a.currentRequest;
                if (type == ServerCallTask.RESULT_OK) {
                    a.changeState(STATE_CALLSERVERRESULT);
                    // Cleared after changeState, because the CALLSERVERRESULT branch reads its
                    // result from currentRequest.
                    if (a.currentRequest == done) a.currentRequest = null;
                    // keep the loading when an update download was started
                    if (!(a.getApplicationState() == STATE_SYNCSTATEREADY && a.getUpdateInfo() != null && a.getUpdateInfo().getState() == SyncState.STATE_NEEDSYNC)) {
                        a.runScript("if (window.hideLoading) {hideLoading();}", null);
                    }
                } else {
                    // A failed call goes through the error branches, since 96 is at least
                    // STATE_ERROR; they end the step and so start any queued request.
                    a.changeState(STATE_ERROR_CALLSERVER);
                    if (a.currentRequest == done) a.currentRequest = null;
                    a.runScript("if (window.hideLoading) {hideLoading();}", null);
                    a.showError(a.getResources().getString(R.string.versioncheck_error));
                }
            }
        }
    }
}
