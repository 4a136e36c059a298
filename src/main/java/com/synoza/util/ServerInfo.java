/*
 * Holds one set of app configuration values read from an info.xml document, plus loaders that get
 * it from a local directory or the bundled app/info.xml asset. Each loader passes a stream to
 * XmlParser.parseServerInfo, which creates instances and fills them through the setters, and keeps
 * only the first entry parsed. Numeric settings are stored as text and converted on request by the
 * *Value getters. Those getters yield null instead of throwing when the text is missing or not a
 * whole number.
 */
package com.synoza.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.TextView;

import de.appdialog.dbvc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

public class ServerInfo {
	private static final String LOG_TAG = "ServerXMLInfo";
	private String app;
	private String askUmts;
	private String askWifi;	
	private String autoRefresh;
	private String autoRefreshSilent;
	private String date;
	private String full;
	private String gcm;
	/**
	 * Defaults to false; only setHideSoftButtons changes it, and only ever to true.
	 */
	private boolean hideSoftButtons;
	private String lazyLoad;
	private String path;
	private String offlineRetention;
	private String serverFile;
	private String serverName;
	private String serverPath;
	private String serverProtocol;	
	private String socketServerPath;
	private String socketServerUrl;
	private String type;
	private String url;
	private String user;
	private String uuid;
	private String wakeupRefresh;
	private String otpKey;

	public ServerInfo(){
	}
	
	/**
	 * Reads info.xml from the given directory and returns null when that file does not exist, so
	 * it never falls back to the asset in that case. Any exception while opening or parsing is
	 * printed and also yields null.
	 */
	public static ServerInfo loadFromLocalFile(Context appContext, File local) {
		ServerInfo result = null;
		 try {
			File file = new File(local, "info.xml");			  
		  	if (file.exists()) {
		  		Log.d(LOG_TAG, "local info.xml exists");
		  		InputStream in = new FileInputStream(file);	
				List<ServerInfo> info = XmlParser.parseServerInfo(in, "info");
				// If the local parse yields null, the bundled asset is parsed instead, opened in
				// streaming access mode.
				if (info == null) {
					in = appContext.getAssets().open("app/info.xml", AssetManager.ACCESS_STREAMING);
					info = XmlParser.parseServerInfo(in, "info");
					// get(0) on an empty list throws IndexOutOfBoundsException, which the catch
					// turns into a null result; entries after the first are ignored.
					result = info.get(0);
					Log.d(LOG_TAG, "local assert info: "+info.toString());
				} else {
					result = info.get(0);
				}
				Log.d(LOG_TAG, "local info: " + info.toString());
		  	}
		  }catch (Exception e) {
		      e.printStackTrace();
		  }	
		 return result;
	}
	
	/**
	 * Returns the first entry of the bundled app/info.xml, or null when the asset cannot be opened
	 * or parsed or holds no entry.
	 */
	public static ServerInfo loadFromAssets(Context appContext) {
		ServerInfo result = null;
		 try {
			   InputStream in = appContext.getAssets().open("app/info.xml");
				List<ServerInfo> info = XmlParser.parseServerInfo(in, "info");
				result = info.get(0);
				Log.d(LOG_TAG, "local assert info: "+info.toString());
		  }catch (Exception e) {
		      e.printStackTrace();
		  }	
		 return result;
	}
	
	
	public void setApp(String app) {
		this.app = app;
	}
	
	 public void setAskUmts(String askUmts) {
		 this.askUmts = askUmts;
	 }
	 
	 public void setAskWifi(String askWifi) {
		 this.askWifi = askWifi;
	 }	 
	 
	 public void setAutoRefresh(String autoRefresh) {
		 this.autoRefresh = autoRefresh;
	 }
	 
	 public void setAutoRefreshSilent(String autoRefreshSilent) {
		 this.autoRefreshSilent = autoRefreshSilent;
	 }
	 
	 public void setDate(String date) {
		 this.date = date;
	 }
	 
	 public void setGcm(String gcm) {
		 this.gcm = gcm;
	 }
	 /**
	  * Only the exact lowercase text "true" sets the flag; null, "TRUE" or "1" leave it unchanged.
	  * Nothing clears it, so a later call with "false" keeps it true.
	  */
	 public void setHideSoftButtons(String hide) {
		 if (hide != null) {
		 	if (hide.equals("true")) hideSoftButtons = true;
		 }
	 }
	 public void setLazyLoad(String lazyLoad) {
		 this.lazyLoad = lazyLoad;
	 }
	 
	 public void setFull(String full) {
		 this.full = full;
	 }
	 public void setOfflineRetention(String offlineRetention) {
		 this.offlineRetention = offlineRetention;
	 }
	 public void setOtpKey(String otpKey) {
		 this.otpKey = otpKey;
	 }
	 public void setPath(String path) {
		 this.path = path;
	 }

	 public void setServerFile(String serverFile) {
		 this.serverFile = serverFile;
	 }
	 public void setServerName(String serverName) {
		 this.serverName = serverName;
	 }
	 public void setServerPath(String serverPath) {
		 this.serverPath = serverPath;
	 }
	 public void setServerProtocol(String serverProtocol) {
		 this.serverProtocol = serverProtocol;
	 }
	 public void setSocketServerUrl(String url) {
		 this.socketServerUrl = url;
	 }
	 public void setSocketServerPath(String path) {
		 this.socketServerPath = path;
	 }
	 public void setType(String type) {		 
		 this.type = type;
	 }
	
