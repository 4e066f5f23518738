// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves.
// The manager hands location to the host's android.location.LocationManager.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	final Context context;
	private MKLocationManager locationManager;

	public BMapManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public boolean init(String key, MKGeneralListener listener) {
		locationManager = new MKLocationManager(context);
		return true;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public void destroy() {
		locationManager = null;
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}
}
