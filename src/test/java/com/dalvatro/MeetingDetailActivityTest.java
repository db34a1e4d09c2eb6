/*
 * Tests of MeetingDetailActivity reached the way a user reaches it. openDetail schedules Alice's
 * meeting "Review" starting now, signs her in, opens My meetings, clicks its single row and
 * launches the detail from the intent that click started. The list screen stays open in the list
 * field, so tests can check how it reacts to the detail's delete and edit, and id holds the
 * scheduled meeting number. Each test drives the detail's buttons and checks views, the clipboard,
 * the SDK's meeting records and toasts.
 */
package com.dalvatro;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import us.zoom.sdk.MeetingRecords;
import us.zoom.sdk.ZoomSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MeetingDetailActivityTest extends MeetingFlowBase {

    private MyMeetingActivity list;
    private long id;

    /** Opens the detail from the row of My meetings, which stays open behind it. */
    private MeetingDetailActivity openDetail() throws Exception {
        // schedule signs the host out when it is done, which is why signIn follows it.
        id = schedule(ALICE, "Review", System.currentTimeMillis());
        signIn(ALICE);
        list = launch(MyMeetingActivity.class, intent(MyMeetingActivity.class));
        ListView rows = list.findViewById(R.id.meetingsListView);
        // The list loads asynchronously, so the click waits until its one row exists.
        waitFor(() -> rows.getAdapter().getCount() == 1);
        // Row 0 is bound through the adapter and id is passed as the row id; the detail's intent
        // is then read with nextStarted.
        rows.performItemClick(row(rows, 0), 0, id);
        Intent detail = nextStarted();
        assertEquals(MeetingDetailActivity.class.getName(), detail.getComponent().getClassName());
        return launch(MeetingDetailActivity.class, detail);
    }

    @Test
    public void showsTheMeetingSharesItAndStartsIt() throws Exception {
        MeetingDetailActivity activity = openDetail();
        assertEquals("Review", text(activity, R.id.meeting_topic));
        assertEquals(String.valueOf(id), text(activity, R.id.meeting_id));
        // schedule sets no duration, and the detail is expected to show "1.0 h" for the meeting.
        assertEquals("1.0 h", text(activity, R.id.meeting_duration));
        // Only the end of the date view is checked: a space and the start time as HH:mm, taken
        // from the SDK's stored record, so the format of the date part does not matter.
        assertTrue(text(activity, R.id.meeting_date).endsWith(" " + new SimpleDateFormat("HH:mm").format(MeetingRecords.get(id).getStartTime())));

        activity.findViewById(R.id.invite).performClick();
        // The share dialog's paste button copies the invitation, which must contain ":Review" and
        // the meeting number.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.paste).performClick();
        String copied = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
        assertTrue(copied.contains(":Review") && copied.contains(String.valueOf(id)));

        activity.findViewById(R.id.start_meeting).performClick();
        // Starting finishes the detail at once while the join completes later, hence the waitFor
        // on the current meeting number.
        assertTrue(activity.isFinishing());
        waitFor(() -> ZoomSDK.getInstance().getMeetingService().getCurrentRtcMeetingNumber() == id);
    }

    @Test
    public void deleteHasMyMeetingsDeleteTheMeeting() throws Exception {
        MeetingDetailActivity activity = openDetail();
        activity.findViewById(R.id.delete_meeting).performClick();
        // After the confirm, the detail finishes, and the My meetings screen behind it shows its
        // empty view and the delete_success toast; the record is gone from MeetingRecords.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing() && list.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertNull(MeetingRecords.get(id));
        assertEquals(list.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSavedEditShowsInTheDetail() throws Exception {
        MeetingDetailActivity activity = openDetail();
        activity.findViewById(R.id.edit_meeting).performClick();
        Intent edit = nextStarted();
        assertEquals(EditMeetingActivity.class.getName(), edit.getComponent().getClassName());
        EditMeetingActivity editor = launch(EditMeetingActivity.class, edit);
        ((EditText) editor.findViewById(R.id.name)).setText("Review v2");
        // txt_top_finish saves the edit, and the detail's topic is polled until it shows the new
        // name.
        editor.findViewById(R.id.txt_top_finish).performClick();
        waitFor(() -> "Review v2".equals(text(activity, R.id.meeting_topic)));
        // The share and a second edit use the saved values too.
        activity.findViewById(R.id.invite).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.paste).performClick();
        assertTrue(((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString().contains(":Review v2"));
        activity.findViewById(R.id.edit_meeting).performClick();
        // The second editor is prefilled with the saved topic, not with the one the detail was
        // opened with.
        assertEquals("Review v2", text(launch(EditMeetingActivity.class, nextStarted()), R.id.name));
        // My meetings reloads on the update too.
        waitFor(() -> "Review v2".equals(text(row((ListView) list.findViewById(R.id.meetingsListView), 0), R.id.txtTopic)));
    }
}
