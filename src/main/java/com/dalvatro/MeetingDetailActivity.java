/*
 * Shows one scheduled meeting's date, topic, number and duration, and lets the user share an
 * invitation, delete the meeting, edit it or join it. The meeting arrives as a MeetingItem under
 * "meeting_item" in the launch intent, alongside a MeetingMemberBean under "meeting_bean" that is
 * handed on to the edit screen. mMeetingItem is the shared state: updateUI, the share listener and
 * the join handler all read it, and a local "edit_meeting" broadcast replaces it after an edit.
 * Deleting only sends a local "delete_meeting" broadcast and closes the screen. The cancel, delete
 * and join exits all go through the overridden finish, which adds the slide animation.
 */
package com.dalvatro;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.constans.Constants;
import com.dalvatro.liuhai.StatusBarUtil;
import com.dalvatro.utils.AppPreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.ZoomSDK;

public class MeetingDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mMeetingDate;
    private TextView mMeetingTopic;
    private TextView mMeetingId;
    private TextView mMeetingDuration;
    private TextView mDeleteMeeting;
    /**
     * Current meeting; starts as the launch intent's item and is swapped by the edit receiver, so
     * every reader must fetch it at use time rather than cache its fields.
     */
    private MeetingItem mMeetingItem;

    private View.OnClickListener mViewOnClickListener;
    /**
     * Built once in onCreate from the inflated share layout and reused for every invite tap; each
     * share action dismisses it after firing.
     */
    private AlertDialog shareDialog;
    /**
     * Takes the saved item from an "edit_meeting" broadcast, which carries it under the same
     * "meeting_item" key used by the launch intent, as mMeetingItem and copies its topic, time and
     * password to the "meeting_bean" that Edit hands on, so the views, the share and a second edit
     * use the saved values.
     */
    private BroadcastReceiver mEditBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mMeetingItem = (MeetingItem) intent.getSerializableExtra("meeting_item");
            // The bean lives in this activity's own launch intent, so the edit button reads
            // whatever is stored back here; it is assumed present, as the next line dereferences
            // it.
            MeetingMemberBean bean = (MeetingMemberBean) getIntent().getSerializableExtra("meeting_bean");
            bean.topic = mMeetingItem.getMeetingTopic();
            // MeetingItem times are milliseconds (updateUI wraps them in a Date directly), while
            // the bean keeps seconds, hence the division.
            bean.start_time = mMeetingItem.getStartTime() / 1000;
            bean.password = mMeetingItem.getPassword();
            getIntent().putExtra("meeting_bean", bean);
            updateUI(mMeetingItem);
        }
    };


    private void updateUI(MeetingItem item) {
        Date date = new Date(item.getStartTime());
        mMeetingDate.setText(getTime(date));
        mMeetingTopic.setText(item.getMeetingTopic());
        mMeetingId.setText(item.getMeetingNumber() + "");
        // Minutes become hours with one decimal in the default locale, e.g. 90 becomes "1.5" and
        // 40 becomes "0.7", followed by the hour string.
        mMeetingDuration.setText(String.format("%.1f", item.getDurationInMinutes() / 60f) + getString(R.string.hour));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("edit_meeting");
        // Registered before any view exists and paired with the unregister in onDestroy, so the
        // receiver only lives as long as this activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mEditBroadcastReceiver, intentFilter);
        setContentView(R.layout.activity_meeting_detail);
        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);
        findViewById(R.id.txt_top_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Must be non-null: updateUI dereferences it straight away.
        mMeetingItem = (MeetingItem) getIntent().getSerializableExtra("meeting_item");

        mMeetingDate = findViewById(R.id.meeting_date);
        mMeetingTopic = findViewById(R.id.meeting_topic);
        mMeetingId = findViewById(R.id.meeting_id);
        mMeetingDuration = findViewById(R.id.meeting_duration);

        updateUI(mMeetingItem);

        mDeleteMeeting = findViewById(R.id.delete_meeting);


        mDeleteMeeting.setOnClickListener(this);
        findViewById(R.id.invite).setOnClickListener(this);
        findViewById(R.id.start_meeting).setOnClickListener(this);
        findViewById(R.id.edit_meeting).setOnClickListener(this);

        // Inflated without a parent because the dialog owns it; its email, sms and paste buttons
        // are wired to the shared listener further down.
        View view = View.inflate(this, R.layout.dialog_share, null);

        shareDialog = new AlertDialog.Builder(this).setView(view).create();
        mViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on each click, so a share made after an edit uses the updated topic, time
                // and password.
                Date date = new Date(mMeetingItem.getStartTime());
                String password = mMeetingItem.getPassword();

                Intent sendIntent;
                switch (v.getId()) {
                    case R.id.email:

                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("plain/text");
                        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invate_join_meeting));
                        // Body lines are joined with "<br>"; the password is appended as "?pwd="
                        // plus the value only when non-empty, e.g. "abc" gives "?pwd=abc" and null
                        // or "" adds nothing.
                        i.putExtra(Intent.EXTRA_TEXT,
                                getString(R.string.mail_topic) + "<br>" + getString(R.string.topic) + ":"
                                        + mMeetingItem.getMeetingTopic() + "<br>"
                                        + getString(R.string.meeting_time_enter) + ":"
                                        + getTime(date) + "<br>"
                                        + getString(R.string.mail_topic_sub, mMeetingItem.getMeetingNumber())
                                        + (!TextUtils.isEmpty(password) ?
                                        "?pwd=" + password : ""));
                        // The chooser lets the user pick any app that accepts the send intent
                        // instead of a default one.
                        startActivity(Intent.createChooser(i, getString(R.string.choose_mail_app)));
                        shareDialog.dismiss();
                        break;
                    case R.id.sms:
                        sendIntent = new Intent(Intent.ACTION_VIEW);
                        sendIntent.setType("vnd.android-dir/mms-sms");

                        // Same invitation as the email but run together without separators, passed
                        // through the "sms_body" extra of a view intent.
                        sendIntent.putExtra("sms_body",
                                getString(R.string.mail_topic) + getString(R.string.topic)
                                        + ":" + mMeetingItem.getMeetingTopic()
                                        + getString(R.string.meeting_time_enter)
                                        + ":" + getTime(date)
                                        + getString(R.string.mail_topic_sub, mMeetingItem.getMeetingNumber())
                                        + (!TextUtils.isEmpty(password) ?
                                        "?pwd=" + password : ""));

                        startActivity(sendIntent);
                        shareDialog.dismiss();
                        break;
                    case R.id.paste:

                        ClipboardManager clipboard = (ClipboardManager)
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        // Same text as the SMS body, copied so the user can paste it anywhere; the
                        // toast confirms the copy.
                        clipboard.setText(getString(R.string.mail_topic)
                                + getString(R.string.topic)
                                + ":" + mMeetingItem.getMeetingTopic()
                                + getString(R.string.meeting_time_enter)
                                + ":" + getTime(date)
                                + getString(R.string.mail_topic_sub, mMeetingItem.getMeetingNumber())
                                + (!TextUtils.isEmpty(password) ?
                                "?pwd=" + password : ""));
                        Toast.makeText(MeetingDetailActivity.this, getString(R.string.paste_success), Toast.LENGTH_LONG).show();
                        shareDialog.dismiss();
                        break;
                }
            }
        };

        view.findViewById(R.id.email).setOnClickListener(mViewOnClickListener);
        view.findViewById(R.id.sms).setOnClickListener(mViewOnClickListener);
        view.findViewById(R.id.paste).setOnClickListener(mViewOnClickListener);
    }


    private String getTime(Date date) {

        // Builds "today" or a date, then the AM or PM label, then the 24-hour time; e.g. 09:30 on
        // the current day gives the today string, the AM string, a space and "09:30".
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(date);
        boolean isAM = isAM(dateCalendar);
        boolean isToday = isToday(Calendar.getInstance(), dateCalendar);

        // The date pattern is fixed and ignores the device locale; only the time pattern uses the
        // default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return (isToday ? getString(R.string.today) : dateFormat.format(date))
                + (isAM ? getString(R.string.am) : getString(R.string.pm))
                + " " + timeFormat.format(date);
    }

    private static boolean isToday(Calendar today, Calendar cal) {
        // Same calendar day means equal day of month, month and year; the time of day is ignored.
        return (today.get(Calendar.DAY_OF_MONTH) == cal
                .get(Calendar.DAY_OF_MONTH)
                && today.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                && today.get(Calendar.YEAR) == cal.get(Calendar.YEAR));
    }

    @Override
    public void finish() {
        super.finish();
        // Runs for every finish call, so cancel, delete and join all leave with the same slide.
        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
    }

    private static boolean isAM(Calendar cal) {
        // HOUR_OF_DAY is 0 to 23, so midnight to 11:59 counts as AM and noon onward as PM.
        return cal.get(Calendar.HOUR_OF_DAY) < 12;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete_meeting:
                AlertDialog deleteDialog = new AlertDialog.Builder(this).setMessage
                        (getString(R.string.confir_delete)).setPositiveButton(getString(R.string.confir), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The broadcast carries no extras; the screen closes right after sending
                        // it, whatever the receiver does.
                        Intent intent = new Intent("delete_meeting");
                        LocalBroadcastManager.getInstance(MeetingDetailActivity.this).sendBroadcast(intent);
                        finish();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
                deleteDialog.show();
                break;
            case R.id.invite:
                shareDialog.show();
                break;
            case R.id.edit_meeting:
                // Hands on the list's meeting that EditMeetingActivity requires. Uses the same slide
                // animation that finish uses.
                startActivity(new Intent(this, EditMeetingActivity.class)
                        .putExtra("meeting_item", getIntent().getSerializableExtra("meeting_bean")));
                overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
                break;
            case R.id.start_meeting:
                JoinMeetingParams params = new JoinMeetingParams();
                // The SDK takes the meeting number as a string.
                params.meetingNo = mMeetingItem.getMeetingNumber() + "";
                params.displayName = AppPreference.getStringValue("service_user_name");
                // isEmpty also covers a missing preference (null), in which case the device model
                // name is shown to other participants.
                if (TextUtils.isEmpty(params.displayName)) {
                    params.displayName = Build.MODEL;
                }
                MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();

                JoinMeetingOptions opts = new JoinMeetingOptions();
                // Audio is skipped on join only when the SDK's auto-connect VoIP setting is off.
                opts.no_audio = !ZoomSDK.getInstance().getMeetingSettingsHelper()
                        .isAutoConnectVoIPWhenJoinMeetingEnabled();
                meetingService.joinMeetingWithParams(this, params, opts);
                // Closes right after the join call returns, without waiting for the meeting to
                // open.
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mEditBroadcastReceiver);
    }
}
