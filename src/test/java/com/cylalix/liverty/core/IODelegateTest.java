/*
 * Starts the game page under Robolectric and feeds it simulated accelerometer, rotation-vector,
 * GPS and Bluetooth LE scan input, then checks the values ShadowDispatcher recorded for the
 * engine. Sensors must be added to the shadow sensor manager before the page starts. Bluetooth is
 * either ready before start or switched on later by broadcast, since the page picks it up at start
 * or on a state change.
 */
package com.cylalix.liverty.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.cylalix.liverty.activity.Cocos2dViewActivity;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** The game page's I/O delegate feeding sensors, GPS and beacons to the engine. */
@RunWith(RobolectricTestRunner.class)
public class IODelegateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowDispatcher.reset();
        // Fine location is granted so the game page can register for GPS updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private ActivityController<Cocos2dViewActivity> startGamePage() {
        return Robolectric.buildActivity(Cocos2dViewActivity.class).setup();
    }

    private static void idle() {
        // Work posted to the main looper, such as location deliveries and broadcasts, runs only
        // when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertCall(String method, int index, double... expected) {
        Object[] call = ShadowDispatcher.callsOf(method).get(index);
        // Each recorded argument is read as a Number and compared as a double within 1e-4, so
        // float readings, ints and type codes compare alike. Arguments past the expected ones are
        // not checked.
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], ((Number) call[i]).doubleValue(), 1e-4);
    }

    private ShadowSensorManager sensors(int... types) {
        ShadowSensorManager sensorManager = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // The page must start after this call so that getDefaultSensor finds these sensors when it
        // registers.
        for (int type : types) sensorManager.addSensor(ShadowSensor.newInstance(type));
        return sensorManager;
    }

    private void send(ShadowSensorManager sensorManager, int type, float... values) {
        Sensor sensor = ((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
        // The event goes to every listener registered for the default sensor of that type, with a
        // fixed timestamp of 1.
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build());
    }

    @Test
    public void accelerometerReadingsReachTheEngine() {
        ShadowSensorManager sensorManager = sensors(Sensor.TYPE_ACCELEROMETER);
        startGamePage();
        send(sensorManager, Sensor.TYPE_ACCELEROMETER, 0.5f, -1.5f, 9.8f);
        // The three axis values arrive unchanged, in x, y, z order.
        assertCall("InputAccelerometerSensor", 0, 0.5, -1.5, 9.8);
    }

    @Test
    public void rotationVectorReadingsReachTheEngineAsMatrixOrientationAndAngles() {
        ShadowSensorManager sensorManager = sensors(Sensor.TYPE_ROTATION_VECTOR);
        startGamePage();
        // half a radian about the z axis: the sensor's azimuth is -0.5
        send(sensorManager, Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, (float) Math.sin(0.25), (float) Math.cos(0.25));

        // Quaternion (0, 0, sin 0.25, cos 0.25) is a 0.5 rad turn about z. The 4x4 matrix
        // therefore has cos 0.5 ≈ 0.8776 on its diagonal, -sin 0.5 ≈ -0.4794 at index 1 and
        // +0.4794 at index 4.
        float c = (float) Math.cos(0.5), s = (float) Math.sin(0.5);
        assertArrayEquals(new float[] {c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1},
                (float[]) ShadowDispatcher.callsOf("InputRotationMatrix").get(0)[0], 1e-5f);
        // Orientation is expected in degrees, -0.5 rad being about -28.648. The rotation call
        // expects 0.5 with zero for the other two angles.
        assertCall("InputOrientationSensor", 0, -Math.toDegrees(0.5));
        assertCall("InputRotationSensor", 0, 0.5, 0, 0);
    }

    @Test
    public void gpsFixesReachTheEngineAndMockFixesAreMarked() {
        ActivityController<Cocos2dViewActivity> page = startGamePage();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        double[][] places = {{37.5665, 126.9780}, {35.1796, 129.0756}, {33.4996, 126.5312}};
        for (int i = 0; i < places.length; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(places[i][0]);
            fix.setLongitude(places[i][1]);
            fix.setTime(1000 + i);
            // Only the third location is marked as mock, so its type is expected as 2 while the
            // first two give 0.
            fix.setMock(i == 2);
            shadowOf(locationManager).simulateLocation(fix);
            idle();
        }
        assertCall("InputGeographicSensor", 0, 37.5665, 126.9780, 0);
        assertCall("InputGeographicSensor", 1, 35.1796, 129.0756, 0);
        assertCall("InputGeographicSensor", 2, 33.4996, 126.5312, 2);

        // After destroy the listener is removed, so a further simulated location adds no call and
        // the count stays at 3.
        page.pause().stop().destroy();
        shadowOf(locationManager).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        idle();
        assertEquals(3, ShadowDispatcher.callsOf("InputGeographicSensor").size());
    }

    /** A scan record: flags, then manufacturer data of the company with iBeacon's type and length. */
    private static byte[] record(int company, int major, int minor) {
        // The 9 header bytes, two 8-byte longs, two shorts and one final byte fill the 30-byte
        // buffer exactly. Major and minor are written big-endian, ByteBuffer's default, and
        // company fills a single byte.
        ByteBuffer record = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, (byte) 0xFF, (byte) company, 0, 2, 0x15});
        return record.putLong(0x20CAE8A0A9CF11E3L).putLong(0xA5E20002A5D5C51BL)
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
    }

    @Test
    public void nearKnownBeaconsReachTheEngineAndBluetoothOffThenOnResumesTheScan() {
        // Bluetooth LE support is declared and the adapter is enabled before the page starts, so
        // the scan is registered at start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ActivityController<Cocos2dViewActivity> page = startGamePage();

        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // Five results: minors 1 and 2 of company 0x4C at -65 and -50, minor 3 at -50, minor 1
        // again at -90, and another company's minor 1. Only the first two are expected to reach
        // the engine, each as type 1 with the same coordinates as the first two GPS places.
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:AA:BB"), -65, record(0x4C, 1000, 1));
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:AA:BC"), -50, record(0x4C, 1000, 2));
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:AA:BD"), -50, record(0x4C, 1000, 3));
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:AA:BB"), -90, record(0x4C, 1000, 1));
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:AA:BE"), -50, record(0x59, 1000, 1));
        assertEquals(2, ShadowDispatcher.callsOf("InputGeographicSensor").size());
        assertCall("InputGeographicSensor", 0, 37.5665, 126.9780, 1);
        assertCall("InputGeographicSensor", 1, 35.1796, 129.0756, 1);

        // Bluetooth off stops the scan and shows a toast; switching it on restarts the scan with
        // one callback and shows another toast.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bluetooth가 비활성화"));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bluetooth가 활성화"));

        page.pause().stop().destroy();
        // Destroying the page stops the scan.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bluetoothSwitchedOnAfterStartStartsTheScan() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ActivityController<Cocos2dViewActivity> page = startGamePage();
        // The adapter was never enabled, so no scan starts with the page.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Switching Bluetooth on afterwards is enough to start the scan.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        page.pause().stop().destroy();
    }
}
