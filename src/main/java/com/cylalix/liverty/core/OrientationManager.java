/*
 * Converts rotation-vector sensor events into orientation data for the engine. Each event yields a
 * 4x4 rotation matrix, azimuth/pitch/roll in radians and a heading in degrees, all passed to
 * Dispatcher.
 */
package com.cylalix.liverty.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class OrientationManager implements SensorEventListener {
	private SensorManager	mSensorManager	= null;
	private Sensor	mRotationVectorSensor	= null;

	OrientationManager(Context context) {
		mSensorManager = SensorManager.class.cast(context.getSystemService(Context.SENSOR_SERVICE));
		if(mSensorManager != null) {
			mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		}
	}

	public boolean start() {
		// start() registers only the rotation-vector sensor; it returns false if there is no
		// sensor service.
		return (mSensorManager == null) ? false : mSensorManager.registerListener(this, mRotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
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
		// For any other sensor type this stays all zeros, and zeros are sent.
		float radiansOfAzimuthPitchRoll[] = new float[3];

		switch(event.sensor.getType()) {
			case Sensor.TYPE_ROTATION_VECTOR:
				float rotationMatrix_3_3[] = new float[9];
				float rotationMatrixEast_3_3[] = new float[9];
				SensorManager.getRotationMatrixFromVector(rotationMatrix_3_3, event.values);
				// Remapping with AXIS_X and AXIS_Y leaves the axes unchanged, so the second matrix
				// equals the first.
				SensorManager.remapCoordinateSystem(rotationMatrix_3_3, SensorManager.AXIS_X, SensorManager.AXIS_Y, rotationMatrixEast_3_3);
				SensorManager.getOrientation(rotationMatrixEast_3_3, radiansOfAzimuthPitchRoll);
				// reverse azimuth and pitch
				radiansOfAzimuthPitchRoll[0] = -radiansOfAzimuthPitchRoll[0];
				radiansOfAzimuthPitchRoll[1] = -radiansOfAzimuthPitchRoll[1];

				float	rotationMatrix_4_4[] = new float[16];
				// A 16-element array makes getRotationMatrixFromVector fill a 4x4 matrix, which is
				// sent as is, without the negations.
				SensorManager.getRotationMatrixFromVector(rotationMatrix_4_4, event.values);
				Dispatcher.InputRotationMatrix(rotationMatrix_4_4);
				break;

			case Sensor.TYPE_ORIENTATION:
				radiansOfAzimuthPitchRoll[0] = (float)Math.toRadians(event.values[0]); // toRadian
				radiansOfAzimuthPitchRoll[1] = (float)-Math.toRadians(event.values[1]); // toRadian
				radiansOfAzimuthPitchRoll[2] = (float)-Math.toRadians(event.values[2]); // toRadian
				break;
		}

		// The azimuth was negated above, so negating it again restores the sensor's sign: a raw
		// 0.5 rad is stored as -0.5 and sent as about 28.6 degrees.
		Dispatcher.InputOrientationSensor(-Math.toDegrees(radiansOfAzimuthPitchRoll[0]));
		Dispatcher.InputRotationSensor(radiansOfAzimuthPitchRoll[0], radiansOfAzimuthPitchRoll[1], radiansOfAzimuthPitchRoll[2]);
	}
}
