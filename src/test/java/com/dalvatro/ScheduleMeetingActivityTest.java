/*
 * Drives the meeting scheduling screen under Robolectric with the flow base's helpers. One test
 * fills in topic, duration, repeat, start time and switches, then taps finish twice. It checks the
 * meeting record stored in MeetingRecords and the invite that reaches Bob. The other test checks
 * that a blank topic is refused and that a signed-out user is sent away. BaseApp's selected
 * members are set before launch, and the hosted list already holds the personal meeting.
 */
package com.dalvatro;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import com.dalvatro.bean.Member;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.MeetingRecords;
import us.zoom.sdk.ZoomSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScheduleMeetingActivityTest extends MeetingFlowBase {

    @Test
    public void schedulesWithThePickedValuesAndInvitesTheColleagues() throws Exception {
        signIn(ALICE);
        startService();
        Colleague bob = new Colleague(BOB);
        Member member = new Member();
        member.email = BOB;
        // Bob is the only selected member, set before the screen is launched; the invite check at
        // the end relies on him.
        BaseApp.setSelectMember(Arrays.asList(member));
        ScheduleMeetingActivity activity = launch(ScheduleMeetingActivity.class, intent(ScheduleMeetingActivity.class));
        ((EditText) activity.findViewById(R.id.name)).setText(" Roadmap \u00e9t\u00e9 ");
        activity.findViewById(R.id.meeting_duration_item).performClick();
        // Index 2 of the duration list is shown as "3 h" and must be stored as 180 minutes.
        pick(ShadowDialog.getLatestDialog(), 2);
        assertEquals("3 h", text(activity, R.id.meeting_duration));
        activity.findViewById(R.id.repeat_item).performClick();
        // Index 1 of the repeat list is shown as "Every day" and stored as repeat type 1.
        pick(ShadowDialog.getLatestDialog(), 1);
        assertEquals("Every day", text(activity, R.id.repeat));
        // Five minutes ahead is 300000 ms; the start time is later accepted from one minute before
        // to two minutes after this, leaving room for rounding and test time.
        long earliest = System.currentTimeMillis() + 5 * 60 * 1000;
        activity.findViewById(R.id.start_time).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).performClick();
        assertFalse(text(activity, R.id.start_time).isEmpty());
        ((Switch) activity.findViewById(R.id.before_host_switch)).setChecked(true);
        ((Switch) activity.findViewById(R.id.host_video_switch)).setChecked(false);

        activity.findViewById(R.id.txt_top_finish).performClick();
        activity.findViewById(R.id.txt_top_finish).performClick(); // a second tap at once is refused
        // Polls until the screen finishes, which comes only after a successful schedule.
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.schedule_success), ShadowToast.getTextOfLatestToast());
        List<MeetingItem> hosted = MeetingRecords.hostedBy(ALICE);
        assertEquals(2, hosted.size()); // the personal meeting and this one
        // Takes index 1, so this relies on the new meeting coming after the personal one in
        // hostedBy's order.
        MeetingItem item = hosted.get(1);
        assertEquals("Roadmap \u00e9t\u00e9", item.getMeetingTopic());
        assertEquals(180, item.getDurationInMinutes());
        assertEquals(1, item.getRepeatType());
        assertTrue(item.getCanJoinBeforeHost());
        // Turning the host video switch off is stored as host-video-off true; attendee video was
        // not touched and stays on.
        assertTrue(item.getHostVideoOff());
        assertFalse(item.getAttendeeVideoOff());
        // The start time must be a whole minute: its remainder modulo 60000 ms is 0.
        assertEquals(0, item.getStartTime() % 60000);
        assertTrue(item.getStartTime() >= earliest - 60000 && item.getStartTime() < earliest + 120000);

        // AppServer pushes each invite with a status equal to its invite type, and type 2 replaces
        // a meeting's invite list.
        waitFor(() -> bob.count("invite", 2, item.getMeetingNumber()) > 0);
        assertEquals("Roadmap \u00e9t\u00e9", meetingsOf(BOB).get(0).topic);
    }

    @Test
    public void refusesABlankTopicAndWorksOnlySignedIn() throws Exception {
        signIn(ALICE);
        ScheduleMeetingActivity activity = launch(ScheduleMeetingActivity.class, intent(ScheduleMeetingActivity.class));
        ((EditText) activity.findViewById(R.id.name)).setText("   ");
        activity.findViewById(R.id.txt_top_finish).performClick();
        settle();
        assertEquals(activity.getString(R.string.meeting_topic_not_empty), ShadowToast.getTextOfLatestToast());
        // Still one hosted meeting, the personal one, so nothing was scheduled.
        assertEquals(1, MeetingRecords.hostedBy(ALICE).size());
        assertFalse(activity.isFinishing());

        // After the SDK logout, a fresh screen answers the finish tap with user_not_login and
        // closes.
        ZoomSDK.getInstance().logoutZoom();
        activity = launch(ScheduleMeetingActivity.class, intent(ScheduleMeetingActivity.class));
        ((EditText) activity.findViewById(R.id.name)).setText("Roadmap");
        activity.findViewById(R.id.txt_top_finish).performClick();
        assertEquals(activity.getString(R.string.user_not_login), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
