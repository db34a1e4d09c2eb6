/*
 * Tests of the meeting tab inside Bob's MainActivity: the banner for started or imminent meetings,
 * the chooser for several started meetings, and the alarms set for upcoming ones. invitedTo has
 * Alice schedule meetings, invite Bob through her Colleague socket and then opens Bob's main
 * screen; reload sends the local "action_receive_msg" broadcast that makes the tab fetch its list
 * again. Alarms and notifications are read from Robolectric's shadow AlarmManager and
 * NotificationManager, and alarm PendingIntents are fired by hand with send(). forgetAlarms runs
 * before each test to clear AlarmUtil's static state.
 */
package com.dalvatro;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.service.OnlineService;
import com.dalvatro.utils.AlarmUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.MeetingRecords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeetingFragmentTest extends MeetingFlowBase {
    /**
     * One minute in milliseconds, used for start times relative to the real clock.
     */
    private static final long MINUTE = 60_000;
    /**
     * Bob's main screen, opened by invitedTo and closed by the base class teardown.
     */
    private MainActivity main;
    /**
     * Alice's socket, left open so tests can push start and invite actions as her.
     */
    private Colleague alice;

    /** AlarmUtil keeps the first AlarmManager for the process; each test has a new Application. */
    @Before
    public void forgetAlarms() throws Exception {
        // The static alarmManager is set to null through reflection, so AlarmUtil takes the
        // manager of this test's Application, whose shadow is what alarms() reads.
        Field manager = AlarmUtil.class.getDeclaredField("alarmManager");
        manager.setAccessible(true);
        manager.set(null, null);
        // The static intentHashMap is cleared for the same reason, so no entry from an earlier
        // test's Application is left in it.
        Field map = AlarmUtil.class.getDeclaredField("intentHashMap");
        map.setAccessible(true);
        ((Map<?, ?>) map.get(null)).clear();
    }

    /** Alice schedules the meetings and invites Bob; Bob opens the meeting tab. */
    private long[] invitedTo(long... starts) throws Exception {
        // numbers[i] is the meeting number schedule returns for starts[i], with topic "M" + i, so
        // the first meeting is "M0".
        long[] numbers = new long[starts.length];
        for (int i = 0; i < starts.length; i++) numbers[i] = schedule(ALICE, "M" + i, starts[i]);
        // Bob signs in only after every meeting is scheduled, since each schedule call signs its
        // host out.
        signIn(BOB);
        alice = new Colleague(ALICE);
        // An invite of type 2 with Bob as the only party; the meeting number goes into the JSON as
        // a bare number.
        for (long n : numbers) alice.send("{\"action\":\"invite\",\"type\":2,\"meeting_id\":" + n + ",\"parties\":[\"" + BOB + "\"]}");
        // sync returns once the server has handled every invite, before the screen loads its list.
        alice.sync();
        main = open(MainActivity.class, intent(MainActivity.class).putExtra("isEnter", true));
        return numbers;
    }

    private void reload() {
        // The broadcast is sent through the main screen's LocalBroadcastManager, and the tab
        // reloads its list on receiving it.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("action_receive_msg"));
    }

    private void banner(int text) throws Exception {
        // Passes only when the banner is visible and shows that string resource; it is polled
        // because the list arrives asynchronously.
        waitFor(() -> main.findViewById(R.id.meeting_notification).getVisibility() == View.VISIBLE
                && text(main, R.id.meeting_notification_tv).equals(main.getString(text)));
    }

    private static List<ScheduledAlarm> alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pushedStartShowsBannerWhoseTapJoins() throws Exception {
        // The meeting starts now, so it counts as running once its host starts it.
        long number = invitedTo(System.currentTimeMillis())[0];
        // The main screen asked for OnlineService, and startService runs a real one so Alice's
        // push reaches the tab.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OnlineService.class.getName(), service.getComponent().getClassName());
        startService();
        // setLive marks the meeting as running in the SDK's records, so the join from the banner
        // can succeed; the start action sent next is the push.
        MeetingRecords.setLive(number, true);
        alice.send("{\"action\":\"start\",\"meeting_id\":" + number + "}");
        banner(R.string.meeting_already_notification);
        main.findViewById(R.id.meeting_notification).performClick();
        waitInMeeting(number);
    }

    @Test
    public void severalStartedOpenChooser() throws Exception {
        long now = System.currentTimeMillis();
        // Two meetings, one a minute ago and one now; both are made live and started by Alice.
        long[] numbers = invitedTo(now - MINUTE, now);
        for (long n : numbers) {
            MeetingRecords.setLive(n, true);
            alice.send("{\"action\":\"start\",\"meeting_id\":" + n + "}");
        }
        alice.sync();
        // No service runs in this test, so reload makes the tab fetch a list that now holds both
        // started meetings.
        reload();
        banner(R.string.meeting_already_notification);
        main.findViewById(R.id.meeting_notification).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The chooser's title counts the started meetings: two give "2 meetings in progress".
        assertEquals("2 meetings in progress", ((TextView) dialog.findViewById(R.id.txtTopic)).getText().toString());
        // Row 1 is the second meeting, so the join must reach numbers[1].
        shadowOf((ListView) dialog.findViewById(R.id.list_item)).performItemClick(1);
        waitInMeeting(numbers[1]);
    }

    @Test
    public void meetingWithinFiveMinutesSetsStartAlarm() throws Exception {
        // Three minutes ahead is within five minutes, so only one alarm, at the start time, is
        // expected.
        long start = System.currentTimeMillis() + 3 * MINUTE;
        invitedTo(start);
        // The tab's view is made anew (its registrations with it), and a second main screen that
        // is closed before its list comes in drops it.
        FragmentManager fm = main.getSupportFragmentManager();
        for (Fragment tab : fm.getFragments()) {
            if (tab instanceof MeetingFragment) {
                // Detach and attach with commitNow remake the tab's view synchronously before the
                // broadcast below.
                fm.beginTransaction().detach(tab).commitNow();
                fm.beginTransaction().attach(tab).commitNow();
            }
        }
        ActivityController<MainActivity> gone = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class).putExtra("isEnter", true)).setup();
        // sendBroadcastSync delivers to the receivers before it returns, while the second screen
        // is still alive; that screen is destroyed right after.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("action_receive_msg"));
        gone.pause().stop().destroy();
        banner(R.string.meeting_start_notification);
        settle();
        assertEquals(1, alarms().size());
        // The trigger time is the start rounded down to whole seconds: a start of 1000123456 ms
        // gives 1000123000.
        assertEquals(start / 1000 * 1000, alarms().get(0).triggerAtTime);
    }

    @Test
    public void emptyListCancelsBothAlarms() throws Exception {
        // An hour ahead gives two alarms, the reminder and the start.
        long number = invitedTo(System.currentTimeMillis() + 60 * MINUTE)[0];
        reload();
        waitFor(() -> alarms().size() == 2);
        // An invite of type 4 with no parties leaves Bob's list empty, and after the reload both
        // alarms are cancelled.
        alice.send("{\"action\":\"invite\",\"type\":4,\"meeting_id\":" + number + ",\"parties\":[]}");
        alice.sync();
        reload();
        waitFor(() -> alarms().isEmpty());
    }

    @Test
    public void laterMeetingSetsBothAlarmsWhichNotifyAndCall() throws Exception {
        long start = System.currentTimeMillis() + 60 * MINUTE;
        long number = invitedTo(start)[0];
        reload();
        waitFor(() -> alarms().size() == 2);
        // The reminder is listed first and the start alarm second.
        ScheduledAlarm first = alarms().get(0), second = alarms().get(1);
        // The reminder fires five minutes before the rounded start: the rounded start minus 300000
        // ms.
        assertEquals(start / 1000 * 1000 - 5 * MINUTE, first.triggerAtTime);
        assertEquals("com.dalvatro.FIVE_BROADCAST_ALARM", shadowOf(first.operation).getSavedIntent().getAction());
        assertEquals(start / 1000 * 1000, second.triggerAtTime);

        // At the reminder time the meeting starts within five minutes (the clock is real: move the meeting).
        MeetingItem item = MeetingRecords.get(number);
        // The reminder is fired now rather than at its time, so the record's start is moved to
        // four minutes from now for the tab to find it within five minutes.
        item.setStartTime(System.currentTimeMillis() + 4 * MINUTE);
        MeetingRecords.save(item);
        // send() fires the reminder's PendingIntent at once.
        first.operation.send();
        banner(R.string.meeting_start_notification);
        // The first notification's title is the expected reminder text with the topic "M0" in it.
        assertEquals("视频会议M0就要开始，请做好准备", shadowOf(notifications().get(0)).getContentTitle().toString());
        // At the start time its host has started it.
        MeetingRecords.setLive(number, true);
        alice.send("{\"action\":\"start\",\"meeting_id\":" + number + "}");
        alice.sync();
        // After the host has started the meeting, the start alarm switches the banner, posts a
        // notification whose title ends with the expected text, and opens CallComingActivity with
        // flag 1 and the meeting in "data".
        second.operation.send();
        banner(R.string.meeting_already_notification);
        assertTrue(shadowOf(notifications().get(0)).getContentTitle().toString().endsWith("已经开始，点击参会"));
        Intent call = nextStarted();
        assertEquals(CallComingActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(1, call.getIntExtra("flag", 0));
        assertEquals(number, ((MeetingMemberBean) call.getSerializableExtra("data")).meeting_id);

        // The notification's tap intent targets MainActivity with the NOTIFICATION action, and
        // opening a screen with it joins the meeting.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals("com.dalvatro.NOTIFICATION", tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        open(MainActivity.class, tap);
        waitInMeeting(number);
        // In a meeting, the start alarm opens no call screen.
        second.operation.send();
        // Idling the main looper runs anything the alarm posted before checking that no screen was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted());
    }
}
