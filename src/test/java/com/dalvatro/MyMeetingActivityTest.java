/*
 * Tests of the My meetings screen: row contents, starting, joining, sharing, deleting, the empty
 * view and joining the personal meeting number. Meetings come from schedule, with Alice as host,
 * or from bobInvitesAlice, with Bob as host and the meeting saved straight into MeetingRecords.
 * Colleague sockets watch what the server sends another party, and meetingsOf reads the server's
 * list over HTTP to check stored state. open(rows) launches the screen and waits for that many
 * visible rows; confirm presses the positive button of the latest AlertDialog.
 */
package com.dalvatro;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.utils.AppPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;

import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.MeetingRecords;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MyMeetingActivityTest extends MeetingFlowBase {

    /**
     * Visibility is checked with the count, because the list is GONE while the empty view shows.
     */
    private MyMeetingActivity open(int rows) throws Exception {
        MyMeetingActivity activity = launch(MyMeetingActivity.class, intent(MyMeetingActivity.class));
        ListView list = activity.findViewById(R.id.meetingsListView);
        waitFor(() -> list.getAdapter().getCount() == rows && list.getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Row 0 as the adapter binds it at the time of the call.
     */
    private static View row(MyMeetingActivity activity) {
        return row((ListView) activity.findViewById(R.id.meetingsListView), 0);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * True only when the SDK is in a meeting and its current number is this one.
     */
    private static boolean inMeeting(long number) {
        MeetingService service = ZoomSDK.getInstance().getMeetingService();
        return service.getMeetingStatus() == MeetingStatus.MEETING_STATUS_INMEETING && service.getCurrentRtcMeetingNumber() == number;
    }

    /** A meeting hosted by Bob, to which his own socket invites Alice. */
    private MeetingItem bobInvitesAlice() throws Exception {
        // Bob is set as host and the item is saved directly, with no scheduling; its number is
        // read after saving.
        MeetingItem item = new MeetingItem();
        item.setMeetingTopic("Bob's review");
        item.setHostEmail(BOB);
        MeetingRecords.save(item);
        // The invite is not synced, so callers wait for its effect on Alice's list.
        new Colleague(BOB).send("{\"action\":\"invite\",\"type\":2,\"parties\":[\"" + ALICE + "\"],\"meeting_id\":" + item.getMeetingNumber() + "}");
        return item;
    }

    @Test
    public void listsTheMeetingsAndStartsOneFromItsRow() throws Exception {
        // Bob is a party, so his socket can observe the start status below.
        long id = schedule(ALICE, "Standup", System.currentTimeMillis(), BOB);
        signIn(ALICE);
        startService();
        Colleague bob = new Colleague(BOB);
        View row = row(open(1));
        // The server gives start_time in seconds, so it is multiplied by 1000 to format it like
        // the row does.
        long start = meetingsOf(ALICE).get(0).start_time * 1000L;
        assertEquals("Standup", text(row, R.id.txtTopic));
        // The single participant is Bob.
        assertEquals("1 participants", text(row, R.id.txtCount));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(start), text(row, R.id.txtTime));
        // Alice is the host, so the row shows its edit controls.
        assertEquals(View.VISIBLE, row.findViewById(R.id.edit).getVisibility());

        row.findViewById(R.id.edit_btn).performClick();
        Intent edit = nextStarted();
        assertEquals(SelectPersonActivity.class.getName(), edit.getComponent().getClassName());
        // The edit opens SelectPersonActivity with flag 0 and the meeting bean in "meeting_item".
        assertEquals(0, edit.getIntExtra("flag", -1));
        assertEquals(id, ((MeetingMemberBean) edit.getSerializableExtra("meeting_item")).meeting_id);

        row.findViewById(R.id.start).performClick();
        confirm();
        // Starting reaches Bob as a "status" message with status 1 for this meeting.
        waitFor(() -> inMeeting(id) && bob.count("status", 1, id) > 0);
        // The server stores start as 1 once the meeting is started.
        assertEquals(1, meetingsOf(ALICE).get(0).start);
    }

    @Test
    public void aRunningMeetingIsAnnouncedOnlyOnTheFirstJoin() throws Exception {
        long id = bobInvitesAlice().getMeetingNumber();
        new Colleague(BOB).send("{\"action\":\"start\",\"meeting_id\":" + id + "}");
        MeetingRecords.setLive(id, true);
        signIn(ALICE);
        // The server's list is polled until it shows the meeting as started, so the row opens with
        // its running state.
        waitFor(() -> !meetingsOf(ALICE).isEmpty() && meetingsOf(ALICE).get(0).start == 1);
        // The receiver is registered before the screen opens, so every "action_send_msg" broadcast
        // from it is kept.
        List<Intent> sent = received("action_send_msg");
        View row = row(open(1));
        assertEquals(View.VISIBLE, row.findViewById(R.id.status_desc).getVisibility());
        // The meeting is joined twice, but only one start message is sent, on the first join.
        for (int i = 0; i < 2; i++) {
            row.findViewById(R.id.status_desc).performClick();
            confirm();
            waitFor(() -> inMeeting(id));
            settle();
            assertEquals(1, sent.size());
            assertTrue(sent.get(0).getStringExtra("msg").contains("\"action\":\"start\""));
        }
    }

    @Test
    public void showsTheEmptyViewAndReloadsOnAPushedInvite() throws Exception {
        signIn(ALICE);
        startService();
        MyMeetingActivity activity = launch(MyMeetingActivity.class, intent(MyMeetingActivity.class));
        // With no meetings the empty view shows and the list is GONE.
        waitFor(() -> activity.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.meetingsListView).getVisibility());

        // Bob's invite reaches Alice through the running service, and the open screen reloads
        // without a relaunch.
        bobInvitesAlice();
        ListView list = activity.findViewById(R.id.meetingsListView);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
        View row = row(activity);
        assertEquals("Bob's review", text(row, R.id.txtTopic));
        // Alice is not the host, so the row shows desc and hides edit.
        assertEquals(View.VISIBLE, row.findViewById(R.id.desc).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.edit).getVisibility());
    }

    @Test
    public void sharesARowByMailSmsAndCopy() throws Exception {
        long id = schedule(ALICE, "Standup", System.currentTimeMillis());
        signIn(ALICE);
        MyMeetingActivity activity = open(1);
        activity.findViewById(R.id.send_invite).performClick(); // no row used yet: nothing to share
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        String url = "https://meeting.dalvatro.example/j/" + id;
        // The share dialog is opened again from the row for each of mail, SMS and copy.
        for (int button : new int[]{R.id.email, R.id.sms, R.id.paste}) {
            row(activity).findViewById(R.id.invite).performClick();
            ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
        }
        Intent sms = nextStarted(); // the most recent first
        // The mail is wrapped in a chooser, with its ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT), smsText = sms.getStringExtra("sms_body");
        // The mail body uses <br> line breaks and ends with the join address built from the
        // meeting number.
        assertTrue(Intent.ACTION_SEND.equals(mail.getAction()) && text.contains("Standup<br>") && text.endsWith(url));
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertTrue(smsText.contains("Standup") && smsText.endsWith(url));
        // The copied text is the same as the SMS text.
        assertEquals(smsText, ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals(activity.getString(R.string.paste_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheMeetingAndTellsTheParties() throws Exception {
        long id = schedule(ALICE, "Standup", System.currentTimeMillis(), BOB);
        signIn(ALICE);
        startService();
        Colleague bob = new Colleague(BOB);
        MyMeetingActivity activity = open(1);
        row(activity).findViewById(R.id.delete).performClick();
        confirm();
        waitFor(() -> activity.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertNull(MeetingRecords.get(id));
        // Bob's socket receives an invite of type 4 for the deleted meeting.
        waitFor(() -> bob.count("invite", 4, id) > 0);
    }

    @Test
    public void joinsTheOwnMeetingNumber() throws Exception {
        signIn(ALICE);
        // The personal meeting number is read from "user_meeting_number", shown on the screen and
        // joined by start_meeting.
        AppPreference.setStringValue("user_meeting_number", "8011000001");
        MyMeetingActivity activity = launch(MyMeetingActivity.class, intent(MyMeetingActivity.class));
        assertEquals("8011000001", text(activity, R.id.meeting_id));
        activity.findViewById(R.id.start_meeting).performClick();
        waitFor(() -> inMeeting(8011000001L));
    }
}
