/*
 * Connects to the map SDK's manager with the app key, subscribes to location updates and keeps the
 * latest fix as integer microdegrees for getLatitude and getLongitude. initLocation must run
 * before any fix can arrive, and closeLocation unregisters the listener and tears the manager
 * down. The general listener only logs network and permission states, and the search listener only
 * logs the city and district of a successful address lookup.
 */
package com.belbevik.paike.data;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKGeocoderAddressComponent;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;

public class BaiduGeocodeInfo {
	/**
	 * Microdegrees: degrees times one million, truncated toward zero by the int cast; both stay 0
	 * until the first fix arrives.
	 */
	int latitude, longitude;
	BMapManager mapManager;
	MKSearch mapSearch;
	String TAG = "MapInfo";

	Location mLocation;

	MKGeneralListener mGeneralListener = new MKGeneralListener() {
		@Override
		public void onGetNetworkState(int iError) {
			Log.d(TAG, "onGetNetworkState error is " + iError);
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.d(TAG, "onGetPermissionState error: " + iError);
			if (iError == 300)
				Log.d(TAG, "map key error");
		}
	};

	// 位置监听器
	LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				// For example 39.915 degrees becomes 39915000; even 180 degrees (180000000) fits
				// well within an int.
				setLatitude((int) (location.getLatitude() * 1e6));
				setLongitude((int) (location.getLongitude() * 1e6));
				Log.e(TAG, "" + latitude + "--" + longitude);
			}
		}
	};

	MKSearchListener mSearchListener = new MKSearchListener() {
		@Override
		public void onGetAddrResult(MKAddrInfo result, int iError) {
			// Only a zero error code is read; for any other code the result is left untouched.
			if (iError == 0) {
				MKGeocoderAddressComponent address = result.addressComponents;
				Log.e(TAG, "" + address.city + "-- " + address.district);
			}

		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int iError) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int iError) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result,
				int iError) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result,
				int iError) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result,
				int iError) {
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult result, int iError) {
		}

		@Override
		public void onGetRGCShareUrlResult(String url, int iError) {
		}
	};

	public int getLatitude() {
		return latitude;
	}

	public void setLatitude(int latitude) {
		this.latitude = latitude;
	}

	public int getLongitude() {
		return longitude;
	}

	public void setLongitude(int longitude) {
		this.longitude = longitude;
	}

	/**
	 * Does nothing once a manager exists, so repeated calls don't register the listener twice; the
	 * key and general listener are given before start, and the search object is bound to the
	 * started manager.
	 */
	public void initLocation(Context context) {
		if (mapManager == null) {
			mapManager = new BMapManager(context);
			if (mapManager != null) {
				mapManager.init(Globle.BAIDU_MAP_KEY, mGeneralListener);
				mapManager.getLocationManager().requestLocationUpdates(
						mLocationListener);
				mapManager.start();
				if (mapSearch == null) {
					mapSearch = new MKSearch();
					mapSearch.init(mapManager, mSearchListener);
				}
			}
		}
	}

	/**
	 * The listener is removed before stop and destroy; clearing the field lets a later
	 * initLocation build a fresh manager.
	 */
	public void closeLocation() {
		if (mapManager != null) {
			mapManager.getLocationManager()
					.removeUpdates(mLocationListener);
			mapManager.stop();
			mapManager.destroy();
			mapManager = null;
		}
	}
}
