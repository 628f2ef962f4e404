/*
 * Keeps an application-wide count of pending notifications per id and posts them as status-bar
 * alarms with a launcher badge. notifyAlarm raises the count for UNIQUE_ID. It uses the new count
 * as the PendingIntent request code and the notification number, broadcasts it as the badge, and
 * posts under the same id, so each alarm replaces the last one. Activities reach this shared state
 * through GetInstance. Cocos2dViewActivity clears it with PopAllOfNotification when it starts.
 */
package com.cylalix.liverty;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class GlobalApps extends Application 
{
    public static final String LOG_TAG = "ncube";
    /**
     * Derived from the tag string, so it stays fixed; it serves both as the count key and as the
     * notification id.
     */
    public static final int UNIQUE_ID = LOG_TAG.hashCode();

    public static GlobalApps GetInstance(Context context)
    {
        // Class.cast throws ClassCastException unless the manifest makes GlobalApps the
        // application class.
        return GlobalApps.class.cast(context.getApplicationContext());
    }

    public static String getApplicationPackageName(Context context)
    {
        return context.getPackageName();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    /**
     * Maps an id to its pending count. No entry is ever stored at 0: pushes start at 1 and pops
     * remove the key instead of reaching 0.
     */
    private Hashtable<Integer, Integer> NotificationList = new Hashtable<Integer, Integer>();

    /**
     * Returns the new count: an absent id goes to 1, and a second call gives 2.
     */
    public int PushNotification(final int id)
    {
        if(!NotificationList.containsKey(id)){
            this.NotificationList.put(id, 1);
        }else {
            this.NotificationList.put(id, NotificationList.get(id) + 1);
        }

        return this.NotificationList.get(id);
    }

    /**
     * Decrements and returns the new count, so 3 gives 2. At 1 the key is removed, so both absent
     * and emptied ids read as 0.
     */
    public int PopNotification(final int id)
    {
        if(!NotificationList.containsKey(id)){
            return 0;
        }

        if(NotificationList.get(id) == 1){
            NotificationList.remove(id);
            return 0;
        }

        NotificationList.put(id, NotificationList.get(id) - 1);

        return NotificationList.get(id);
    }

    public int PopAllOfNotification(final int id)
    {
        if(!NotificationList.containsKey(id)){
            return 0;
        }

        // Returns the count that was dropped, not 0, so the caller learns how many were pending.
        return NotificationList.remove(id);
    }

    public int GetNotification(final int id)
    {
        if(!NotificationList.containsKey(id)){
            return 0;
        }else{
            return NotificationList.get(id);
        }
    }

    /**
     * Counts distinct ids, not the sum of their counts.
     */
    public int GetAllOfNotification()
    {
        return NotificationList.size();
    }

    /**
     * Sends the count through a badge broadcast keyed by package and launch activity class;
     * launchers that do not listen for it ignore it.
     */
    public void SetBadgeOfApplication(int BadgeNumber)
    {
        String PackageName = this.getPackageName();
        Intent LaunchIntent = this.getPackageManager().getLaunchIntentForPackage(PackageName);
        String LaunchClassName = LaunchIntent.getComponent().getClassName();
        Intent LauncherIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        LauncherIntent.putExtra("badge_count", BadgeNumber);
        LauncherIntent.putExtra("badge_count_package_name", PackageName);
        LauncherIntent.putExtra("badge_count_class_name", LaunchClassName);
        this.sendBroadcast(LauncherIntent);
    }

    public void notifyAlarm(String message, String title, Map<String,String> data, int icon, String ticker, Class<? extends Context> activity)
    {

        Intent AlarmIntent = new Intent(this, activity);
        AlarmIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if(data != null){
            Iterator<Map.Entry<String, String>> entries = data.entrySet().iterator();
            while ( entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                AlarmIntent.putExtra(entry.getKey(), entry.getValue());
            }
        }

        // The count differs for each pending alarm, so each gets its own PendingIntent. After a
        // reset, request code 1 comes back and FLAG_UPDATE_CURRENT overwrites that intent's
        // extras.
        int CountOfAlarm = this.PushNotification(UNIQUE_ID);
        PendingIntent AlarmPendingIntent = PendingIntent.getActivity(this, CountOfAlarm, AlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder AlarmBuilder = new NotificationCompat.Builder(this);
        AlarmBuilder.setAutoCancel(true);
        AlarmBuilder.setContentIntent(AlarmPendingIntent);
        AlarmBuilder.setContentText(message);
        AlarmBuilder.setContentTitle(title);
        AlarmBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        AlarmBuilder.setNumber(CountOfAlarm);
        AlarmBuilder.setSmallIcon(icon);
        AlarmBuilder.setTicker(ticker);
        AlarmBuilder.setWhen(System.currentTimeMillis());

        Notification AlarmNotify = AlarmBuilder.build();

        // Reads the count pushed just above, so the badge equals CountOfAlarm.
        SetBadgeOfApplication(GetNotification(UNIQUE_ID));

        NotificationManager nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id means a new alarm replaces the shown one rather than adding a second.
        nm.notify(UNIQUE_ID, AlarmNotify);
    }
}
