/*
 * Catches uncaught exceptions app-wide, shows a crash toast, posts a report of package and Build
 * fields plus the stack trace to the backend, then hands the exception to the previously installed
 * handler. init must run first: it stores the application used for the toast, the resources and
 * the report URL, and installs the singleton as the default handler. ReportSender is the shared
 * upload path, run synchronously during a crash and on a new thread for reportError.
 */
package com.synoza.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.synoza.appdialog.AppdialogApplication;

import de.appdialog.dbvc.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "crashHandler";

	private static CrashHandler instance = new CrashHandler();

	private AppdialogApplication app;

	/**
	 * Shared across calls; put overwrites existing names, so collecting again keeps one entry per
	 * key.
	 */
	private Map<String, String> deviceInfo = new HashMap<String, String>();

	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void collectDeviceInfo(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

			if (pi != null) {
				String versionName = (pi.versionName == null) ? "null" : pi.versionName;
				String versionCode = pi.versionCode + "";

				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				// Build's fields are static, so the object passed to get is ignored.
				deviceInfo.put(field.getName(), field.get("").toString());
				Log.d(TAG, field.getName() + ":" + field.get(""));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {

				e.printStackTrace();
			}
		}
	}

	public void handleCrash(final Throwable ex) {
		Long startTime = System.currentTimeMillis();
		try {
			// The toast runs on a fresh thread that prepares its own Looper, because the crashing
			// thread can't be relied on to run its message loop; loop never returns, so that
			// thread lives until the process ends.
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					Toast.makeText(app,
							app.getResources().getString(R.string.app_crashed) ,
							Toast.LENGTH_LONG).show();
					Looper.loop();
				}
			}.start();
		} catch (Exception exc) {
		}
		collectDeviceInfo(app);

		// Lifts StrictMode on the crashing thread so the synchronous network upload below is
		// allowed even on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		String report = "";
		for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
			report += entry.getKey() + "=" + entry.getValue() + "\n";
		}
		report += "\n\n====\n\n";
		report += Log.getStackTraceString(ex);

		ReportSender reportSender = new ReportSender();
		reportSender.setMessage("Crash:\n"+report);// For errors triggered by java code
		// Called directly, not on a thread, so the report is sent before the exception is passed
		// on.
		reportSender.run();

		Long elapsedTime = System.currentTimeMillis() - startTime;
		// Pads crash handling to about three seconds so the toast stays visible: if sending took
		// 1200 ms this sleeps 1800 ms, and it doesn't sleep at all when sending took 3000 ms or
		// more.
		Long sleepTime = 3000 - elapsedTime;
		if(sleepTime>0){
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
			}
		}
	}

	public void init(AppdialogApplication app) {
		this.app = app;
		// Saved before being replaced so uncaughtException can chain to it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void reportError(String message) {
		ReportSender reportSender = new ReportSender();
		reportSender.setMessage("Error:\n"+message);
		// Runs on its own thread so the caller is not blocked by the upload.
		new Thread(reportSender).start();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		handleCrash(ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {// for closing
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(2);
		}
	}

	public class ReportSender implements Runnable {

		private String message;

		public void setMessage(String message) {
			this.message = message;
		}

		@Override
		public void run() {
			HttpClient httpClient = new HttpClient();
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("log", message);
			params.put(AppConstants.PARAM_APP, "your-app-id");
			params.put(AppConstants.PARAM_OS_VERSION, AppConstants.VALUE_OS_VERSION);
			params.put(AppConstants.PARAM_APP_VERSION, AppConstants.APP_VERSION);
			// Falls back to a fixed URL only when init has not set app; the action is always
			// crashlog.
			String url = (app != null ? app.getAppUrl() : "https://dev1.backend.example/app/app.php") + "?" + AppConstants.PARAM_ACTION + "=" + AppConstants.PARAM_ACTION_CRASHLOG;
			try {
				httpClient.sendRequest(url, "POST", params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

	}
}
