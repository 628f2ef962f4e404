/*
 * Forwards raw accelerometer readings to the native engine. The constructor looks up the sensor
 * service and its default accelerometer, start() registers this listener at game rate, and each
 * event's x/y/z values go to Dispatcher.InputAccelerometerSensor until stop() unregisters it.
 */
package com.cylalix.liverty.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class AccelerometerManager implements SensorEventListener {
	private SensorManager	mSensorManager	= null;
	private Sensor	mAccelerometerSensor	= null;

	AccelerometerManager(Context context) {
		mSensorManager = SensorManager.class.cast(context.getSystemService(Context.SENSOR_SERVICE));
		if(mSensorManager != null) {
			mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}

	public boolean start() {
		// Returns false when there is no sensor service; otherwise returns whatever
		// registerListener reports for the default accelerometer.
		return (mSensorManager != null
			&& mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_GAME));
	}

	void stop() {
		if(mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
	}

	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not used
	}

	@Override public void onSensorChanged(SensorEvent event) {
		// Android reports accelerometer values as acceleration along the device x, y and z axes in
		// m/s².
		Dispatcher.InputAccelerometerSensor(event.values[0], event.values[1], event.values[2]);
	}
}
