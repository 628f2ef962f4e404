package com.cylalix.liverty.core;

import android.content.res.AssetManager;

/**
 * Static JNI bridge between the Java sensors and UI and the native engine. Enum values cross as
 * plain ints.
 */
public class Dispatcher {
	// There is no need to instantiate this class.
	private Dispatcher() {
	}

	public enum EMessageType {
		// The following messages are all valid message on Android
		MESSAGE_TYPE_INVALID(-1),
		MESSAGE_TYPE_TOUCH_CONTROL_PAGE(0), // message sent from Cocos2D
		MESSAGE_TYPE_TOUCH_GRAPHIC(2), // message sent from Cocos2D
		MESSAGE_TYPE_SENSOR_GEOGRAPHIC(3), // message used to indicate latitude/longitude
		MESSAGE_TYPE_PROJECTION_GEOGRAPHIC(4), // message used to supply details on vertex data to a geographical location
		MESSAGE_TYPE_SENSOR_ORIENTATION(5), // message used to indicate 3D orientation
		MESSAGE_TYPE_SENSOR_ACCELERATION(6), // message used to indicate the received acceleration. x/y/z values are sent
		MESSAGE_TYPE_READY_PAGE(7), // message used for connection
		MESSAGE_TYPE_DISPLAY_PAGE(8), // message used to display the 2D UI specified in this packet
		MESSAGE_TYPE_SET_DATA_PAGE(9), // message used to send data to 2D UI pages (e.g. to move to a mission page)
		MESSAGE_TYPE_SET_OBJECT_PAGE(10); // message used to set the 3D object file to display

		private final int Value;

		EMessageType(int Value) {
			this.Value = Value;
		}

		public int toInt() {
			return Value;
		}

		/**
		 * Linear scan over all values. Unknown numbers map to MESSAGE_TYPE_INVALID instead of
		 * throwing.
		 */
		public static EMessageType fromInt(int Value) {
			for (EMessageType type : EMessageType.values()) {
				if (type.toInt() == Value) {
					return type;
				}
			}
			return MESSAGE_TYPE_INVALID;
		}
	}

	public enum EPageId {
		// The following page IDs are all valid here on Android
		PAGE_ID_GET_CURRENT_VIEW(0xFFFE), // retrieve the current view, so that we know what controls/pages are currently shown
		PAGE_ID_DISMISS_CURRENT_VIEW(0xFFFF), // dismiss the current 2D page
		PAGE_ID_NONE(0), // "page ID to indicate nothing in particular"
		PAGE_ID_COCOS2D(1), // the entire cocos2d application, all UI controls
		PAGE_ID_BARCODE(2); // the barcode control

		private final int Value;

		EPageId(int Value) {
			this.Value = Value;
		}

		public int toInt() {
			return Value;
		}

		/**
		 * Unknown IDs return PAGE_ID_NONE, so they cannot be told apart from an explicit 0.
		 */
		public static EPageId fromInt(int Value) {
			for (EPageId type : EPageId.values()) {
				if (type.toInt() == Value) {
					return type;
				}
			}
			return PAGE_ID_NONE;
		}
	}

	@SuppressWarnings("JniMissingFunction") public static native void initializeEngine(AssetManager assetManager, String dataFilesPath);
	@SuppressWarnings("JniMissingFunction") public static native void releaseEngine();

	@SuppressWarnings("JniMissingFunction") public static native void InputAccelerometerSensor(double x, double y, double z);
	@SuppressWarnings("JniMissingFunction") public static native void InputOrientationSensor(double angle);
	@SuppressWarnings("JniMissingFunction") public static native void InputGeographicProjection(float latitude, float longitude, float altitude, String projectionInfo);
	/**
	 * Private, so callers must pass an EGeographicType. The wrapper below converts it with
	 * toInt().
	 */
	@SuppressWarnings("JniMissingFunction") private static native void InputGeographicSensor(double latitude, double longitude, int type);
	@SuppressWarnings("JniMissingFunction") public static native void InputRotationMatrix(float[] rotationMatrix);
	@SuppressWarnings("JniMissingFunction") public static native void InputRotationSensor(double azimuth, double pitch, double roll);

	static void InputGeographicSensor(double latitude, double longitude, EGeographicType type) {
		InputGeographicSensor(latitude, longitude, type.toInt());
	}

	/**
	 * Source tag sent with each latitude/longitude. The int is what the native side receives, so
	 * renumbering changes its meaning.
	 */
	enum EGeographicType {
		None(-1),
		Gps(0),
		Beacon(1),
		FakeGps(2);

		private final int Value;

		EGeographicType(int Value) {
			this.Value = Value;
		}

		public int toInt() {
			return Value;
		}
	}

	@SuppressWarnings("JniMissingFunction") private static native void InputControlTouchWithPage(int page, int index, String data);
	public static void InputControlTouchWithPage(EPageId page, int index, String data){
		InputControlTouchWithPage(page.toInt(), index, data);
	}

	@SuppressWarnings("JniMissingFunction") private static native void OutputDisplayWithPage(int page_from, int page_to);
	public static void OutputDisplayWithPage(EPageId page_from, EPageId page_to){
		OutputDisplayWithPage(page_from.toInt(), page_to.toInt());
	}

	@SuppressWarnings("JniMissingFunction") public static native void OutputStreamingData(byte[] buffer, int metadataType, int len, int page);


	/**
	 * The native side takes a plain Object. The public overload narrows it to Callback.
	 */
	@SuppressWarnings("JniMissingFunction") private static native void SetUICallback(Object object, int pageId);
	public static void SetUICallback(Callback callback, EPageId pageId) { SetUICallback(callback, pageId.toInt()); }

	/**
	 * No Java code calls DispatchProcess. The object is handed to native code through
	 * SetUICallback.
	 */
	@SuppressWarnings("unused")
	public interface Callback {
		void DispatchProcess(int pageId, int messageType, String stringData);
	}
}
