// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves.
// Reverse geocoding goes to the host's android.location.Geocoder; the result comes back through
// onGetAddrResult on the main thread, with error 100 when there is no address.
package com.baidu.mapapi;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class MKSearch {
	public static final int ERROR_NO_ADDRESS = 100;
	private BMapManager manager;
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.manager = manager;
		this.listener = listener;
		return true;
	}

	public int reverseGeocode(final GeoPoint point) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				MKAddrInfo info = null;
				try {
					List<Address> list = new Geocoder(manager.context, Locale.CHINA).getFromLocation(
							point.getLatitudeE6() / 1e6, point.getLongitudeE6() / 1e6, 1);
					if (list != null && !list.isEmpty()) {
						Address address = list.get(0);
						info = new MKAddrInfo();
						info.geoPt = point;
						info.addressComponents.province = address.getAdminArea();
						info.addressComponents.city = address.getLocality();
						info.addressComponents.district = address.getSubLocality();
						info.addressComponents.street = address.getThoroughfare();
						info.addressComponents.streetNumber = address.getSubThoroughfare();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final MKAddrInfo result = info;
				handler.post(new Runnable() {
					public void run() {
						listener.onGetAddrResult(result, result != null ? 0 : ERROR_NO_ADDRESS);
					}
				});
			}
		}.start();
		return 0;
	}
}
