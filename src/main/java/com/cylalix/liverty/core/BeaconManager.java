/*
 * Turns nearby iBeacon sightings into geographic positions for the engine. The constructor first
 * loads a table from the asset lua/Locations.xml, mapping a model name and a beacon key to a
 * latitude/longitude pair, then gets the Bluetooth adapter if the device has Bluetooth LE. start()
 * registers a receiver that starts or stops the LE scan as Bluetooth is switched on or off, and
 * also starts scanning at once if Bluetooth is already on. For each scanned iBeacon found in the
 * table at immediate or near range, onLeScan sends its stored coordinates as a Beacon-type
 * geographic input.
 */
package com.cylalix.liverty.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Pair;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;
import uk.co.alt236.bluetoothlelib.device.beacon.BeaconType;
import uk.co.alt236.bluetoothlelib.device.beacon.BeaconUtils;
import uk.co.alt236.bluetoothlelib.device.beacon.ibeacon.IBeaconDevice;
import uk.co.alt236.bluetoothlelib.device.beacon.ibeacon.IBeaconDistanceDescriptor;

class BeaconManager
	implements BluetoothAdapter.LeScanCallback
{
	private Context context					= null;
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Outer key is the model attribute of a beacon location element; inner key is that element's
	 * processed text; the value is (latitude, longitude).
	 */
	private Map<String, Map<String, Pair<Double, Double>>> beaconLocations = null;

	BeaconManager(Context context) {
		this.context = context;
		this.beaconLocations = new HashMap<>();
		// Parsing runs before the Bluetooth checks, so the table is filled even on devices without
		// Bluetooth LE.
		this.parseLocationOfBeacons(context);

		final PackageManager pm = context.getPackageManager();
		// Without Bluetooth LE the adapter stays null, so start() returns false and stop() does
		// nothing.
		if(pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)== false) {
			Toast.makeText(context, "Beacon is not supported on this device.", Toast.LENGTH_SHORT).show();
		}
		else {
			final BluetoothManager bluetoothManager = BluetoothManager.class.cast(context.getSystemService(Context.BLUETOOTH_SERVICE));
			this.bluetoothAdapter = bluetoothManager.getAdapter();
			if(this.bluetoothAdapter == null) {
				Toast.makeText(context, "Bluetooth not supported on this device.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public boolean start() {
		boolean ret = false;

		// With an adapter, the state receiver stays registered until stop(), whatever the state
		// here, so turning Bluetooth on later starts scanning.
		if(this.bluetoothAdapter != null) {
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			this.context.registerReceiver(this.bluetoothStateReceiver, filter);
			if(this.bluetoothAdapter.isEnabled()) ret = this.bluetoothAdapter.startLeScan(this);
		}

		return ret;
	}

	void stop() {
		// Call only after start(): Android's unregisterReceiver throws IllegalArgumentException
		// for a receiver that is not registered.
		if(this.bluetoothAdapter == null) return;
		this.bluetoothAdapter.stopLeScan(this);
		this.context.unregisterReceiver(this.bluetoothStateReceiver);
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Wraps the raw advertisement with a timestamp so the library can classify and parse it.
		BluetoothLeDevice deviceLe = new BluetoothLeDevice(device, rssi, scanRecord, System.currentTimeMillis());
		if(BeaconUtils.getBeaconType(deviceLe) == BeaconType.IBEACON) {
			IBeaconDevice ibeacon = new IBeaconDevice(deviceLe);
			UUID uuid = UUID.fromString(ibeacon.getUUID());
			// match on the upper 32 bits of the beacon UUID
			switch((int)(uuid.getMostSignificantBits()>>32)) {
				// Beacons whose UUID has an upper half of zero or of this prefix share the same
				// lookup; all other UUIDs are ignored.
				case 0:
				case 0x20CAE8A0:
				{
					// Builds keys such as "3/17" for major 3, minor 17; these must match the keys
					// the parser stored.
					String serviceId = ibeacon.getMajor() + "/" + ibeacon.getMinor();
					Map<String, Pair<Double, Double>> selectedModel = this.beaconLocations.get("onyxbeacon");
					if(selectedModel != null) {
						Pair<Double, Double> selectedLocation = selectedModel.get(serviceId);
						if(selectedLocation != null) {
							IBeaconDistanceDescriptor descriptor = ibeacon.getDistanceDescriptor();
							// Far or unknown readings send nothing, so a position goes out only
							// while the device is close to the beacon, and again on every such
							// scan callback.
							if(descriptor == IBeaconDistanceDescriptor.IMMEDIATE
								|| descriptor == IBeaconDistanceDescriptor.NEAR)
							{
								Dispatcher.InputGeographicSensor(selectedLocation.first, selectedLocation.second, Dispatcher.EGeographicType.Beacon);
							}
						}
					}
				}
				break;
			}
		}
	}

	private void parseLocationOfBeacons(Context context) {
		InputStream inputStream = null;

		AssetManager assetManager = context.getAssets();

		try {
			inputStream = assetManager.open("lua/Locations.xml");
			XmlPullParserFactory xmlParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = xmlParserFactory.newPullParser();
			xmlParser.setInput(inputStream, "UTF-8");

			// These carry over from the most recent depth-2 location element; coordinates are
			// updated for every location element, not only beacon ones.
			double latitude = 0.0, longitude = 0.0;
			String model = "";
			boolean validated = false;

			int xmlEventType = xmlParser.getEventType();
			while (xmlEventType != XmlPullParser.END_DOCUMENT) {
				switch (xmlEventType) {
					case XmlPullParser.START_TAG:
						// Depth 2 means a direct child of the root element.
						if (xmlParser.getDepth() == 2 && xmlParser.getName().equalsIgnoreCase("location")) {
							String typeString = xmlParser.getAttributeValue(null, "type");
							if (typeString != null && typeString.equalsIgnoreCase("beacon")) {
								// If the model attribute is missing this is null, which HashMap
								// accepts as a key.
								model = xmlParser.getAttributeValue(null, "model");
								validated = true;
							}
							String latitudeString = xmlParser.getAttributeValue(null, "latitude");
							if(latitudeString != null) {
								// A non-numeric value throws NumberFormatException, which the
								// catch below does not cover, so it leaves the constructor.
								latitude = Double.parseDouble(latitudeString);
							}
							String longitudeString = xmlParser.getAttributeValue(null, "longitude");
							if(longitudeString != null) {
								longitude = Double.parseDouble(longitudeString);
							}
						}
						break;
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.END_TAG:
						break;
					case XmlPullParser.TEXT:
						// Only the first text event after a beacon location tag is stored;
						// resetting validated makes later text wait for the next beacon location.
						if (validated) {
							String value = xmlParser.getText().trim().replaceAll("\\s+", "");
							// Keeps everything after the first 18 characters, so a 21-character
							// value keeps its last 3; text shorter than 18 characters throws
							// StringIndexOutOfBoundsException, which is not caught.
							value = value.substring(18);
							Map<String, Pair<Double, Double>> models = this.beaconLocations.get(model);
							if (models == null) {
								models = new HashMap<String, Pair<Double, Double>>();
								this.beaconLocations.put(model, models);
							}
							models.put(value, new Pair<>(latitude, longitude));
							validated = false;
						}
						break;
				}
				xmlEventType = xmlParser.next();
			}
		}
		catch (IOException | XmlPullParserException e) {
			// Entries read before an I/O or parse error stay in the table.
			e.printStackTrace();
		}
		finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
				// A missing extra yields ERROR, which matches no case; transitional states such as
				// turning on or off are ignored too.
				final int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (newState) {
					case BluetoothAdapter.STATE_ON:
						Toast.makeText(context, "Bluetooth가 활성화 되었습니다.\n비콘이 인식됩니다.", Toast.LENGTH_SHORT).show();
						// Scanning restarts with this same callback, so onLeScan keeps receiving
						// results.
						BeaconManager.this.bluetoothAdapter.startLeScan(BeaconManager.this);
						break;
					case BluetoothAdapter.STATE_OFF:
						Toast.makeText(context,
							"Bluetooth가 비활성화 되었습니다.\n원활한 게임진행을 위해서는 블루투스 활성화가 필요합니다.", Toast.LENGTH_LONG).show();
						BeaconManager.this.bluetoothAdapter.stopLeScan(BeaconManager.this);
						break;
				}
			}
		}
	};
}
