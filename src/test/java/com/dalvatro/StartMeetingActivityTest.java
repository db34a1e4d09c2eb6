/*
 * Tests the start-meeting screen. With Bob selected in BaseApp, an instant meeting started with
 * video off makes Alice host, calls Bob through AppServer's socket and clears the selection. With
 * the number switch on, the entered number of a live meeting is joined as a participant. The
 * switch is still on when the screen is opened again.
 */
package com.dalvatro;

import android.widget.Switch;
import android.widget.TextView;

import com.dalvatro.bean.Member;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

import us.zoom.sdk.MeetingRecords;
import us.zoom.sdk.ZoomSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartMeetingActivityTest extends MeetingFlowBase {

    @Test
    public void instantMeetingRunsAndCallsPickedColleagues() throws Exception {
        signIn(ALICE);
        startService();
        Colleague bob = new Colleague(BOB);
        Member member = new Member();
        member.email = BOB;
        BaseApp.setSelectMember(new ArrayList<>(Collections.singletonList(member)));

        StartMeetingActivity a = open(StartMeetingActivity.class, intent(StartMeetingActivity.class));
        ((Switch) a.findViewById(R.id.video_switch)).setChecked(false);
        a.findViewById(R.id.btn_start).performClick();
        // AppServer pushes invites with a status equal to the invite type; type 1 is the call from
        // a running meeting, and exactly one is expected.
        waitFor(() -> bob.count("invite", 1, 0) == 1);
        assertTrue(ZoomSDK.getInstance().getInMeetingService().isMyVideoMuted());
        long number = meetings().getCurrentRtcMeetingNumber();
        assertTrue(meetings().isCurrentMeetingHost());
        assertTrue(MeetingRecords.isLive(number));
        assertEquals(number, bob.last().getLongValue("meeting_id"));
        // host_name is the sender's first and last name, which AppServer takes from the account.
        assertEquals("Alice Wong", bob.last().getString("host_name"));
        assertTrue(BaseApp.getSelectMember().isEmpty());
    }

    @Test
    public void numSwitchJoinsEnteredNumberAndIsKept() throws Exception {
        long number = schedule(BOB, "Standup", System.currentTimeMillis() + 3600_000);
        // Bob's scheduled meeting is marked live so that Alice can join it by its number.
        MeetingRecords.setLive(number, true);
        signIn(ALICE);
        StartMeetingActivity a = open(StartMeetingActivity.class, intent(StartMeetingActivity.class));
        ((Switch) a.findViewById(R.id.num_switch)).setChecked(true);
        ((TextView) a.findViewById(R.id.num)).setText("" + number);
        a.findViewById(R.id.btn_start).performClick();
        waitInMeeting(number);
        assertFalse(meetings().isCurrentMeetingHost());

        a = open(StartMeetingActivity.class, intent(StartMeetingActivity.class));
        assertTrue(((Switch) a.findViewById(R.id.num_switch)).isChecked());
    }
}
