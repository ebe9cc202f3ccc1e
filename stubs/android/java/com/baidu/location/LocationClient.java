// Stand-in for the Baidu location SDK's LocationClient (no registry serves it): while started it reports the
// position of Android's LocationManager (GPS or network provider) to its listeners.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private LocationManager mManager;
	private List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;
	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			report(location);
		}
	};

	public LocationClient(Context context) {
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	private List<String> providers() {
		List<String> list = new ArrayList<String>();
		if (mOption.mode != LocationClientOption.LocationMode.Battery_Saving) {
			list.add(LocationManager.GPS_PROVIDER);
		}
		if (mOption.mode != LocationClientOption.LocationMode.Device_Sensors) {
			list.add(LocationManager.NETWORK_PROVIDER);
		}
		list.retainAll(mManager.getAllProviders());
		return list;
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		Location last = null;
		for (String provider : providers()) {
			mManager.requestLocationUpdates(provider, mOption.scanSpan, 0, mLocationListener, Looper.getMainLooper());
			if (last == null) {
				last = mManager.getLastKnownLocation(provider);
			}
		}
		if (last != null) {
			final Location location = last;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					report(location);
				}
			});
		}
	}

	public void stop() {
		if (mStarted) {
			mStarted = false;
			mManager.removeUpdates(mLocationListener);
		}
	}

	private void report(Location location) {
		if (!mStarted) {
			return;
		}
		BDLocation bdLocation = new BDLocation(location);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(bdLocation);
		}
	}
}
