/*
 * Tests the permission gate PreProcessActivity. It asks for every permission keyed in
 * PreProcessActivity.permissions and asks again while the system says a rationale should be shown.
 * It narrows the request to what is still missing, then starts the game page and finishes once all
 * are held. When asking again is not possible, it finishes with the denied permission's message.
 */
package com.cylalix.liverty.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreProcessActivityTest {
    /** Hands the user's answer back as the system does. */
    public static void answer(Activity gate, String[] permissions, int[] results) {
        // The who string, request code 0 and the names and results extras go through Activity's
        // result dispatch, which routes permission results to onRequestPermissionsResult. In the
        // results, 0 means granted and -1 means denied.
        shadowOf(gate).internalCallDispatchActivityResult("@android:requestPermissions:", 0, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void asksForWhatIsDeniedUntilAllIsGrantedThenStartsTheGamePage() {
        PreProcessActivity gate = Robolectric.buildActivity(PreProcessActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(gate);
        PermissionsRequest request = shadow.getLastRequestedPermission();
        // Compared as sets because the order is not asserted; there are four permissions, matching
        // the four result entries used below.
        assertEquals(PreProcessActivity.permissions.keySet(), new HashSet<>(Arrays.asList(request.requestedPermissions)));
        for (String permission : request.requestedPermissions) {
            // With a rationale to show, a denial counts as one that may be asked again.
            shadowOf(gate.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }

        // All four are denied, so a new request for all four follows and the gate stays open.
        answer(gate, request.requestedPermissions, new int[] {-1, -1, -1, -1});
        PermissionsRequest again = shadow.getLastRequestedPermission();
        assertNotSame(request, again);
        assertEquals(4, again.requestedPermissions.length);
        assertFalse(gate.isFinishing());

        // Three permissions are granted in the application shadow so permission checks report them
        // as held. The answer's last entry is a denial, and only storage is asked for next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        answer(gate, request.requestedPermissions, new int[] {0, 0, 0, -1});
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);
        assertFalse(gate.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once everything is held, the gate starts Cocos2dViewActivity and finishes.
        answer(gate, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        Intent next = shadow.getNextStartedActivity();
        assertEquals(Cocos2dViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void aDenialNeverToBeAskedAgainClosesTheGateInsteadOfAskingAgain() {
        PreProcessActivity gate = Robolectric.buildActivity(PreProcessActivity.class).setup().get();
        PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();

        // No rationale flag is set, so the denial reads as final. No new request is made, because
        // the last request is the same object, the gate finishes, and the toast shows the message
        // mapped to the first requested permission.
        answer(gate, request.requestedPermissions, new int[] {-1, -1, -1, -1});
        assertSame(request, shadowOf(gate).getLastRequestedPermission());
        assertTrue(gate.isFinishing());
        assertEquals(PreProcessActivity.permissions.get(request.requestedPermissions[0]), ShadowToast.getTextOfLatestToast());
    }
}
