/*
 * Asks the server whether the local app content is current and holds the answer. startSync
 * launches a background thread that sends identity and ServerInfo values as GET parameters and
 * stores any nonce cookie. XmlParser.parseSyncState then writes the response into this same object
 * through its setters. The thread sets one of the STATE_ constants and posts MSG_DONE to a
 * Handler, which tells the application object the sync state is ready; callers read the getters
 * after that notice.
 */
package com.synoza.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SyncState {
	public static final int MSG_DONE = 0;	
	public static final int STATE_ERROR = 4;
	public static final int STATE_PENDING = 0;	
	public static final int STATE_INSYNC = 1;
	public static final int STATE_NEEDSYNC = 2;
	public static final int STATE_OFFLINE = 3;	
	public static final int STATE_SOCKETERROR = 5;
	private AppdialogApplication app;
	private String error;
	private String expandSize;
	private String force;
	private String landingPage;
	private String path;
	private String script;
	private String secret;
	private String size;
	private String sha1;
	/**
	 * Built with Handler's no-argument form, so it posts to the Looper of the thread that
	 * constructs this object; that thread must have a Looper, such as the main thread.
	 */
	private final SyncHandler handler;
	private int state;
	private String type;
	private static final String LOG_TAG = "SyncState";
	public SyncState(AppdialogApplication app) {
		this.app= app;
		this.state = STATE_PENDING;
		this.handler = new SyncHandler(app);
	}
	
	/**
	 * Holds the application object only through a WeakReference, so a queued message does not keep
	 * it reachable; once it is collected, messages are dropped.
	 */
	private static class SyncHandler extends Handler {
	     private final WeakReference<AppdialogApplication> appRef;

	     public SyncHandler(AppdialogApplication app) {
	    	 appRef = new WeakReference<AppdialogApplication>(app);
	     }
	        
	     @Override
	     @SuppressLint("SetTextI18n")
		 public void handleMessage(Message msg){
	         AppdialogApplication app = appRef.get();
	         int what = msg.what;
	         if(app != null){
	        	 switch(what){
	        	 case MSG_DONE: 
	        		 app.changeState(AppdialogApplication.STATE_SYNCSTATEREADY);	 
	        		 break;	 
	        	 }
	         }
	     }
	}
	
	/**
	 * Inner class that reads and writes the enclosing object's app, handler and state directly.
	 * startSync passes the enclosing object as owner, so the parser fills the same fields that run
	 * inspects afterwards.
	 */
	private final class SyncTask implements Runnable{

		private SyncState owner;
		private ServerInfo info;
		private String syncMode;
		
		public void configure(SyncState owner, ServerInfo info, String syncMode){
			this.owner = owner;
			this.info = info;
			this.syncMode = syncMode;
		}
		
		@Override
		public void run(){
			// Only the error is cleared per run; type, size and the other parsed fields keep
			// earlier values unless this response contains those tags.
			setError(null);
			Map<String, String> params = new HashMap<String, String>();
			boolean online = ConnectivityHelper.isOnline(app);
		    String response = "";
		    // Offline means no request and STATE_OFFLINE, but MSG_DONE is still posted below.
		    if (!online) {
		    	setState(STATE_OFFLINE);	    	
		    } else {
		    try {
				// The UTC time as a 14-digit string, year first down to seconds, is saved before
				// the request, so it is recorded even when the request fails.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				String syncTime = dateFormat.format(new Date());				
				if (app != null)
					app.saveLastSync(syncTime);
				HttpClient http = new HttpClient();
				params.put("app", info.getApp());
				params.put("app_version", "3.2");
				params.put("lfsync", info.getFull());
				params.put("lsync", info.getDate());
				params.put("uuid", info.getUuid());
				params.put("os_version", AppConstants.VALUE_OS_VERSION);
				params.put("os_lang", Locale.getDefault().getLanguage());
				params.put("token", app.getFcmToken());
				// sync_mode, otp, nonce, lazy_load and line are added only when their checks pass;
				// lazy_load is sent only for the values all or nonhtml.
				if (syncMode != null) {
					params.put("sync_mode", syncMode);
				}
				if (app != null && app.getConfig() != null && app.getConfig().getOtpKey() != null) {
					params.put("otp", "" + app.getHttpClient().generateOtp(app.getConfig().getOtpKey()));
				}
				if (app != null) {
					String nonce = app.popNonce();
					if (nonce != null && !nonce.equals("")) {
						params.put("nonce", nonce);
					}
				}
				if (info != null && info.getLazyLoad() != null && (info.getLazyLoad().equals("all") || info.getLazyLoad().equals("nonhtml"))) {
					params.put("lazy_load", ""+info.getLazyLoad());
				}
				if (!NetworkUtils.isFastConnection(app)) {
					params.put("line", "slow");
				}
				response = http.request(app != null ? app.getAppUrl() : "https://dev1.server.example/app/app.php", "GET", params);
				// Store the nonce value the server sends back in the "nonces" cookie
				if (app != null && http.getResponseHeaders() != null && http.getResponseHeaders().containsKey("Set-Cookie")) {
					// Example: the header nonces=a%2Cb; Path=/ loses its prefix to give a%2Cb;
					// Path=/, is cut at the first semicolon to a%2Cb, and is URL-decoded to a,b
					// before saving. Cookies not starting exactly with nonces= are skipped.
					List<String> cookies = http.getResponseHeaders().get("Set-Cookie");
					for (String cookie : cookies) {
						if (cookie != null && cookie.indexOf("nonces=") == 0) {
							String nonces = cookie.substring("nonces=".length());
							if (nonces != null && nonces.indexOf(";") >= 0) {
								nonces = nonces.substring(0, nonces.indexOf(";"));
							}
							nonces = URLDecoder.decode(nonces,"UTF-8");
							app.saveNonces(nonces);
						}
					}
				}
				InputStream responseStream = new ByteArrayInputStream(response.getBytes());
				Log.d(LOG_TAG, "Server response: " + response);
				XmlParser.parseSyncState(owner, responseStream, "response");
				// An error tag means STATE_ERROR; type nop in any letter case means STATE_INSYNC;
				// full or incremental with a size means STATE_NEEDSYNC; anything else is
				// STATE_ERROR. So type Full with size 2048 gives NEEDSYNC, and full without size
				// gives ERROR. A non-numeric size throws NumberFormatException, which the general
				// catch turns into STATE_ERROR.
				if (getError() != null) {
					setState(STATE_ERROR);
				} else {
					if (getType() != null && getType().toLowerCase().equals("nop")) {
						setState(STATE_INSYNC);
					} else if (getType() != null && 
							   (getType().toLowerCase().equals("full") || getType().toLowerCase().equals("incremental")) &&
							    getSizeValue() != null) {
						setState(STATE_NEEDSYNC);
					} else {
						setState(STATE_ERROR);
					}
				}
			} catch (SocketTimeoutException e) {
				// Socket failures get their own state, store no stack trace as error, and are not
				// reported below.
				setState(STATE_SOCKETERROR);
			}
			 catch (SocketException e) {
				 setState(STATE_SOCKETERROR);
			} catch (Exception e) {
				e.printStackTrace();
				String msg = e.getMessage();
				Log.e(LOG_TAG, msg != null ? msg : "Could not get error message");
				setState(STATE_ERROR);
				error = Log.getStackTraceString(e);
			}
		    }
			// Posted on every path and before the error report is built, so the state is already
			// final when the application is notified.
			Message msg = new Message();
			msg.what = MSG_DONE;
			handler.sendMessage(msg);
			// Only STATE_ERROR is reported, with the raw response, each request parameter as a
			// key=value line, and the error text.
			if (getState() == STATE_ERROR) {
				String log = "Sync State failed:\n"+response+"\n";
				for (Map.Entry<String, String> e : params.entrySet()) {
					log += e.getKey()+"="+e.getValue()+"\n";
				}
				log += getError() +"\n";
				app.analytics.reportError(log);
			}			
		}
		
	}
	public String getError() {
		return this.error;
	}
	public Long getExpandSizeValue() {
		Long value = null;
		try {
			value = Long.parseLong(expandSize);
		} catch (Exception e) {			
		}
		return value;
	}

	public String getForce() {
		return force;
	}
	public String getLandingPage() {
		return landingPage;
	}
	public String getPath() {
		return this.path;
	}
	public String getScript() {
		return this.script;
	}
	public String getSecret() {
		return this.secret;
	}
	
	public String getSha1() {
		return sha1;
	}
	
	/**
	 * Unlike getExpandSizeValue, only a missing size gives null; non-numeric text throws
	 * NumberFormatException to the caller.
	 */
	public Long getSizeValue() {
		if (size == null) return null;
		return Long.parseLong(size);
	}
	
	public int getState() {
		return this.state;
	}
	
	/**
	 * Returns at once; each call starts a new thread named syncState, and completion is signalled
	 * only through MSG_DONE.
	 */
	public void startSync(final ServerInfo info, final String syncMode){
		SyncTask task = new SyncTask();
		task.configure(this, info, syncMode);
		Thread thread = new Thread(task, "syncState");
		thread.start();
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * The parser calls setApp, setDate, setFull, setUrl and setUuid for those tags, but the values
	 * are discarded.
	 */
	public void setApp(String app) {

	}
	
	public void setDate(String date) {

	}
	
	public void setError(String error) {
		this.error = error;
	}
	
	public void setExpandSize(String expandSize) {
		this.expandSize = expandSize;
	}
	
	public void setForce(String force) {
		this.force = force;
	}
	
	public void setLandingPage(String landingPage) {
		this.landingPage = landingPage;
	}
	
	public void setFull(String full) {

	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void setScript(String script) {
		this.script = script;
	}
	
	public void setSecret(String secret) {
		this.secret = secret;
	}
	
	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}
	
	public void setSize(String size) {
		this.size = size;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setUrl(String url) {

	}
	public void setUuid(String uuid) {

	}
}