	 public void setUrl(String url) {
		 this.url = url;
	 }
	
	 public void setUser(String user) {
		 this.user = user;
	 }
	
	 public void setUuid(String uuid) {
		 this.uuid = uuid;
	 }
	 
	 public void setWakeupRefresh(String wakeupRefresh) {
		 this.wakeupRefresh = wakeupRefresh;
	 }

	public String getApp() {
		return app;
	}
	
	/**
	 * Long.parseLong throws NumberFormatException for null or non-numeric text; it is swallowed,
	 * so the result is null. For example "30" gives 30, while " 30" or "30s" give null.
	 */
	public Long getAskUmtsValue() {
		Long value = null;
		try {
			value = Long.parseLong(this.askUmts);
		} catch (Exception e) {			
		}
		return value;
	}

	public Long getAskWifiValue() {
		Long value = null;
		try {
			value = Long.parseLong(this.askWifi);
		} catch (Exception e) {			
		}
		return value;
	}	
	/**
	 * Same conversion as getAskUmtsValue; getAutoRefreshSilentValue, getOfflineRetentionValue and
	 * getWakeupRefreshValue apply it to their own fields.
	 */
	public Long getAutoRefreshValue() {
		Long value = null;
		try {
			value = Long.parseLong(this.autoRefresh);
		} catch (Exception e) {			
		}
		return value;
	}
	
	public String getAutoRefreshSilent() {
		return this.autoRefreshSilent;
	}
	
	public Long getAutoRefreshSilentValue() {
		Long value = null;
		try {
			value = Long.parseLong(this.autoRefreshSilent);
		} catch (Exception e) {			
		}
		return value;
	}
	
	public String getDate() {
		return date;
	}
	public String getGcm() {
		return gcm;
	}
	public boolean isHideSoftButtons() {
		return this.hideSoftButtons;
	}
	
	public String getLazyLoad() {
		return lazyLoad;
	}
	
	public String getFull() {
		return full;
	}
	
	/**
	 * A local info.xml wins when present, with the asset as fallback when its parse yields null.
	 * Without a local file the asset is read and a non-null liveView shows the copy_asset_files
	 * string. It neither reads nor changes this instance, and failures are printed and return
	 * null.
	 */
	public ServerInfo loadLocalOrAssets(Context appContext, File local, TextView liveView) {
		ServerInfo result = null;
		 try {
			 File file = new File(local, "info.xml");			  
		  	if (file.exists()) {
		  		Log.d(LOG_TAG, "local info.xml exist");
		  		InputStream in = new FileInputStream(file);	
				List<ServerInfo> info = XmlParser.parseServerInfo(in, "info");
				if (info == null) {
					in = appContext.getAssets().open("app/info.xml", AssetManager.ACCESS_STREAMING);
					info = XmlParser.parseServerInfo(in, "info");
					result = info.get(0);
					Log.d(LOG_TAG, "local assert infor: "+info.toString());
				} else {
					result = info.get(0);
				}
				Log.d(LOG_TAG, "local infor: " + info.toString());
		  	}
		  	else {
			   InputStream in = appContext.getAssets().open("app/info.xml");
				List<ServerInfo> info = XmlParser.parseServerInfo(in, "info");
				result = info.get(0);
				Log.d(LOG_TAG, "local assert infor: "+info.toString());
				if (liveView != null)
					liveView.setText(R.string.copy_asset_files);
		  	}
		  }catch (Exception e) {
		      e.printStackTrace();
		  }	
		 return result;
	}
	
	public String getOfflineRetention() {
		return this.offlineRetention;
	}
	public Long getOfflineRetentionValue() {
		Long value = null;
		try {
			value = Long.parseLong(this.offlineRetention);
		} catch (Exception e) {			
		}
		return value;
	}
	public String getOtpKey() {
		return this.otpKey;
	}
	public String getServerFile() {
		return this.serverFile;
	}
	public String getServerName() {
		return this.serverName;
	}
	public String getServerPath() {
		return this.serverPath;
	}
	public String getServerProtocol() {
		return this.serverProtocol;
	}
	public String getSocketServerPath() {
		return this.socketServerPath;
	}
	public String getSocketServerUrl() {
		return this.socketServerUrl;
	}
	public String getUser() {
		return this.user;
	}
	public String getUuid() {
		return this.uuid;
	}
		
	public Long getWakeupRefreshValue() {
		Long value = null;
		try {
			value = Long.parseLong(this.wakeupRefresh);
		} catch (Exception e) {			
		}
		return value;
	}
	/**
	 * Joins ten fields with newlines for logging; unset fields print as null, and the server,
	 * socket and refresh settings are left out.
	 */
	@Override
	public String toString() {
		return path+"\n"+type+"\n"+date+"\n"+uuid+"\n"+app+"\n"+full+"\n"+url+"\n"+gcm+"\n"+user+"\n"+offlineRetention;
	}
	
}
