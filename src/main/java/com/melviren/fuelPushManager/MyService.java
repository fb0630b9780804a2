/*
 * Runs a background countdown that ticks once a second on a Handler, posting up to six
 * notifications as stored timers run out. On the first tick it loads six counters from the
 * "TimeToNotify" preferences. Each tick then lowers every counter, writes it back and shows a
 * notification when one enters its firing window. The static flags let other code reset the loop
 * or request a stop. A requested stop zeros every stored counter before ending the service. Each
 * notification opens the launch activity of the package named in PackageName.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

    /**
     * Set true on the first tick after the counters are read from preferences, so later ticks keep
     * the in-memory values; cleared in onCreate and on a requested stop, so the next run reads
     * preferences again.
     */
    public static boolean isServiceActive = false;
    /**
     * Read at the start of every tick; when true, that tick resets the stored counters and ends
     * the service instead of counting down.
     */
    public static boolean StopService = false;
    public final String PackageName = "com.gs.hunter.assassin.girl";
    public static String EnergyText, ReminderText;

    private final Handler mHandler = new Handler();
    /**
     * In-memory copies of the six preference keys; energy is in milliseconds and the rest in
     * ticks.
     */
    int energyPushTimeLeft, reminderTimeLeft, healthTimeLeft;
    int dailyTimeLeft, weaklyTimeLeft, monthlyTimeLeft;

    /**
     * An exception from a tick stops the service, and since nothing posts the runnable again the
     * loop ends there.
     */
    Runnable mUpdateTime = new Runnable() {
        public void run() {
            try
            {
                updateTime();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                stopSelf();
            }
        }
    };

    public MyService() {}

    @Override
    public void onCreate() {
        super.onCreate();
        // Both flags are reset so this instance reads the counters again and ignores an old stop
        // request; any pending tick is removed before the first one is posted one second later.
        isServiceActive = false;

        StopService = false;
        stopTimer();
        Log.e("", " Service Start");
        mHandler.postDelayed(mUpdateTime, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after its process is killed; onCreate
        // then resumes from the values written on the last tick.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so the service can only be started.
        return null;
    }

    void updateTime() {

        Log.e("", " timer started ");

        if (StopService)
        {
            mHandler.removeCallbacks(mUpdateTime);
            Log.e("", " pause service called");

            // All six counters become 0. On a later start the first tick gives -1 and -1000, which
            // fire nothing and miss the stop test because -1000 is not below -1000; the second
            // tick gives -2 and -2000 and the service stops.
            SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = settings.edit();
            prefEditor.putInt("TimeInMilis",0);
            prefEditor.commit();
            prefEditor.putInt("ReminderCallDuration",0);
            prefEditor.commit();
            prefEditor.putInt("healthTimer",0);
            prefEditor.commit();
            prefEditor.putInt("dailyLeaderBoardTimer",0);
            prefEditor.commit();
            prefEditor.putInt("weaklyLeaderBoardTimer",0);
            prefEditor.commit();
            prefEditor.putInt("MonthlyLeaderBoardTimer",0);
            prefEditor.commit();

            isServiceActive = false;
            stopSelf();
        }
        else
        {
            // Preferences are read only once per run; after that, ticks use the fields.
            if (! isServiceActive)
            {
                isServiceActive = true;

                SharedPreferences settings = getSharedPreferences("TimeToNotify", MODE_PRIVATE);
                int energyPushTime = settings.getInt("TimeInMilis",0);
                Log.e("", " energyPushTime = " + energyPushTime);

                int timeReminder = settings.getInt("ReminderCallDuration", 0);
                Log.e("", " timeReminder = " + timeReminder);

                energyPushTimeLeft = energyPushTime;
                reminderTimeLeft = timeReminder;
                healthTimeLeft = settings.getInt("healthTimer",0);
                dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer",0);
                weaklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer",0);
                monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer",0);
            }

            // The energy timer counts milliseconds; the other timers count one-second ticks.
            energyPushTimeLeft = energyPushTimeLeft - 1000;
            Log.e("", "" + energyPushTimeLeft);
            // Every decremented value is committed on each tick, so a restart continues from the
            // latest count.
            SharedPreferences settings =getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = settings.edit();
            prefEditor.putInt("TimeInMilis",energyPushTimeLeft);
            prefEditor.commit();

            reminderTimeLeft = reminderTimeLeft - 1;
            Log.e("", "" + reminderTimeLeft);
            prefEditor.putInt("ReminderCallDuration",reminderTimeLeft);
            prefEditor.commit();

            healthTimeLeft = healthTimeLeft - 1;
            Log.e("", "" + healthTimeLeft);
            prefEditor.putInt("healthTimer",healthTimeLeft);
            prefEditor.commit();

            dailyTimeLeft = dailyTimeLeft - 1;
            Log.e("", "" + dailyTimeLeft);
            prefEditor.putInt("dailyLeaderBoardTimer",dailyTimeLeft);
            prefEditor.commit();

            weaklyTimeLeft = weaklyTimeLeft - 1;
            Log.e("", "" + weaklyTimeLeft);
            prefEditor.putInt("weaklyLeaderBoardTimer",weaklyTimeLeft);
            prefEditor.commit();

            monthlyTimeLeft = monthlyTimeLeft - 1;
            Log.e("", "" + monthlyTimeLeft);
            prefEditor.putInt("MonthlyLeaderBoardTimer",monthlyTimeLeft);
            prefEditor.commit();

            // Energy drops 1000 per tick, so exactly one tick lands in the window from 0 to
            // -999. For example, a stored 2500 goes 1500, 500, -500 (fires), -1500 (silent).
            if (energyPushTimeLeft <= 0 && energyPushTimeLeft > - 1000)
            {
                showPush("Energy is Full","Your Energy is now Full!!\nCome back and take on the Zombie threat.",1);
            }

            // The tick-based counters drop by 1, so only 0 matches and each one fires once. A
            // stored 0, which is both the default and what stopping writes, never fires.
            if (reminderTimeLeft <= 0 && reminderTimeLeft > -1)
            {
                showPush("Come Back!","Sir! We need your help.\nZombies are taking over.", 2);
            }

            if (healthTimeLeft <= 0 && healthTimeLeft > -1)
            {
                showPush("Your health is full","Come Back! Zombies are taking over.",3);
            }

            if (dailyTimeLeft <= 0 && dailyTimeLeft > -1)
            {
                showPush("Daily competition has ended", "Click to Claim Your Reward.", 4);
            }

            if (weaklyTimeLeft <= 0 && weaklyTimeLeft> -1)
            {
                showPush("Weekly competition has ended","Click to Claim Your Rewards", 5);
            }

            if (monthlyTimeLeft <= 0 && monthlyTimeLeft > -1)
            {
                showPush("Monthly competition has ended","Click to Claim Your Rewards", 6);
            }

            // The service ends only when every counter is past its window. For example, a counter
            // stored at 5 reaches -2 on its seventh tick, so the slowest counter decides the run
            // length; otherwise the next tick is scheduled.
            if (monthlyTimeLeft < -1 && weaklyTimeLeft < -1 && dailyTimeLeft < -1 && healthTimeLeft < -1 && reminderTimeLeft < -1 && energyPushTimeLeft < -1000)
            {
                Log.e("", " Stopping Service ");
                stopSelf();
            }
            else
            {
                mHandler.postDelayed(mUpdateTime, 1000);
            }
        }
    }

    void showPush(CharSequence title, CharSequence disc, int id)
    {
        Log.e("showPush", title.toString());

        int icon;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        try
        {
            // The icon comes from the target package's application info. If that package is not
            // installed, a drawable named app_icon is looked up instead, using the target package
            // name.
            icon = getPackageManager().getApplicationInfo(PackageName, 0).icon;
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            icon = getResources().getIdentifier("app_icon", "drawable", PackageName);
            e.printStackTrace();
        }

        Notification notification = new Notification(icon, title, System.currentTimeMillis());

        Intent intent = getPackageManager().getLaunchIntentForPackage(PackageName);
        // The push id is also the PendingIntent request code, so the six pushes keep separate
        // intents. FLAG_CANCEL_CURRENT replaces an earlier intent with the same code.
        PendingIntent pendingIntent = PendingIntent.getActivity(MyService.this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        notification.setLatestEventInfo(MyService.this, title, disc, pendingIntent);
        // The notification clears itself when tapped, and it uses the default sound and vibration.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // notify reuses the id, so a push with the same id replaces the one already shown.
        if (mNotificationManager != null)
            mNotificationManager.notify(id, notification);
    }

    public void stopTimer()
    {
        try
        {
            // Removes any pending tick of mUpdateTime; exceptions are swallowed so a stop never
            // fails.
            mHandler.removeCallbacks(mUpdateTime);
        }
        catch (Exception e){}
    }
}
