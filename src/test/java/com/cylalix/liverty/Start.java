/*
 * Nothing is asserted here, so a problem shows only as an exception, for example a null next
 * intent when the gate starts no activity.
 */
package com.cylalix.liverty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cylalix.liverty.activity.PreProcessActivity;
import com.cylalix.liverty.activity.PreProcessActivityTest;
import com.cylalix.liverty.core.ShadowDispatcher;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: Robolectric hosts the app as a device would. It launches the app as the launcher does,
 * answers the permission prompt as a user tapping Allow, starts the page that the gate asks for and
 * prints what the engine stand-in received. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the package's launcher activity from the manifest; setup() then runs create,
        // start and resume on it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity gate = Robolectric.buildActivity(PreProcessActivity.class, launch).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
        // Both steps are needed: the shadow grant changes what permission checks report, while
        // answer only delivers the result to the gate's callback.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A fresh int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission is answered as allowed.
        PreProcessActivityTest.answer(gate, request.requestedPermissions, new int[request.requestedPermissions.length]);

        Intent next = shadowOf(gate).getNextStartedActivity();
        // The class comes from the intent's component name, so whichever page the gate chose is
        // built. The cast is unchecked, which is why the warning is suppressed.
        Class<Activity> page = (Class<Activity>) Class.forName(next.getComponent().getClassName());
        Robolectric.buildActivity(page, next).setup();
        // Runs the work posted to the main looper, so calls made after setup are recorded before
        // printing.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Granted " + Arrays.toString(request.requestedPermissions) + ", started " + page.getSimpleName());
        for (Object[] call : ShadowDispatcher.calls) {
            // Each record holds the method name first and its arguments after it; deepToString
            // also prints array arguments such as frame data.
            System.out.println("engine <- " + call[0] + Arrays.deepToString(Arrays.copyOfRange(call, 1, call.length)));
        }
    }
}
