/*
 * Exercises BarcodeViewActivity end to end. The game page opens it on an engine message, and
 * synthetic NV21 frames are pushed through the scanner view's camera. The test checks which
 * decoded codes the engine receives, how a data message closes the page, and that pausing releases
 * the camera.
 */
package com.cylalix.liverty.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import com.cylalix.liverty.core.ShadowDispatcher;
import com.cylalix.liverty.ghostbreath.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BarcodeViewActivityTest {
    @Before
    public void setUp() {
        // Recorded dispatcher calls and the UI registration are static, so they are cleared before
        // each test.
        ShadowDispatcher.reset();
    }

    /** A 640x480 NV21 preview frame showing the code, or blank. */
    static byte[] frame(String contents, BarcodeFormat format) throws Exception {
        // 640*480*3/2 = 460800 bytes: a 307200-byte luma plane followed by 153600 bytes of chroma.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // Every byte starts at 255, a white image, and null contents returns this blank frame.
        Arrays.fill(nv21, (byte) 255);
        if (contents == null) return nv21;
        // The writer scales the code to 640x480. Dark modules are written as luma 0 at y*640+x, so
        // only the first plane is touched.
        BitMatrix code = new MultiFormatWriter().encode(contents, format, 640, 480);
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++)
                if (code.get(x, y)) nv21[y * 640 + x] = 0;
        return nv21;
    }

    static void scan(BarcodeViewActivity page, byte[] frame) {
        ZBarScannerView scanner = page.findViewById(R.id.zBarView);
        // The scanner keeps its camera in a private field named camera. It is read by reflection
        // so the shadow camera can deliver the frame as a preview callback would.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void scannedCodesReachTheEngineAndDataBackClosesThePage() throws Exception {
        Cocos2dViewActivity game = Robolectric.buildActivity(Cocos2dViewActivity.class).setup().get();
        Cocos2dViewActivityTest.engineSends(1, Cocos2dViewActivityTest.DISPLAY_PAGE, "2");
        Intent opened = shadowOf(game).getNextStartedActivity();
        // The page is built from the intent the game page started, so it receives whatever extras
        // that launch carries.
        ActivityController<BarcodeViewActivity> controller = Robolectric.buildActivity(BarcodeViewActivity.class, opened).setup();
        BarcodeViewActivity page = controller.get();

        assertNotNull(((ImageView) page.findViewById(R.id.cameraCover)).getDrawable());
        assertTrue((page.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertEquals(2, ShadowDispatcher.uiPage);

        // A blank frame is followed by two codes. Only GHOST-42 is expected to reach the engine,
        // not GHOST-43; after a pause and resume the EAN-13 code is sent, so two calls are
        // expected in all.
        scan(page, frame(null, null));
        scan(page, frame("GHOST-42", BarcodeFormat.QR_CODE));
        scan(page, frame("GHOST-43", BarcodeFormat.QR_CODE));
        controller.pause().resume();
        scan(page, frame("4006381333931", BarcodeFormat.EAN_13));
        assertEquals(2, ShadowDispatcher.callsOf("InputControlTouchWithPage").size());
        // Each call carries page 2, the value 1 and the decoded text.
        assertArrayEquals(new Object[] {2, 1, "GHOST-42"}, ShadowDispatcher.callsOf("InputControlTouchWithPage").get(0));
        assertArrayEquals(new Object[] {2, 1, "4006381333931"}, ShadowDispatcher.callsOf("InputControlTouchWithPage").get(1));

        // A data message to page 2 ending in done makes the page report display 0xFFFF for page 2
        // and finish.
        Cocos2dViewActivityTest.engineSends(2, Cocos2dViewActivityTest.SET_DATA_PAGE, "1__done");
        assertArrayEquals(new Object[] {2, 0xFFFF}, ShadowDispatcher.callsOf("OutputDisplayWithPage").get(0));
        assertTrue(page.isFinishing());

        // The camera is fetched before pausing so its released state can still be checked
        // afterwards.
        Camera camera = ReflectionHelpers.getField(page.findViewById(R.id.zBarView), "camera");
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }
}
