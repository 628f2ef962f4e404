/*
 * Bridges device location to the native engine. start() launches a BeaconManager scan and
 * subscribes this listener to GPS updates, each update is forwarded as latitude and longitude
 * marked real or mock, and stop() unsubscribes and stops the scan. The location manager is looked
 * up once and kept, while start() creates a fresh BeaconManager every time it is called.
 */
package com.cylalix.liverty.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Feeds GPS fixes to the native engine and runs the beacon scan until stop() is called.
 */
class GeographicLocationManager implements LocationListener {
	private Context	context	= null;
	private LocationManager	mLocationManager	= null;
	private BeaconManager	beaconManager	= null;

	GeographicLocationManager(Context context) {
		this.context = context;
		// Class.cast passes a null service through as null, and start() and stop() both check for
		// that case.
		mLocationManager = LocationManager.class.cast(context.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Returns false when there is no location manager; the beacon scan starts either way.
	 */
	public boolean start() {
		beaconManager = new BeaconManager(context);
		beaconManager.start();
		if(mLocationManager == null) {
			return false;
		}
		// A minimum time and distance of zero ask for every GPS update the provider produces.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		return true;
	}

	void stop() {
		if(mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
		if(beaconManager != null) {
			beaconManager.stop();
			// Clearing the reference makes a second stop() skip the beacon part.
			beaconManager = null;
		}
	}

	@Override public void onLocationChanged(Location location) {
		// A mock-provider location is tagged FakeGps; the tests expect it recorded as 2, against 0
		// for a real one.
		Dispatcher.InputGeographicSensor(location.getLatitude(), location.getLongitude(),
			location.isFromMockProvider() ? Dispatcher.EGeographicType.FakeGps : Dispatcher.EGeographicType.Gps);
	}

	@Override public void onStatusChanged(String provider, int status, Bundle extras) {
		// not used
	}

	@Override public void onProviderEnabled(String provider) {
		// not used
	}

	@Override public void onProviderDisabled(String provider) {
		// not used
	}
}
