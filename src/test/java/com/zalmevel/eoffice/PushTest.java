/*
 * Robolectric tests for how push messages bring the app forward. Broadcasts are sent to the
 * application, and the main looper is idled so the receivers run; the next started activity is
 * then read from the application's shadow. An opened notification and the pass-through receiver
 * both start MainActivity with action 1234 and the message extras, and the receiver also sends a
 * lowered badge count to a launcher provider. The service and EmptyActivity start WelcomeActivity
 * when no task of the app runs, and MainActivity when a task with MainActivity on top runs.
 * EmptyActivity alone in its task still leads to WelcomeActivity.
 */
package com.zalmevel.eoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.zalmevel.eoffice.receiver.TouchuanReceiver;
import com.zalmevel.eoffice.service.NotifyingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** The launcher's badge provider, as a launcher that shows badges registers it. */
    public static class BadgeProvider extends ContentProvider {
        /**
         * Extras of each change_badge call, in the order they arrive; calls with any other method
         * are ignored.
         */
        final List<Bundle> badges = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if ("change_badge".equals(method)) {
                badges.add(extras);
            }
            return null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Intent broadcast(Intent intent) {
        // sendBroadcast only queues the broadcast; idling the main looper runs the receivers
        // before the started activity is read.
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no activity was started.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static void assertBroughtForward(Intent started, String extras) {
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1234", started.getAction());
        assertEquals(extras, started.getStringExtra("extras"));
    }

    /** Makes the host report a task of this app with one activity, top, in it. */
    private static void appTaskRuns(Class<?> top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), top);
        // One activity, so the task holds only top.
        task.numActivities = 1;
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    @Test
    public void openedJiguangNotificationBringsMainForwardAndReceivedOneOnlyLogs() {
        Intent received = new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                .putExtra("cn.jpush.android.EXTRA", "{\"id\":7}");
        // A received notification starts no activity.
        assertNull(broadcast(received));
        // The fourth log line under that tag, index 3, carries the extras.
        assertEquals("extras : {\"id\":7}", ShadowLog.getLogsForTag("JiguangReceiver").get(3).msg);

        Intent opened = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .putExtra("cn.jpush.android.EXTRA", "{\"id\":7}");
        assertBroughtForward(broadcast(opened), "{\"id\":7}");
    }

    @Test
    public void touchuanLowersBadgeNotBelowOneAndBringsMainForward() {
        // Registered under the launcher settings authority, so the receiver's badge call lands in
        // this provider.
        BadgeProvider launcher = Robolectric.setupContentProvider(BadgeProvider.class,
                "com.huawei.android.launcher.settings");
        Intent touchuan = new Intent(app(), TouchuanReceiver.class).putExtra("extras", "{\"id\":8}");

        // A count of 3 is lowered by one, to 2.
        TouchuanReceiver.num = 3;
        assertBroughtForward(broadcast(touchuan), "{\"id\":8}");
        Bundle badge = launcher.badges.get(0);
        assertEquals(2, badge.getInt("badgenumber"));
        assertEquals("com.zalmevel.eoffice", badge.getString("package"));
        assertEquals(WelcomeActivity.class.getName(), badge.getString("class"));

        // At 1 it stays at 1: the count never goes below one.
        TouchuanReceiver.num = 1;
        broadcast(touchuan);
        assertEquals(1, launcher.badges.get(1).getInt("badgenumber"));
    }

    private static String routeOfService() {
        Intent start = new Intent("com.zalmevel.eoffice.service.NotifyingService");
        // startCommand(0, 1) runs onStartCommand with flags 0, start id 1 and the intent given to
        // buildService.
        Robolectric.buildService(NotifyingService.class, start).create().startCommand(0, 1);
        // The service starts its activity through the application, so the application's shadow
        // records it.
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    private static String routeOfEmptyActivity() {
        // setup runs the whole lifecycle, and EmptyActivity starts its next screen during it.
        EmptyActivity empty = Robolectric.buildActivity(EmptyActivity.class).setup().get();
        return shadowOf(empty).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void serviceAndEmptyActivityStartWelcomeWhenNoTaskRuns() {
        assertEquals(WelcomeActivity.class.getName(), routeOfService());
        assertEquals(WelcomeActivity.class.getName(), routeOfEmptyActivity());
    }

    @Test
    public void serviceAndEmptyActivityBringMainForwardWhenTheAppsTaskRuns() {
        appTaskRuns(MainActivity.class);
        assertEquals(MainActivity.class.getName(), routeOfService());
        assertEquals(MainActivity.class.getName(), routeOfEmptyActivity());
    }

    @Test
    public void emptyActivityAloneInItsTaskStartsWelcome() {
        appTaskRuns(EmptyActivity.class);
        assertEquals(WelcomeActivity.class.getName(), routeOfEmptyActivity());
    }
}
