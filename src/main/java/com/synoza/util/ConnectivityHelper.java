/*
 * Gives static checks of the current network. isOnline asks ConnectivityManager, using the
 * active-network API from Android M on and the older NetworkInfo check below it. isConnected
 * repeats isOnline, and isWifi compares the network type reported by the application.
 */
package com.synoza.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.synoza.appdialog.AppdialogApplication;

/**
 * Answers whether the device uses a network now, and which kind.
 */
public class ConnectivityHelper {

	/**
	 * @return true if the device uses a network now
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as offline.
		if (cm == null) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// An active network that reports capabilities counts as online, without checking
			// whether it reaches the internet.
			return cm.getNetworkCapabilities(cm.getActiveNetwork()) != null;
		}
		// noinspection deprecation
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Below M a network must be both present and connected, so one that is still connecting
		// counts as offline.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Same as isOnline.
	 */
	public static boolean isConnected(Context context) {
		return isOnline(context);
	}

	/**
	 * @return true if the network in use is a wifi
	 */
	public static boolean isWifi(Context context) {
		return AppdialogApplication.getNetworkType(context) == AppdialogApplication.NETWORK_WIFI;
	}
}
