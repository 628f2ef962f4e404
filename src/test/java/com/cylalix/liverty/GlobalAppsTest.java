/*
 * Checks GlobalApps' alarm notification and its per-id counters under Robolectric. The first test
 * posts two alarms, then reads back the single remaining notification and the latest badge
 * broadcast. The second test walks the push, pop and count methods through ids 5 and 9.
 */
package com.cylalix.liverty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cylalix.liverty.activity.Cocos2dViewActivity;
import com.cylalix.liverty.activity.PreProcessActivity;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalAppsTest {
    private final GlobalApps app = GlobalApps.GetInstance(RuntimeEnvironment.getApplication());

    @Test
    public void notifyAlarmPostsTheCountedNotificationAndBadge() {
        app.notifyAlarm("first", "Ghost", null, android.R.drawable.ic_dialog_info, "tick", Cocos2dViewActivity.class);
        // Arguments run text, title, extras, small icon, ticker and target activity. The second
        // alarm replaces the first under UNIQUE_ID, so the one notification carries the second
        // call's values, while its number, 2, counts both calls.
        app.notifyAlarm("Ghost seen", "Ghost", Collections.singletonMap("mission", "7"), android.R.drawable.ic_dialog_alert, "boo", Cocos2dViewActivity.class);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(GlobalApps.UNIQUE_ID);
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Ghost", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ghost seen", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("boo", n.tickerText);
        assertEquals(android.R.drawable.ic_dialog_alert, n.getSmallIcon().getResId());
        assertEquals(2, n.number);
        // The content intent opens the target activity and carries each entry of the extras map as
        // a string extra, so mission=7 arrives as "7".
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Cocos2dViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("7", opened.getStringExtra("mission"));

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast is checked. It carries the same count of 2 and names
        // PreProcessActivity as the badged class.
        Intent badge = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(2, badge.getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
        assertEquals(PreProcessActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void countsPerIdAndDropsAnIdAtZero() {
        // Popping an id that was never pushed returns 0 rather than a negative count.
        assertEquals(0, app.PopNotification(5));
        assertEquals(1, app.PushNotification(5));
        assertEquals(2, app.PushNotification(5));
        app.PushNotification(9);
        // GetAllOfNotification counts ids, not pushes: ids 5 and 9 hold 2 and 1, which gives 2
        // rather than 3.
        assertEquals(2, app.GetAllOfNotification());
        assertEquals(1, app.PopNotification(5));
        assertEquals(0, app.PopNotification(5));
        // Once id 5 reaches zero it is dropped, so only id 9 still counts.
        assertEquals(0, app.GetNotification(5));
        assertEquals(1, app.GetAllOfNotification());
        // Returns 1 while id 9 holds one push, and 0 once it has been cleared.
        assertEquals(1, app.PopAllOfNotification(9));
        assertEquals(0, app.PopAllOfNotification(9));
    }
}
