package com.synoza.util;

import android.location.Location;

/**
 * Receives the locations a LocationRequester gets.
 */
public interface LocationCallback {
	/**
	 * @param oldLoc  the location before, null for the first one
	 * @param oldTime when the location before was received (milliseconds since 1970), 0 for the first one
	 * @param newLoc  the new location
	 * @param newTime when the new location was received
	 */
	void onLocationChanged(Location oldLoc, long oldTime, Location newLoc, long newTime);
}
