/*
 * Covers Cocos2dViewActivity's life with the engine through ShadowDispatcher: engine setup and
 * release, and UI registration while resumed. It also covers alarm clearing on open, page
 * navigation driven by engine messages, and the camera preview that a data message switches on and
 * off, including cameras that fail to open or to be configured. engineSends is the shared way to
 * play an engine message and is also used by BarcodeViewActivityTest.
 */
package com.cylalix.liverty.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cylalix.liverty.AppActivity;
import com.cylalix.liverty.GlobalApps;
import com.cylalix.liverty.core.CameraPreview;
import com.cylalix.liverty.core.ShadowDispatcher;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dViewActivityTest {
    /**
     * Message types the engine sends: DISPLAY_PAGE carries the number of the page to show, and
     * SET_DATA_PAGE carries data for the addressed page.
     */
    static final int DISPLAY_PAGE = 8, SET_DATA_PAGE = 9;

    @Before
    public void setUp() {
        ShadowDispatcher.reset();
        // Fine location is granted before each test so the game page's location request is
        // permitted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static void engineSends(int page, int messageType, String data) {
        ShadowDispatcher.sendToUI(page, messageType, data);
        // The page handles the message on the main looper, so the looper is idled before anything
        // is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gamePageRunsTheEngineAndRegistersWhileResumed() {
        ActivityController<Cocos2dViewActivity> controller = Robolectric.buildActivity(Cocos2dViewActivity.class).setup();
        Cocos2dViewActivity page = controller.get();

        // initializeEngine receives the page's AssetManager and the path of a save directory that
        // must already exist.
        Object[] init = ShadowDispatcher.callsOf("initializeEngine").get(0);
        assertSame(page.getAssets(), init[0]);
        assertTrue(((String) init[1]).endsWith("/android/data/com.cylalix.liverty.ghostbreath/save"));
        assertTrue(new File((String) init[1]).isDirectory());
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertSame(page, ShadowDispatcher.uiCallback);
        // While resumed, the page is the UI callback and is registered as page 1; pausing clears
        // both.
        assertEquals(1, ShadowDispatcher.uiPage);

        controller.pause();
        assertNull(ShadowDispatcher.uiCallback);
        assertEquals(0, ShadowDispatcher.uiPage);
        controller.stop().destroy();
        // Destroying the page releases the engine exactly once.
        assertEquals(1, ShadowDispatcher.callsOf("releaseEngine").size());
    }

    @Test
    public void openingTheGamePageClearsTheAlarm() {
        GlobalApps app = GlobalApps.GetInstance(RuntimeEnvironment.getApplication());
        // An alarm is posted first so that the page's creation has something to clear.
        app.notifyAlarm("text", "title", null, android.R.drawable.ic_dialog_info, "ticker", Cocos2dViewActivity.class);

        Robolectric.buildActivity(Cocos2dViewActivity.class).setup();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(0, app.GetNotification(GlobalApps.UNIQUE_ID));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The latest badge broadcast resets the count to 0.
        assertEquals(0, broadcasts.get(broadcasts.size() - 1).getIntExtra("badge_count", -1));
    }

    @Test
    public void engineMessagesOpenAndCloseThePages() {
        Cocos2dViewActivity page = Robolectric.buildActivity(Cocos2dViewActivity.class).setup().get();

        // The message is addressed to page 2, so the game page, registered as page 1, starts
        // nothing.
        engineSends(2, DISPLAY_PAGE, "2");
        assertNull(shadowOf(page).getNextStartedActivity());

        // For page 1 the data picks the target: 2 opens BarcodeViewActivity, 1 opens the game page
        // again and 3 opens nothing. getNextStartedActivity removes each intent it returns, so
        // every check sees only the latest one.
        engineSends(1, DISPLAY_PAGE, "2");
        assertEquals(BarcodeViewActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        engineSends(1, DISPLAY_PAGE, "1");
        assertEquals(Cocos2dViewActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        engineSends(1, DISPLAY_PAGE, "3");
        assertNull(shadowOf(page).getNextStartedActivity());
        assertFalse(page.isFinishing());

        // 65535 closes the game page instead of opening another.
        engineSends(1, DISPLAY_PAGE, "65535");
        assertTrue(page.isFinishing());
    }

    @Test
    public void cameraStreamingShowsThePreviewStreamsFramesAndLetsTheCameraGoWhilePaused() {
        ActivityController<Cocos2dViewActivity> controller = Robolectric.buildActivity(Cocos2dViewActivity.class).setup();
        Cocos2dViewActivity page = controller.get();
        // The GL view's parent frame is where the camera preview is added as a second child.
        FrameLayout frame = (FrameLayout) page.getGLSurfaceView().getParent();

        // The data 1233__on switches the camera on. It is opened with NV21 preview format and
        // display orientation 90, and a CameraPreview is added at child index 1.
        engineSends(1, SET_DATA_PAGE, "1233__on");
        Camera camera = ReflectionHelpers.getField(page, "camera");
        assertEquals(ImageFormat.NV21, camera.getParameters().getPreviewFormat());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        CameraPreview preview = (CameraPreview) frame.getChildAt(1);
        // Robolectric never creates a real surface, so each registered holder callback is told the
        // surface exists, and that starts the preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertTrue(shadowOf(camera).isPreviewing());

        byte[] data = new byte[640 * 480 * 3 / 2];
        // The frame reaches OutputStreamingData as the same array, with NV21, its length and page
        // id 1.
        shadowOf(camera).invokePreviewCallback(data);
        Object[] streamed = ShadowDispatcher.callsOf("OutputStreamingData").get(0);
        assertSame(data, streamed[0]);
        assertEquals(ImageFormat.NV21, streamed[1]);
        assertEquals(data.length, streamed[2]);
        assertEquals(1, streamed[3]);

        // A second on message keeps the open camera instead of opening another.
        engineSends(1, SET_DATA_PAGE, "1233__on");
        assertSame(camera, ReflectionHelpers.getField(page, "camera"));

        // Pausing releases the camera and removes the preview, leaving one child. Resuming opens a
        // new camera and adds the preview back.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(1, frame.getChildCount());
        controller.resume();
        camera = ReflectionHelpers.getField(page, "camera");
        assertFalse(shadowOf(camera).isReleased());
        assertTrue(frame.getChildAt(1) instanceof CameraPreview);

        // 1233__OFF removes the preview and releases the camera, and the off state holds across a
        // later pause and resume.
        engineSends(1, SET_DATA_PAGE, "1233__OFF");
        assertEquals(1, frame.getChildCount());
        assertTrue(shadowOf(camera).isReleased());
        controller.pause().resume();
        assertNull(ReflectionHelpers.getField(page, "camera"));
    }

    /**
     * Replaces Camera.open and setParameters with versions that throw on demand. busy makes open
     * fail, rejectsSettings makes setParameters fail, and opened keeps the last camera that opened
     * so the test can check it was released. The flags are static, and busy starts as true.
     */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        static boolean busy = true, rejectsSettings;
        static Camera opened;

        @Implementation
        protected static Camera open() {
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            return opened = ShadowCamera.open();
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            if (rejectsSettings) throw new RuntimeException("setParameters failed");
            super.setParameters(parameters);
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void aCameraThatCannotOpenOrBeSetUpShowsTheToastIsReleasedAndIsTriedAgain() {
        Cocos2dViewActivity page = Robolectric.buildActivity(Cocos2dViewActivity.class).setup().get();

        engineSends(1, SET_DATA_PAGE, "1233__on");
        // A failed open shows the camera error toast and leaves no camera.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("카메라 동작 중 문제가 발생했습니다."));
        assertNull(ReflectionHelpers.getField(page, "camera"));

        ShadowBusyCamera.busy = false;
        ShadowBusyCamera.rejectsSettings = true;
        engineSends(1, SET_DATA_PAGE, "1233__on");
        assertNull(ReflectionHelpers.getField(page, "camera"));
        // When setup fails after the open succeeded, the opened camera is released rather than
        // kept.
        assertTrue(shadowOf(ShadowBusyCamera.opened).isReleased());

        ShadowBusyCamera.rejectsSettings = false;
        engineSends(1, SET_DATA_PAGE, "1233__on");
        assertNotNull(ReflectionHelpers.getField(page, "camera"));
    }

    @Test
    public void appActivityShowsTheBareEnginePage() {
        AppActivity page = Robolectric.buildActivity(AppActivity.class).setup().get();
        GLSurfaceView view = page.getGLSurfaceView();
        // AppActivity places the GL view's parent as the first child of the content view.
        assertSame(view.getParent(), ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0));
    }
}
