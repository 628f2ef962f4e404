/*
 * Binds a camera to this surface once the surface exists and hands every preview frame to
 * Dispatcher, together with the preview format read at construction and the cocos2d page id. The
 * surface callback registered in the constructor triggers the start, and nothing here stops the
 * preview.
 */
package com.cylalix.liverty.core;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview once its surface exists and streams each preview frame to the native
 * engine. The owner clears the callback, stops the preview and releases the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera = null;
	private int previewFormat;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		// The format is read only once, so a format set on the camera later is not reflected in
		// the format argument sent with each frame.
		this.previewFormat = camera.getParameters().getPreviewFormat();
		getHolder().addCallback(this);
	}

	@Override public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The display must be bound before startPreview. If setPreviewDisplay throws
			// IOException, the callback and the preview are skipped and only the stack trace is
			// printed.
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// not used
	}

	@Override public void surfaceDestroyed(SurfaceHolder holder) {
		// not used
	}

	@Override public void onPreviewFrame(byte[] data, Camera camera) {
		// The frame array is passed as received, with its full length; a 640x480 NV21 frame
		// arrives as 460800 bytes.
		Dispatcher.OutputStreamingData(data, previewFormat, data.length, Dispatcher.EPageId.PAGE_ID_COCOS2D.toInt());
	}
}
