/*
 * Registers one listener with each enabled provider, GPS first and then network, and on every fix
 * hands the callback the previous fix and its time together with the new ones. The previous pair
 * lives in fields that both providers' fixes share. requestLocation sets the callback the listener
 * calls, and stop() removes that one listener from every provider at once.
 */
package com.synoza.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.location.LocationListenerCompat;

/**
 * Asks the GPS and the network provider, where enabled, for location updates and passes each to
 * the callback on the main thread until stop() is called. Needs the location permission.
 */
public class LocationRequester {

	private final LocationManager locationManager;
	private LocationCallback callback;
	private Location lastLocation;
	private long lastTime;

	private final LocationListenerCompat listener = new LocationListenerCompat() {
		@Override
		public void onLocationChanged(@NonNull Location location) {
			long now = System.currentTimeMillis();
			// The old values are read before the fields are overwritten; in the other order the
			// callback would get the new fix twice. On the first fix they are null and 0.
			Location oldLocation = lastLocation;
			long oldTime = lastTime;
			lastLocation = location;
			lastTime = now;
			callback.onLocationChanged(oldLocation, oldTime, location, now);
		}
	};

	public LocationRequester(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocation(LocationCallback callback) {
		this.callback = callback;
		String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
		for (String provider : providers) {
			if (locationManager.isProviderEnabled(provider)) {
				// A minimum time and distance of 0 ask for every update the provider has.
				locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
			}
		}
	}

	public void stop() {
		locationManager.removeUpdates(listener);
	}
}
