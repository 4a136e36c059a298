/*
 * Sorts the active network into fast or slow from NetworkInfo. No connectivity service, no active
 * network and a network that is not connected all count as slow.
 */
package com.synoza.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

	/**
	 * A connection is fast on wifi and ethernet, and on a mobile network of the 3G generation or
	 * later. 2G mobile networks and a mobile network of unknown type are slow.
	 *
	 * @return true if the network in use is fast, false if it is slow or there is none
	 */
	public static boolean isFastConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		// NetworkInfo names the mobile network type on every Android version, without the phone
		// state permission
		// noinspection deprecation
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return false;
		}
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_ETHERNET:
				return true;
			case ConnectivityManager.TYPE_MOBILE:
				// Only the subtypes listed here are slow. Any other subtype reaches default and is
				// reported fast, including one this switch does not name.
				switch (info.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_IDEN:
					case TelephonyManager.NETWORK_TYPE_GSM:
						return false;
					default:
						return true;
				}
			// Any other network type, such as Bluetooth or VPN, is reported slow.
			default:
				return false;
		}
	}
}
