/*
 * Exercises the incoming-call path end to end: the service's socket messages come back out as
 * local broadcasts, a pushed invite starts CallComingActivity, and that screen's accept, reject
 * and timeout decide whether the user ends up in the meeting. Messages reach the socket through
 * the same local broadcast bus, under the "action_send_msg" action. Colleague sockets stand in for
 * the other party and count what the server forwards to them.
 */
package com.dalvatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.utils.AppPreference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import appserver.AppServer;
import us.zoom.sdk.MeetingRecords;
import us.zoom.sdk.MeetingStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallComingTest extends MeetingFlowBase {

    /**
     * Bound to the application context, so the test and the app post to and hear from the same
     * manager.
     */
    private static LocalBroadcastManager local() {
        return LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pushedCallIsRebroadcastAndOpensCallScreenWhoseAcceptJoins() throws Exception {
        // The meeting is due one hour (3600_000 ms) ahead and marked live, so accepting reaches
        // the meeting instead of the wait-for-host case tested below.
        long number = schedule(ALICE, "Sync", System.currentTimeMillis() + 3600_000);
        MeetingRecords.setLive(number, true);
        signIn(BOB);
        List<ResultBean> pushed = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each rebroadcast carries the parsed message as the serializable "result" extra.
                pushed.add((ResultBean) intent.getSerializableExtra("result"));
            }
        };
        // Registered before the service starts, so no broadcast from the new connection is missed.
        local().registerReceiver(receiver, new IntentFilter("action_receive_msg"));
        startService();
        new Colleague(ALICE).send("{\"action\":\"invite\",\"type\":1,\"meeting_id\":" + number + ",\"parties\":[\"" + BOB + "\"]}");
        // The first broadcast is not checked; the invite is expected as the second, at index 1.
        waitFor(() -> pushed.size() == 2);
        local().unregisterReceiver(receiver);
        assertEquals("invite", pushed.get(1).action);

        Intent call = nextStarted();
        assertEquals(CallComingActivity.class.getName(), call.getComponent().getClassName());
        // The -1 default tells a missing "flag" apart from the 0 that a pushed call carries.
        assertEquals(0, call.getIntExtra("flag", -1));
        ResultBean data = (ResultBean) call.getSerializableExtra("data");
        assertEquals(number, data.meeting_id);
        CallComingActivity screen = open(CallComingActivity.class, call);
        assertEquals("Alice Wong is inviting you to a meeting", text(screen, R.id.topic));
        screen.findViewById(R.id.btnAccept).performClick();
        waitInMeeting(number);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rejectOrThirtySecondsCloseTheCallAndMissingHostIsLeft() throws Exception {
        // Only host_name is set, which is enough for the screen to open, reject and time out.
        ResultBean data = new ResultBean();
        data.host_name = "Alice Wong";
        Intent call = intent(CallComingActivity.class).putExtra("data", data);
        CallComingActivity screen = open(CallComingActivity.class, call);
        screen.findViewById(R.id.reject).performClick();
        assertTrue(screen.isFinishing());

        screen = open(CallComingActivity.class, call);
        // The screen is still open at 29 seconds and closes at 30, so the timeout is 30 seconds of
        // looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());

        // A scheduled meeting whose host has not come: the screen leaves it and closes.
        MeetingMemberBean bean = bean(schedule(ALICE, "Planning", System.currentTimeMillis()));
        signIn(BOB);
        // Flag 1 with a MeetingMemberBean is the scheduled-meeting form of the screen; this
        // meeting is due now but not marked live.
        screen = open(CallComingActivity.class, intent(CallComingActivity.class).putExtra("flag", 1).putExtra("data", bean));
        screen.findViewById(R.id.btnAccept).performClick();
        waitFor(() -> "请等待主持人加入".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.isFinishing());
        waitFor(() -> meetings().getMeetingStatus() == MeetingStatus.MEETING_STATUS_IDLE);
    }

    @Test
    public void scheduledMeetingStartIsSentOnFirstConnectOnly() throws Exception {
        long number = schedule(ALICE, "Planning", System.currentTimeMillis());
        signIn(ALICE);
        startService();
        Colleague bob = new Colleague(BOB);
        send("{\"action\":\"invite\",\"type\":2,\"meeting_id\":" + number + ",\"parties\":[\"" + BOB + "\"]}");
        // The type 2 invite sent through the service must reach Bob once before any call screen
        // opens.
        waitFor(() -> bob.count("invite", 2, 0) == 1);

        Intent call = intent(CallComingActivity.class).putExtra("flag", 1).putExtra("data", bean(number));
        CallComingActivity first = open(CallComingActivity.class, call);
        assertEquals("Planning has started, join now?", text(first, R.id.topic));
        first.findViewById(R.id.btnAccept).performClick();
        waitFor(() -> bob.count("status", 1, 0) == 1);
        waitInMeeting(number);
        assertEquals(number, bob.last().getLongValue("meeting_id"));

        // A second screen for the same meeting accepts again while already in it; the wait checks
        // that the first screen closed and the meeting did not change.
        open(CallComingActivity.class, call).findViewById(R.id.btnAccept).performClick();
        waitFor(() -> first.isFinishing() && meetings().getCurrentRtcMeetingNumber() == number);
        // Sent after any second "start" on the same socket, so it arrives after it.
        send("{\"action\":\"meeting\",\"status\":7,\"meeting_id\":" + number + "}");
        waitFor(() -> bob.count("status", 7, 0) == 1);
        // By the time status 7 arrives, any repeated status 1 on that socket has been counted too,
        // so a count of one shows only the first accept sent it.
        assertEquals(1, bob.count("status", 1, 0));
    }

    @Test
    public void serviceOpensANewSocketWhenTheServerComesBack() throws Exception {
        signIn(BOB);
        startService();
        AppPreference.setStringValue("service_user_name", "");
        AppServer.stop();
        AppServer.start();
        // Each round moves the main looper clock one second, so delayed reconnect work can run;
        // service_user_name becoming non-empty again is taken as the sign of a new socket.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !AppPreference.getStringValue("service_user_name").isEmpty();
        });
    }

    /**
     * Hands a raw JSON message to the service, which forwards it over its socket as the signed-in
     * user.
     */
    private static void send(String msg) {
        local().sendBroadcast(new Intent("action_send_msg").putExtra("msg", msg));
    }

    /**
     * Builds the extra the scheduled-meeting call screen expects, with meeting_uuid taken from the
     * stored record for that number.
     */
    private static MeetingMemberBean bean(long number) {
        MeetingMemberBean bean = new MeetingMemberBean();
        bean.meeting_id = number;
        bean.meeting_uuid = MeetingRecords.get(number).getMeetingId();
        bean.topic = "Planning";
        return bean;
    }
}
