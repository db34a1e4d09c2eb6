/*
 * Checks the colleague picker under Robolectric. Its list shows name, status and, on the first row
 * of a group, the group title. The "flag" extra decides what finish does: 2 keeps the checked
 * colleagues in BaseApp and opens scheduling. 0 sends the edited member list with the given
 * meeting to the edit screen. 1 opens the start screen. open waits for the four colleague rows
 * before any test reads them.
 */
package com.dalvatro;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.bean.Member;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import us.zoom.sdk.InstantMeetingOptions;
import us.zoom.sdk.MeetingRecords;
import us.zoom.sdk.ZoomSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SelectPersonActivityTest extends MeetingFlowBase {

    /**
     * Polls until the adapter holds four rows, the colleague count every test here expects,
     * because the list fills after launch.
     */
    private SelectPersonActivity open(Intent intent) throws Exception {
        SelectPersonActivity activity = launch(SelectPersonActivity.class, intent);
        ListView list = activity.findViewById(R.id.member_list);
        waitFor(() -> list.getAdapter().getCount() == 4);
        return activity;
    }

    private static void tap(ListView list, int i) {
        // Goes through the ListView's item-click path with the row view and the position as both
        // position and id, so the screen's item listener runs as on a real tap.
        list.performItemClick(row(list, i), i, i);
    }

    private static boolean checked(ListView list, int i) {
        return ((CheckBox) row(list, i).findViewById(R.id.checkbox)).isChecked();
    }

    @Test
    public void listsColleaguesWithStatusAndKeepsTheCheckedForScheduling() throws Exception {
        // An open socket for Bob makes AppServer report status 1, shown as Online; Carol in a
        // meeting gets status 2, shown as Busy, which AppServer checks before the socket.
        new Colleague(BOB);
        signIn(CAROL);
        ZoomSDK.getInstance().getMeetingService().startInstantMeeting(RuntimeEnvironment.getApplication(), new InstantMeetingOptions());
        waitFor(() -> MeetingRecords.isInMeeting(CAROL));
        signIn(ALICE);
        SelectPersonActivity activity = open(intent(SelectPersonActivity.class).putExtra("flag", 2));
        ListView list = activity.findViewById(R.id.member_list);

        // Engineering: Bob (socket open), Erin; Sales: Carol (in a meeting), Dave.
        String[][] expected = {{"Bob Martin", "Online", "Engineering"}, {"Erin Park", "Offline", null},
                {"Carol Diaz", "Busy", "Sales"}, {"Dave Novak", "Offline", null}};
        // Rows follow AppServer's listMember order: group in accounts file order, then name
        // ignoring case; a null title means the title view must not be visible.
        for (int i = 0; i < 4; i++) {
            View row = row(list, i);
            assertEquals(expected[i][0], text(row, R.id.name));
            assertEquals(expected[i][1], text(row, R.id.status));
            assertEquals(expected[i][2] != null, row.findViewById(R.id.title).getVisibility() == View.VISIBLE);
            if (expected[i][2] != null) assertEquals(expected[i][2], text(row, R.id.title));
        }
        // Bob is checked, and Dave is checked and then unchecked, so Bob alone should remain.
        tap(list, 0);
        tap(list, 3);
        assertTrue(checked(list, 3));
        tap(list, 3);
        assertFalse(checked(list, 3));
        activity.findViewById(R.id.txt_top_finish).performClick();

        assertEquals(BOB, BaseApp.getSelectMember().get(0).email);
        assertEquals(1, BaseApp.getSelectMember().size());
        assertEquals(ScheduleMeetingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editStartsWithTheMeetingsMembersCheckedAndStartNowOpensStart() throws Exception {
        signIn(ALICE);
        MeetingMemberBean meeting = new MeetingMemberBean();
        meeting.meeting_id = 8620000001L;
        Member carol = new Member();
        carol.email = CAROL;
        meeting.member = Arrays.asList(carol);
        // Flag 0 with a meeting whose only member is Carol, who is row 2, so her row must start
        // checked.
        SelectPersonActivity activity = open(intent(SelectPersonActivity.class).putExtra("flag", 0).putExtra("meeting_item", meeting));
        ListView list = activity.findViewById(R.id.member_list);
        assertTrue(checked(list, 2));
        tap(list, 0);
        activity.findViewById(R.id.txt_top_finish).performClick();
        // The edited list puts Bob before Carol, the order of the rows, although Carol was checked
        // first.
        Intent edit = nextStarted();
        assertEquals(EditMeetingActivity.class.getName(), edit.getComponent().getClassName());
        MeetingMemberBean edited = (MeetingMemberBean) edit.getSerializableExtra("meeting_item");
        assertEquals(8620000001L, edited.meeting_id);
        assertEquals(2, edited.member.size());
        assertEquals(BOB, edited.member.get(0).email);
        assertEquals(CAROL, edited.member.get(1).email);

        // Editing needs the meeting: without it the screen closes at once.
        assertTrue(launch(SelectPersonActivity.class, intent(SelectPersonActivity.class).putExtra("flag", 0)).isFinishing());

        // With flag 1 and nothing checked, finish opens the start screen and leaves BaseApp's
        // selection empty.
        activity = open(intent(SelectPersonActivity.class).putExtra("flag", 1));
        activity.findViewById(R.id.txt_top_finish).performClick();
        assertEquals(StartMeetingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(BaseApp.getSelectMember().isEmpty());
    }
}
