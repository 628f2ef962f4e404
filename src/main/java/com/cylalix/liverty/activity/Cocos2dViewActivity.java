/*
 * The main game page. It hosts the Cocos2d-x view, starts the native dispatch engine with the
 * assets and a save folder, and shows a live camera preview inside the game's frame when asked.
 * The engine and IODelegate are set up in onCreate and released in onDestroy, while the dispatcher
 * callback is registered only between onResume and onPause. A set-data message for control 1233
 * turns camera streaming on or off. The camera is let go on every pause and reopened on resume if
 * it was running. On start, the pending alarm and its count are cleared and the badge is reset.
 */
package com.cylalix.liverty.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.cylalix.liverty.GlobalApps;
import com.cylalix.liverty.core.CameraPreview;
import com.cylalix.liverty.core.Dispatcher;
import com.cylalix.liverty.core.IODelegate;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Cocos2dViewActivity extends Cocos2dxActivity implements BaseActivity.BaseActivityInterface {

    private Camera camera;
    private CameraPreview cameraPreview;
    // Set while the camera is let go over a pause, so that resuming opens it again.
    private boolean cameraStreamingPaused;

    /**
     * Returning false leaves the event unconsumed, so the GL view still handles the touch itself.
     */
    private View.OnTouchListener touchesListener = new View.OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getGLSurfaceView().setOnTouchListener(this.touchesListener);
        // Gives external storage + "/android/data/<package>/save"; the folder is created before
        // the engine receives the path.
        String savePath = Environment.getExternalStorageDirectory().getPath() + "/android/data/" + GlobalApps.getApplicationPackageName(this) + "/save";

        File saveDir = new File(savePath);
        if(!saveDir.exists())
            saveDir.mkdirs();

        Dispatcher.initializeEngine(this.getAssets(), savePath);

        // initialize the i/o delegate
        IODelegate.instance().init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the screen on only while started; onStop clears the flag.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the alarm that GlobalApps posted under the same id.
        nm.cancel(GlobalApps.UNIQUE_ID);

        GlobalApps.GetInstance(this).PopAllOfNotification(GlobalApps.UNIQUE_ID);
        // After the pop the count reads 0, so this sets the badge to 0.
        GlobalApps.GetInstance(this).SetBadgeOfApplication(GlobalApps.GetInstance(this).GetNotification(GlobalApps.UNIQUE_ID));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera only if it was open at the last pause.
        if (cameraStreamingPaused)
            cameraStreamingBegin();

        // start to register client message handler.
        this.onWillAppear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Other apps and pages, such as the scanner, can use the camera while this page is away.
        cameraStreamingPaused = camera != null;
        // Also sets camera to null, so the next pause records false unless streaming was started
        // again.
        cameraStreamingEnd();

        // stop client message handler.
        this.onWillDisappear();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // destroy the i/o delegate
        IODelegate.instance().dealloc();

        //free up the dispatch engine
        Dispatcher.releaseEngine();
    }

    /**
     * Does nothing if a camera is already open. Otherwise it opens the default camera with a 15–30
     * fps preview range (the API counts in thousandths of a frame), NV21 frames and a 90° display
     * rotation. It then adds the preview to the inherited game frame layout.
     */
    private void cameraStreamingBegin() {
        if(camera == null) {
            try {
                camera = android.hardware.Camera.open();
                android.hardware.Camera.Parameters cp = camera.getParameters();
                cp.setPreviewFpsRange(15000, 30000);
                cp.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                cp.setPreviewFormat(ImageFormat.NV21);
                cp.setPreviewFrameRate(30);
                camera.setDisplayOrientation(90);
                camera.setParameters(cp);
                cameraPreview = new CameraPreview(this, camera);
                mFrameLayout.addView(cameraPreview);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "카메라 동작 중 문제가 발생했습니다.\r\n다시 실행해주세요.", Toast.LENGTH_SHORT).show();
                // Release a camera that opened but could not be set up, and reset it so that a later
                // "on" message tries to open the camera again.
                cameraStreamingEnd();
            }
        }
    }

    /**
     * Removes the preview view first, then detaches the callback, stops the preview and releases
     * the device. Resetting the fields lets cameraStreamingBegin open the camera again.
     */
    private void cameraStreamingEnd() {
        if(camera != null) {
            if (cameraPreview != null) {
                mFrameLayout.removeView(cameraPreview);
                cameraPreview = null;
            }

            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            }
            camera = null;
        }
    }

    @Override
    public Dispatcher.EPageId getPageId() {
        return Dispatcher.EPageId.PAGE_ID_COCOS2D;
    }

    @Override
    public void onWillAppear() {
        BaseActivity.instance().onWillAppear(this);
    }

    @Override
    public void onWillDisappear() {
        BaseActivity.instance().onWillDisappear();
    }

    @Override
    public void present(Class<? extends BaseActivity.BaseActivityInterface> displayClass) {
        Intent intent = new Intent(this, displayClass);
        startActivity(intent);
    }

    @Override
    public void dismiss() {
        this.finish();
    }

    @Override
    public void inputControlTouch(View sender, String stringData) {
        BaseActivity.instance().inputControlTouch(this, sender, stringData);
    }

    @Override
    public void displayPage(Dispatcher.EPageId displayPageId) {
        BaseActivity.instance().displayPage(this, displayPageId);
    }

    @Override
    public void DispatchProcess(int pageId, int messageType, String stringData) {
        BaseActivity.instance().dispatchProcess(this, Dispatcher.EPageId.fromInt(pageId), Dispatcher.EMessageType.fromInt(messageType), stringData);
    }

    @Override
    public void setData(int controlId, String stringData) {
        switch(controlId) {
            case 1233:
                // camera streaming on/off
                if ("on".equalsIgnoreCase(stringData))
                    cameraStreamingBegin();
                else
                    cameraStreamingEnd();
                break;
        }
    }
}
