/*
 * Covers JoinActivity: where the display name comes from, when a join is tried, and how joined
 * numbers are kept in the "history_number" list and shown as rows plus a "more" dialog. Joins go
 * through the meeting SDK; a failed join clears the saved name, and a scheduled meeting whose host
 * is absent is left with a wait toast.
 */
package com.dalvatro;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvatro.utils.AppPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingRecords;
import us.zoom.sdk.MeetingStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class JoinActivityTest extends MeetingFlowBase {

    /**
     * Types the number, taps join and lets replies and posted work run before returning the same
     * screen.
     */
    private JoinActivity join(JoinActivity a, String number) throws Exception {
        ((EditText) a.findViewById(R.id.num)).setText(number);
        a.findViewById(R.id.btnLogin).performClick();
        settle();
        return a;
    }

    @Test
    public void joinsMeetingWhoseHostIsInFromMeetingTabAndKeepsNumber() throws Exception {
        long number = schedule(ALICE, "Design review", System.currentTimeMillis() + 3600_000);
        MeetingRecords.setLive(number, true);
        signIn(BOB);
        AppPreference.setStringValue("service_user_name", "Bob Martin");
        // The Main screen's join button is expected to start JoinActivity, whose name field shows
        // service_user_name.
        open(MainActivity.class, intent(MainActivity.class)).findViewById(R.id.join).performClick();
        Intent started = nextStarted();
        JoinActivity a = open(JoinActivity.class, started);
        assertEquals("Bob Martin", text(a, R.id.name));

        join(a, "" + number);
        waitInMeeting(number);
        // A successful join stores the number, and a reopened screen lists it in the first history
        // row.
        assertEquals(Collections.singletonList("" + number), AppPreference.getStringList("history_number"));
        assertEquals("" + number, text(open(JoinActivity.class, intent(JoinActivity.class)), R.id.history_item_1));
    }

    @Test
    public void missingNumberOrNameAndUnknownNumberDoNotJoin() throws Exception {
        long number = schedule(ALICE, "Design review", System.currentTimeMillis() + 3600_000);
        MeetingRecords.setLive(number, true);
        // A view link without a meeting number tries once and asks for it.
        open(JoinActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("dalvatro://join?name=x")));
        assertEquals(getString(R.string.input_meeting_no), ShadowToast.getTextOfLatestToast());
        // One toast in total shows the link's join was tried only once.
        assertEquals(1, ShadowToast.shownToastCount());

        AppPreference.setStringValue("history_user_name", "Bobby");
        JoinActivity a = open(JoinActivity.class, intent(JoinActivity.class));
        assertEquals("Bobby", text(a, R.id.name));
        // With no saved numbers the history block is hidden but keeps its space.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.history).getVisibility());
        ((EditText) a.findViewById(R.id.name)).setText(" ");
        join(a, "8011000001");
        assertEquals(getString(R.string.input_meeting_name), ShadowToast.getTextOfLatestToast());
        // The blank name stopped the join before anything was saved to history.
        assertNull(AppPreference.getStringList("history_number"));

        ((EditText) a.findViewById(R.id.name)).setText("Bobby");
        join(a, "1234567890");
        // The unknown number fails and the saved name is cleared; the next screen then falls back
        // to the device model.
        waitFor(() -> AppPreference.getStringValue("history_user_name").isEmpty());
        assertEquals(MeetingStatus.MEETING_STATUS_IDLE, meetings().getMeetingStatus());
        assertEquals(Build.MODEL, text(open(JoinActivity.class, intent(JoinActivity.class)), R.id.name));

        // A link with the number and a name joins with them.
        open(JoinActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("dalvatro://join/" + number + "?name=Bob")));
        waitInMeeting(number);
        // The name from the link is saved as history_user_name.
        assertEquals("Bob", AppPreference.getStringValue("history_user_name"));
    }

    @Test
    public void historyShowsThreeRowsAndMoreListsTheRest() throws Exception {
        AppPreference.setStringList("history_number", Arrays.asList("1", "2", "3", "4", "5"));
        ActivityController<JoinActivity> first = Robolectric.buildActivity(JoinActivity.class, intent(JoinActivity.class)).setup();
        JoinActivity a = first.get();
        assertEquals("3", text(a, R.id.history_item_3));
        // Five saved numbers: three fill the rows, and "more" lists the other two in order.
        assertEquals(View.VISIBLE, a.findViewById(R.id.more).getVisibility());
        a.findViewById(R.id.more).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(R.id.lv_carids);
        assertEquals(Arrays.asList("4", "5"), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        // Choosing an entry fills the number field and closes the dialog.
        assertEquals("5", text(a, R.id.num));
        assertFalse(dialog.isShowing());

        // A repeated number keeps its place, a new one goes to the end.
        join(a, "2");
        join(a, "6");
        // "2" was already saved, so the list keeps its order; "6" is new and is appended.
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6"), AppPreference.getStringList("history_number"));
        // The second tap replaced the first one's listener, so none is left once the screen goes.
        first.pause().stop().destroy();
        AppPreference.setStringValue("history_user_name", "Bobby");
        JoinMeetingParams params = new JoinMeetingParams();
        params.meetingNo = "2";
        meetings().joinMeetingWithParams(null, params, new JoinMeetingOptions());
        settle();
        // Earlier the screen cleared history_user_name after a failed join; with the screen
        // destroyed, this SDK join leaves it as "Bobby".
        assertEquals("Bobby", AppPreference.getStringValue("history_user_name"));

        AppPreference.setStringList("history_number", Arrays.asList("1", "2", "3"));
        a = open(JoinActivity.class, intent(JoinActivity.class));
        assertEquals("3", text(a, R.id.history_item_3));
        // With exactly three numbers nothing is left over, so "more" is gone and takes no space.
        assertEquals(View.GONE, a.findViewById(R.id.more).getVisibility());
    }

    @Test
    public void scheduledMeetingWithoutHostIsLeftWithWaitToast() throws Exception {
        // Not marked live, so the host is absent when Bob joins.
        long number = schedule(ALICE, "Planning", System.currentTimeMillis() + 3600_000);
        signIn(BOB);
        join(open(JoinActivity.class, intent(JoinActivity.class)), "" + number);
        waitFor(() -> "请等待主持人加入".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> meetings().getMeetingStatus() == MeetingStatus.MEETING_STATUS_IDLE);
        // Bob ends outside the meeting once the wait toast has shown.
        assertFalse(MeetingRecords.isInMeeting(BOB));
    }

    private static String getString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
