/*
 * Process-wide holder that creates and starts the location, orientation and accelerometer sources
 * together and stops them together. init() builds all three from the context and starts each,
 * ignoring their start results; dealloc() stops whichever exist and clears them, so init() can run
 * again later.
 */
package com.cylalix.liverty.core;

import android.content.Context;

public class IODelegate {

	// for singleton support
	private static class SingletonHolder {
		/**
		 * Created on first use of instance(); class loading makes this initialization thread-safe.
		 */
		static final IODelegate instance = new IODelegate();
	}

	public static IODelegate instance() {
		return IODelegate.SingletonHolder.instance;
	}

	private GeographicLocationManager	geoManager 	= null;
	private OrientationManager		orientationManager	= null;
	private AccelerometerManager	accelerometerManager = null;
	
	private IODelegate() {
	}

	public void init(Context context) {
		geoManager = new GeographicLocationManager(context);
		orientationManager = new OrientationManager(context);
		accelerometerManager = new AccelerometerManager(context);

		geoManager.start();
		orientationManager.start();
		accelerometerManager.start();
	}

	public void dealloc() {
		if(geoManager != null) {
			geoManager.stop();
		}
		if(orientationManager != null) {
			orientationManager.stop();
		}
		if(accelerometerManager != null) {
			accelerometerManager.stop();
		}
		geoManager = null;
		orientationManager = null;
		accelerometerManager = null;
	}
}
