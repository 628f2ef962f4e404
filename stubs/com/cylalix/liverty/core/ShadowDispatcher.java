// Stand-in for the native game engine behind Dispatcher's native methods (the cocos2d-x game
// library, not served): a Robolectric shadow that records each call with its arguments, keeps the
// UI callback, hands it messages as the engine does, and answers page changes.
package com.cylalix.liverty.core;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Dispatcher.class)
public class ShadowDispatcher {
	/** Every call received, oldest first: the method name, then its arguments. */
	public static final List<Object[]> calls = new ArrayList<>();
	public static Object uiCallback = null;
	public static int uiPage = 0;

	public static void reset() {
		calls.clear();
		uiCallback = null;
		uiPage = 0;
	}

	/** The arguments of each call of one method, oldest first. */
	public static List<Object[]> callsOf(String method) {
		List<Object[]> found = new ArrayList<>();
		for (Object[] call : calls) {
			if (call[0].equals(method)) found.add(Arrays.copyOfRange(call, 1, call.length));
		}
		return found;
	}

	/** Hands a message to the registered UI callback, as the engine does. */
	public static void sendToUI(int page, int messageType, String data) {
		if (uiCallback != null) ((Dispatcher.Callback) uiCallback).DispatchProcess(page, messageType, data);
	}

	private static void record(Object... call) {
		calls.add(call);
	}

	@Implementation protected static void initializeEngine(AssetManager assetManager, String dataFilesPath) { record("initializeEngine", assetManager, dataFilesPath); }
	@Implementation protected static void releaseEngine() { record("releaseEngine"); }
	@Implementation protected static void InputAccelerometerSensor(double x, double y, double z) { record("InputAccelerometerSensor", x, y, z); }
	@Implementation protected static void InputOrientationSensor(double angle) { record("InputOrientationSensor", angle); }
	@Implementation protected static void InputGeographicProjection(float latitude, float longitude, float altitude, String projectionInfo) { record("InputGeographicProjection", latitude, longitude, altitude, projectionInfo); }
	@Implementation protected static void InputGeographicSensor(double latitude, double longitude, int type) { record("InputGeographicSensor", latitude, longitude, type); }
	@Implementation protected static void InputRotationMatrix(float[] rotationMatrix) { record("InputRotationMatrix", (Object) rotationMatrix); }
	@Implementation protected static void InputRotationSensor(double azimuth, double pitch, double roll) { record("InputRotationSensor", azimuth, pitch, roll); }
	@Implementation protected static void InputControlTouchWithPage(int page, int index, String data) { record("InputControlTouchWithPage", page, index, data); }
	@Implementation protected static void OutputStreamingData(byte[] buffer, int metadataType, int len, int page) { record("OutputStreamingData", buffer, metadataType, len, page); }

	@Implementation protected static void SetUICallback(Object object, int pageId) {
		record("SetUICallback", object, pageId);
		uiCallback = object;
		uiPage = pageId;
	}

	/** The engine routes a page change back to the page that asked for it. */
	@Implementation protected static void OutputDisplayWithPage(int page_from, int page_to) {
		record("OutputDisplayWithPage", page_from, page_to);
		sendToUI(page_from, Dispatcher.EMessageType.MESSAGE_TYPE_DISPLAY_PAGE.toInt(), String.valueOf(page_to));
	}
}
