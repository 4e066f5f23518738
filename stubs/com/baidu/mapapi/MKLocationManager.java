// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves.
// Location comes from the host's android.location.LocationManager (GPS and network providers),
// delivered on the main thread, the last known fix too (posted, as a device reports it).
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class MKLocationManager {
	private final LocationManager manager;
	private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();

	MKLocationManager(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(final LocationListener listener) {
		android.location.LocationListener hostListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, hostListener);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				manager.requestLocationUpdates(provider, 1000, 0, hostListener, Looper.getMainLooper());
				final Location last = manager.getLastKnownLocation(provider);
				if (last != null) {
					// reported later on the main thread, as a device does, not inside this call
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							if (listeners.containsKey(listener)) {
								listener.onLocationChanged(last);
							}
						}
					});
				}
			} catch (Exception e) {
				// provider missing or not permitted
			}
		}
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener hostListener = listeners.remove(listener);
		if (hostListener != null) {
			manager.removeUpdates(hostListener);
		}
	}
}
