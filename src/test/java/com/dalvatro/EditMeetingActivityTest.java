/*
 * Drives EditMeetingActivity on a meeting Alice scheduled: the screen is filled from the
 * MeetingMemberBean extra, and saving writes the changed fields to the meeting record, announces
 * the edit and invites the handed-on members. A second test checks that a blank topic is refused
 * without touching the record.
 */
package com.dalvatro;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.bean.Member;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.MeetingRecords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EditMeetingActivityTest extends MeetingFlowBase {

    @Test
    public void savesTopicTimeAndPasswordThenInvitesTheNewMembersAndTellsTheDetail() throws Exception {
        long id = schedule(ALICE, "Budget", System.currentTimeMillis(), BOB);
        MeetingItem scheduled = MeetingRecords.get(id);
        // Duration and video settings the screen does not change; they are checked after the save
        // to show the edit keeps them.
        scheduled.setDurationInMinutes(120);
        scheduled.setAttendeeVideoOff(true);
        MeetingRecords.save(scheduled);
        signIn(ALICE);
        startService();
        Colleague carol = new Colleague(CAROL);
        // Collects the intents the app sends for the edit; the first carries the edited
        // MeetingItem.
        List<Intent> told = received("edit_meeting");
        MeetingMemberBean bean = meetingsOf(ALICE).get(0);
        Member member = new Member();
        member.email = CAROL;
        bean.member = Arrays.asList(member); // as SelectPersonActivity hands on the new members

        EditMeetingActivity activity = launch(EditMeetingActivity.class, intent(EditMeetingActivity.class).putExtra("meeting_item", bean));
        EditText topic = activity.findViewById(R.id.name);
        assertEquals("Budget", topic.getText().toString());
        assertEquals("pw1", ((EditText) activity.findViewById(R.id.password)).getText().toString());
        // The stored 120 minutes are shown as "2 h".
        assertEquals("2 h", text(activity, R.id.meeting_duration));
        topic.setText("Budget 2027");
        ((EditText) activity.findViewById(R.id.password)).setText("pw2");
        activity.findViewById(R.id.repeat_item).performClick();
        // Picks the third choice (index 2) of the repeat dialog, which is stored as repeat type 2.
        pick(ShadowDialog.getLatestDialog(), 2);
        ((Switch) activity.findViewById(R.id.before_host_switch)).setChecked(true);
        activity.findViewById(R.id.start_time).performClick();
        // Confirms the time picker with its first button; the saved start ends up more than four
        // minutes past now.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).performClick();
        activity.findViewById(R.id.txt_top_finish).performClick();
        // The success toast is checked right after the click, with no looper run in between.
        assertEquals(activity.getString(R.string.edit_success), ShadowToast.getTextOfLatestToast());

        waitFor(() -> !told.isEmpty() && activity.isFinishing());
        MeetingItem item = MeetingRecords.get(id);
        assertEquals("Budget 2027", item.getMeetingTopic());
        assertEquals("pw2", item.getPassword());
        assertEquals(2, item.getRepeatType());
        assertTrue(item.getCanJoinBeforeHost());
        assertEquals(120, item.getDurationInMinutes()); // untouched settings stay
        assertTrue(item.getAttendeeVideoOff());
        assertTrue(item.getStartTime() > System.currentTimeMillis() + 4 * 60 * 1000);
        MeetingItem edited = (MeetingItem) told.get(0).getSerializableExtra("meeting_item");
        assertEquals("Budget 2027", edited.getMeetingTopic());
        assertEquals(id, edited.getMeetingNumber());
        // Carol, the only handed-on member, gets an invite for this meeting with the new topic;
        // Bob, left out of the list, no longer has it.
        waitFor(() -> carol.count("invite", 2, id) > 0);
        assertEquals("Budget 2027", meetingsOf(CAROL).get(0).topic);
        assertTrue(meetingsOf(BOB).isEmpty());
    }

    @Test
    public void refusesABlankTopic() throws Exception {
        long id = schedule(ALICE, "Budget", System.currentTimeMillis());
        signIn(ALICE);
        EditMeetingActivity activity = launch(EditMeetingActivity.class,
                intent(EditMeetingActivity.class).putExtra("meeting_item", meetingsOf(ALICE).get(0)));
        ((EditText) activity.findViewById(R.id.name)).setText(" ");
        // The topic is a single space, which counts as blank.
        activity.findViewById(R.id.txt_top_finish).performClick();
        // Lets any save attempt run before checking that none happened.
        settle();
        assertEquals(activity.getString(R.string.meeting_topic_not_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("Budget", MeetingRecords.get(id).getMeetingTopic());
        assertFalse(activity.isFinishing());
    }
}
