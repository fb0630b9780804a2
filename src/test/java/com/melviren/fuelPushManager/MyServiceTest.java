/*
 * Checks MyService using the setup from GameExample. Each test installs the game, stores six
 * counters, starts the service and advances the main looper with tick. It then compares the stored
 * counters, the notifications posted under ids 1 to 6, or whether the service stopped itself.
 * stored reads the counters back in KEYS order, so its arrays line up with what storeTimers was
 * given.
 */
package com.melviren.fuelPushManager;

import static com.melviren.fuelPushManager.GameExample.GAME;
import static com.melviren.fuelPushManager.GameExample.KEYS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    private Application context;
    /**
     * Kept so tests can fetch posted notifications by id and count them.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void installGame() {
        context = RuntimeEnvironment.getApplication();
        GameExample.installGame(context);
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Same start as GameExample: create, then a single start command with startId 1.
     */
    private MyService start() {
        return Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
    }

    /**
     * Advancing several seconds at once runs every tick due in that span, so tick(4) covers four
     * ticks.
     */
    private void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private int[] stored() {
        SharedPreferences settings = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
        int[] timers = new int[KEYS.length];
        for (int i = 0; i < KEYS.length; i++)
            timers[i] = settings.getInt(KEYS[i], 0);
        return timers;
    }

    @Test
    public void countsDownOnceASecondAndWritesEachTickBack() {
        GameExample.storeTimers(context, 5000, 5, 6, 7, 8, 9);
        start();
        tick(1);
        // One tick takes 1000 off the first counter (5000 to 4000) and 1 off each other counter,
        // and the result is already written back after that tick.
        assertArrayEquals(new int[] {4000, 4, 5, 6, 7, 8}, stored());
        tick(1);
        assertArrayEquals(new int[] {3000, 3, 4, 5, 6, 7}, stored());
    }

    @Test
    public void postsEachNotificationOnceOnItsOwnTick() {
        // Energy counts milliseconds, so 3000 fires on the third tick; a stored 0 never fires.
        GameExample.storeTimers(context, 3000, 0, 1, 3, 4, 5);
        // Tick on which each id is expected, indexed by id with slot 0 unused. Energy 3000 reaches
        // 0 on tick 3, health 1 reaches 0 on tick 1, and the others fire on the tick equal to
        // their stored value; 99 lies past the seven ticks, so id 2 must stay absent.
        int[] firesOnTick = {0, 3, 99, 1, 3, 4, 5};
        String[][] texts = {null,
                {"Energy is Full", "Your Energy is now Full!!\nCome back and take on the Zombie threat."},
                {"Come Back!", "Sir! We need your help.\nZombies are taking over."},
                {"Your health is full", "Come Back! Zombies are taking over."},
                {"Daily competition has ended", "Click to Claim Your Reward."},
                {"Weekly competition has ended", "Click to Claim Your Rewards"},
                {"Monthly competition has ended", "Click to Claim Your Rewards"}};
        Notification[] posted = new Notification[7];
        start();
        for (int second = 1; second <= 7; second++) {
            tick(1);
            for (int id = 1; id <= 6; id++) {
                Notification now = notifications.getNotification(id);
                String at = "id " + id + " on tick " + second;
                // Before its tick an id must be empty, and afterwards it must hold the very same
                // object, so reposting on a later tick fails even with identical content.
                if (second < firesOnTick[id])
                    assertNull(at, now);
                else if (second > firesOnTick[id])
                    assertSame(at, posted[id], now);
                else {
                    assertNotNull(at, now);
                    posted[id] = now;
                    assertEquals(texts[id][0], now.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
                    assertEquals(texts[id][1], now.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
                    // The icon comes from the one installed by GameExample.installGame.
                    assertEquals(android.R.drawable.sym_def_app_icon, now.icon);
                    assertEquals(GAME, shadowOf(now.contentIntent).getSavedIntent().getComponent().getPackageName());
                    assertTrue(shadowOf(now.contentIntent).isActivity());
                    assertEquals(Notification.FLAG_AUTO_CANCEL, now.flags & Notification.FLAG_AUTO_CANCEL);
                    assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, now.defaults);
                }
            }
        }
    }

    @Test
    public void energyFiresOnlyInsideItsWindowFrom0ToMinus999() {
        GameExample.storeTimers(context, 0, 9, 9, 9, 9, 9);
        start();
        // Energy starting at 0 reads -1000 after the first tick, outside the window, so id 1 is
        // never posted.
        tick(2);
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void stopsItselfOnceEveryCounterIsPastItsWindow() {
        // The last counter reads -1 after four ticks while the service still runs, and -2 after
        // the fifth, by which point it has stopped.
        GameExample.storeTimers(context, 0, 0, 0, 0, 0, 3);
        MyService service = start();
        tick(4);
        assertFalse(shadowOf(service).isStoppedBySelf());
        tick(1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Once stopped, no tick may remain scheduled, so further idling must leave every counter
        // unchanged.
        int[] last = stored();
        tick(3);
        assertArrayEquals(last, stored());
    }

    @Test
    public void stopServiceZeroesTheCountersPostsNothingAndStops() {
        GameExample.storeTimers(context, 5000, 5, 5, 5, 5, 5);
        MyService service = start();
        tick(1);
        // Set between ticks, while every counter is still above zero, so nothing has been posted
        // when the next tick zeroes them all and stops.
        MyService.StopService = true;
        tick(1);
        assertArrayEquals(new int[6], stored());
        assertTrue(shadowOf(service).isStoppedBySelf());
        tick(3);
        assertArrayEquals(new int[6], stored());
        assertEquals(0, notifications.size());
    }

    @Test
    public void restartedServiceResumesFromStoredCountersWithoutFiringAgain() {
        // On the first tick energy falls from 500 to -500 and the reminder from 1 to 0, which
        // posts both.
        GameExample.storeTimers(context, 500, 1, 9, 9, 9, 9);
        MyService killed = start();
        tick(1);
        Notification energy = notifications.getNotification(1), reminder = notifications.getNotification(2);
        assertNotNull(energy);
        assertNotNull(reminder);
        // A killed process takes its pending tick with it.
        killed.stopTimer();
        start();
        tick(1);
        // The new instance continues from the stored values: -500 becomes -1500, 0 becomes -1, and
        // 8 becomes 7; assertSame shows ids 1 and 2 were not reposted.
        assertArrayEquals(new int[] {-1500, -1, 7, 7, 7, 7}, stored());
        assertSame(energy, notifications.getNotification(1));
        assertSame(reminder, notifications.getNotification(2));
    }

    @Test
    public void counterStoredAsTextEndsTheServiceOnItsFirstTick() {
        GameExample.storeTimers(context, 5000, 5, 5, 5, 5, 5);
        // Overwrites one counter with a String; Android's getInt throws ClassCastException for a
        // String value, and the test expects the service to have stopped itself after its first
        // tick.
        context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE).edit().putString("healthTimer", "soon").commit();
        MyService service = start();
        tick(1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
