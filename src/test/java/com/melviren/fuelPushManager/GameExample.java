// Stands in for the game, com.gs.hunter.assassin.girl, which ships MyService and is not rebuilt here:
// it installs the game's package, stores the six timers in TimeToNotify and starts MyService, with
// Robolectric as the Android host. Run it with: mvn -q test -Dtest=GameExample -Dtimers=2500,2,3,4,5,6
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Drives MyService for up to CAP_SECONDS simulated seconds and prints what it does each second.
 * installGame and storeTimers set up the state MyService reads: an installed package with a
 * launcher activity, and the TimeToNotify preferences. Both must run before the service starts,
 * and MyServiceTest reuses them. The run loop advances the main looper one second at a time. After
 * each second it prints every stored counter and any notification, id 1 to 6, that is newly
 * posted. It returns early once the service stops itself, and the system properties timers and
 * stopAt choose the starting values and the second at which StopService is set.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Package that every posted notification's tap intent is expected to open.
     */
    static final String GAME = "com.gs.hunter.assassin.girl";
    /**
     * Index i of any timers array is stored under KEYS[i], and MyServiceTest compares whole arrays
     * position by position in this order.
     */
    static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
            "dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};
    /**
     * Bound on the loop, so a service that never stops itself still lets the example finish.
     */
    static final int CAP_SECONDS = 600;

    /** Installs the game as the device has it: with an icon and a launcher activity. */
    static void installGame(Context context) {
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        game.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        // Robolectric's shadow lets a package be registered with no APK behind it.
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.installPackage(game);
        // The activity exists only in the shadow, and the MAIN/LAUNCHER filter below lets a
        // launch-activity lookup for GAME resolve to it.
        ComponentName launcher = new ComponentName(GAME, GAME + ".MainActivity");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    /** Stores the timers as the game does, in the order of KEYS. */
    static void storeTimers(Context context, int... timers) {
        // timers needs at least KEYS.length values; with fewer, the loop throws before commit, so
        // nothing is stored.
        SharedPreferences.Editor editor = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < KEYS.length; i++)
            editor.putInt(KEYS[i], timers[i]);
        // commit writes synchronously, so the values are readable before the service is created.
        editor.commit();
    }

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        installGame(context);
        // With fewer than six comma-separated values the parse loop throws
        // ArrayIndexOutOfBoundsException, extra values are ignored, and non-numbers throw
        // NumberFormatException.
        String[] given = System.getProperty("timers", "2500,2,3,4,5,6").split(",");
        int[] timers = new int[KEYS.length];
        for (int i = 0; i < KEYS.length; i++)
            timers[i] = Integer.parseInt(given[i].trim());
        storeTimers(context, timers);
        // The default -1 makes stopAt + 1 equal 0, which second never reaches, so StopService is
        // never set; with stopAt=3 it is set just before the fourth second runs.
        int stopAt = Integer.parseInt(System.getProperty("stopAt", "-1"));

        MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
        SharedPreferences stored = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Indexed by notification id, with slot 0 unused; the identity check below prints a
        // notification once, and again only if a new object is posted under the same id.
        Notification[] seen = new Notification[7];
        for (int second = 1; second <= CAP_SECONDS; second++) {
            if (second == stopAt + 1) {
                MyService.StopService = true;
                System.out.println("game: StopService = true");
            }
            // idleFor moves the clock one second and runs every main-looper task that falls due,
            // so each pass shows exactly one tick's effects.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            StringBuilder line = new StringBuilder("second " + second + ":");
            for (String key : KEYS)
                line.append(' ').append(key).append('=').append(stored.getInt(key, 0));
            System.out.println(line);
            for (int id = 1; id <= 6; id++) {
                Notification posted = shadowOf(notifications).getNotification(id);
                if (posted != null && posted != seen[id]) {
                    seen[id] = posted;
                    System.out.println("  notification " + id + ": " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " / " + posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replace("\n", " ")
                            + " (tap opens " + shadowOf(posted.contentIntent).getSavedIntent().getComponent().getPackageName() + ")");
                }
            }
            // Checked after printing, so the state of the final second is still shown.
            if (shadowOf(service).isStoppedBySelf()) {
                System.out.println("the service stopped itself after " + second + " seconds");
                return;
            }
        }
        System.out.println("the service still runs after the cap of " + CAP_SECONDS + " seconds; the example ends here");
    }
}
