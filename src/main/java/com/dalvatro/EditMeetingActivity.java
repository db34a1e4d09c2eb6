/*
 * Edits an existing scheduled meeting through the Zoom SDK's PreMeetingService. onCreate fills the
 * form from the intent bean and from the SDK's stored MeetingItem; pickers then change the start
 * time, repeat type and duration held in fields. On save, scheduleMeeting copies the form onto the
 * stored MeetingItem and calls editMeeting with this activity registered as listener. The
 * onUpdateMeeting callback then queues an invite message for all members through mServiceHandler,
 * broadcasts the edited item and closes the screen; finish unregisters the listener.
 */
package com.dalvatro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.bean.Member;
import com.dalvatro.constans.Constants;
import com.dalvatro.liuhai.StatusBarUtil;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.PreMeetingService;
import us.zoom.sdk.PreMeetingServiceListener;
import us.zoom.sdk.ZoomSDK;

/**
 * 编辑会议ACTIVITY
 * Edit screen for an existing meeting passed in the "meeting_item" extra. Saving edits it
 * through the SDK, then invites all its members again.
 */
public class EditMeetingActivity extends AppCompatActivity implements View.OnClickListener, PreMeetingServiceListener {
    private EditText mNameEt;
    private EditText mPasswordEt;
    private EditText mStartTime;
    private View mStartTimeItem, mRepeatItem, mMeetingDurationItem;
    private TextView mRepeat, mMeetingDuration, mNumberTv;

    private View mCancelBtn, mFinishBtn;
    private Switch mPersonNumSt, mMemberVideoSt, mHostVideoSt, mBeforeHostSt;
    /**
     * Holds the index picked in mRepeatOptions, so that list's order must match these codes.
     */
    private int mRepeatType = 0;//0:never; 1：Per day；2：Per week；3：Per 2 weeks；4，Per month；5：Per year
    /**
     * Start time shown in the form, first taken from the bean and then replaced by each time
     * picked.
     */
    private Calendar mDateFrom = Calendar.getInstance();
    /**
     * Hours, as stored or as picked (the picker offers 1..23).
     */
    private int mDuration = 1;
    private KProgressHUD mKProgressHUD;
    /**
     * Bean from the intent; supplies topic, password, start time, ids and the members whose emails
     * are re-invited.
     */
    private MeetingMemberBean mMeetingItem;
    private List<Member> memberList;
    /**
     * Repeat labels; the index into this list is the repeat code stored in mRepeatType.
     */
    private final List<String> mRepeatOptions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_meeting);
        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);

        // The order of these adds must match the repeat codes, since a stored code is used
        // directly as an index into this list.
        mRepeatOptions.add(getString(R.string.never));
        mRepeatOptions.add(getString(R.string.per_day));
        mRepeatOptions.add(getString(R.string.per_week));
        mRepeatOptions.add(getString(R.string.per_2_week));
        mRepeatOptions.add(getString(R.string.per_month));
        mRepeatOptions.add(getString(R.string.per_year));

        // The intent must carry a MeetingMemberBean under "meeting_item"; it is dereferenced right
        // away.
        mMeetingItem = (MeetingMemberBean) getIntent().getSerializableExtra("meeting_item");
        memberList = mMeetingItem.member;

        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.saving))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        mCancelBtn = findViewById(R.id.txt_top_cancel);
        mCancelBtn.setOnClickListener(this);
        mFinishBtn = findViewById(R.id.txt_top_finish);
        mFinishBtn.setOnClickListener(this);

        mNameEt = findViewById(R.id.name);
        mNameEt.setText(mMeetingItem.topic);

        mPasswordEt = findViewById(R.id.password);
        mPasswordEt.setText(mMeetingItem.password);

        mStartTimeItem = findViewById(R.id.start_time_item);
        mStartTimeItem.setOnClickListener(this);
        mStartTime = findViewById(R.id.start_time);
        mStartTime.setOnClickListener(this);
        //会议开始时间
        Date date = new Date(mMeetingItem.start_time * 1000L);
        mDateFrom.setTime(date);
        //初始化设置开始时间
        mStartTime.setText(getTime(date));

        mRepeatItem = findViewById(R.id.repeat_item);
        mRepeatItem.setOnClickListener(this);
        mRepeat = findViewById(R.id.repeat);

        mMeetingDurationItem = findViewById(R.id.meeting_duration_item);
        mMeetingDurationItem.setOnClickListener(this);

        mMeetingDuration = findViewById(R.id.meeting_duration);
        mNumberTv = findViewById(R.id.txtNumber);
        // The user's meeting number from preferences is put into the formatted label.
        String number = AppPreference.getStringValue("user_meeting_number");
        mNumberTv.setText(getString(R.string.schedule_meeting_number, number));

        mPersonNumSt = findViewById(R.id.num_switch);
        mHostVideoSt = findViewById(R.id.host_video_switch);
        mMemberVideoSt = findViewById(R.id.member_video_switch);
        mBeforeHostSt = findViewById(R.id.before_host_switch);

        // The duration, repeat and switches start from the meeting's stored settings, since a save
        // writes them all back.
        PreMeetingService preMeetingService = ZoomSDK.getInstance().getPreMeetingService();
        // When there is no service or no stored item, the form keeps its defaults: 1 hour, repeat
        // code 0 and the switches as the layout sets them.
        MeetingItem stored = preMeetingService == null ? null : preMeetingService.getMeetingItemByUniqueId(mMeetingItem.meeting_id);
        if (stored != null) {
            // Integer division converts minutes to hours, so 120 stored minutes show as 2.
            mDuration = stored.getDurationInMinutes() / 60;
            mMeetingDuration.setText(mDuration + getString(R.string.hour));
            mRepeatType = stored.getRepeatType();
            // The stored repeat type is used as an index, so it must lie in 0..5 or get throws.
            mRepeat.setText(mRepeatOptions.get(mRepeatType));
            mPersonNumSt.setChecked(stored.isUsePmiAsMeetingID());
            // The switches show "video on" while the SDK stores "video off", so the values are
            // inverted here and again on save.
            mHostVideoSt.setChecked(!stored.getHostVideoOff());
            mMemberVideoSt.setChecked(!stored.getAttendeeVideoOff());
            mBeforeHostSt.setChecked(stored.getCanJoinBeforeHost());
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.meeting_duration_item:
                final List<Integer> durationOptions = new ArrayList<>();
                // Offers 1..23 hours; the picker reports an index, so index 0 maps to 1 hour.
                for (int i = 1; i < 24; i++) {
                    durationOptions.add(i);
                }
                showDateOptionDialog(this, durationOptions, new OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        mDuration = durationOptions.get(options1);
                        mMeetingDuration.setText(mDuration + EditMeetingActivity.this.getString(R.string.hour));
                    }
                });
                break;
            case R.id.repeat_item:
                showDateOptionDialog(this, mRepeatOptions, new OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        String tx = mRepeatOptions.get(options1);
                        // The picked index is stored directly as the repeat code.
                        mRepeatType = options1;
                        mRepeat.setText(tx);
                    }
                });
                break;
            case R.id.start_time_item:
            // Tapping either the row or the text field opens the same time picker.
            case R.id.start_time:
                showTimePickerDialog(this, mStartTime);
                break;
            case R.id.txt_top_cancel:
                finish();
                break;
            case R.id.txt_top_finish:
                scheduleMeeting();
                break;
        }
    }

    /**
     * Validates the topic, then edits the existing meeting. A blank topic after trimming shows a
     * toast and stops; if the SDK is not initialized the method returns without any message.
     */
    private void scheduleMeeting() {
        final String topic = mNameEt.getText().toString().trim();
        if (topic.length() == 0) {
            Toast.makeText(this, getString(R.string.meeting_topic_not_empty), Toast.LENGTH_LONG).show();
            return;
        }
        final String password = mPasswordEt.getText().toString().trim();
        ZoomSDK zoomSDK = ZoomSDK.getInstance();
        if (zoomSDK.isInitialized()) {
            long meetingId = mMeetingItem.meeting_id;
            final PreMeetingService preMeetingService = zoomSDK.getPreMeetingService();
            if (preMeetingService != null) {
                // Removing before adding keeps a single registration when the user taps save more
                // than once.
                preMeetingService.removeListener(this);
                preMeetingService.addListener(this);
                // The stored item is fetched by the bean's meeting_id and dereferenced without a
                // null check.
                MeetingItem meetingItem = preMeetingService.getMeetingItemByUniqueId(meetingId);
                meetingItem.setMeetingTopic(topic);
                meetingItem.setStartTime(getBeginTime().getTime());
                meetingItem.setPassword(password);
                meetingItem.setDurationInMinutes(getDurationInMinutes());
                meetingItem.setRepeatType(mRepeatType);
                meetingItem.setUsePmiAsMeetingID(mPersonNumSt.isChecked());
                meetingItem.setHostVideoOff(!mHostVideoSt.isChecked());
                meetingItem.setAttendeeVideoOff(!mMemberVideoSt.isChecked());
                meetingItem.setCanJoinBeforeHost(mBeforeHostSt.isChecked());
                // The HUD is dismissed in onUpdateMeeting, or at once when the edit is refused.
                if (!mKProgressHUD.isShowing()) mKProgressHUD.show();
                // A SUCCESS return only means the request was accepted, so the success toast shows
                // before the outcome arrives in onUpdateMeeting.
                PreMeetingService.ScheduleOrEditMeetingError ret = preMeetingService.editMeeting(meetingItem);
                if (ret != PreMeetingService.ScheduleOrEditMeetingError.SUCCESS) {
                    mKProgressHUD.dismiss();
                    Toast.makeText(this, getString(R.string.edit_fail), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.edit_success), Toast.LENGTH_LONG).show();
                }
            } else {
                // A missing pre-meeting service is treated as not logged in, and the screen
                // closes.
                Toast.makeText(this, getString(R.string.user_not_login), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Calendar.getTime returns a new Date, so clearing its seconds leaves mDateFrom unchanged;
     * 10:15:42 becomes 10:15:00 while milliseconds stay.
     */
    private Date getBeginTime() {
        Date date = mDateFrom.getTime();
        date.setSeconds(0);
        return date;
    }

    private int getDurationInMinutes() {
        // Converts the picked hours back to minutes: 3 hours gives 180.
        return mDuration * 60;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onListMeeting(int result, List<Long> meetingItemList) {

    }

    @Override
    public void onScheduleMeeting(int result, long meetingUniqueId) {

    }

    /**
     * Whatever the result, every member's email is re-sent an invite of type 2 and the edited item
     * is broadcast as "edit_meeting". Then the screen closes and the HUD is dismissed.
     */
    @Override
    public void onUpdateMeeting(final int result, long meetingUniqueId) {
        // The label says result but the logged value is the meeting's unique id.
        LogUtils.d("qifa", "onUpdateMeeting result: " + meetingUniqueId);
        //通知所有会议成员
        JSONArray parties = new JSONArray();
        // Reads emails from the bean's member list, the same list memberList refers to.
        for (Member item : mMeetingItem.member) {
            parties.put(item.email);
        }
        // Type 2 is passed for this re-invite after an edit.
        notifySelectedMember(mMeetingItem.meeting_id, mMeetingItem.meeting_uuid, parties, 2);
        // An open MeetingDetailActivity shows the edited values.
        Intent edited = new Intent("edit_meeting");
        // The extra carries the SDK's MeetingItem, fetched again by the id this callback receives.
        edited.putExtra("meeting_item", ZoomSDK.getInstance().getPreMeetingService().getMeetingItemByUniqueId(meetingUniqueId));
        LocalBroadcastManager.getInstance(this).sendBroadcast(edited);
        // The screen is finished first and the HUD dismissed afterwards.
        finish();
        if (mKProgressHUD.isShowing()) {
            mKProgressHUD.dismiss();
        }
    }

    @Override
    public void onDeleteMeeting(final int result) {

    }

    /**
     * Shows a one-column options picker as a dialog, stretched to full width at the bottom with a
     * slide animation; the listener receives the chosen index. Static, so it needs no instance
     * state.
     */
    public static void showDateOptionDialog(Activity activity, List<?> options1List, OnOptionsSelectListener listener) {
        OptionsPickerView pickerView = new OptionsPickerBuilder(activity, listener)
                .isDialog(true)
                .build();
        pickerView.setPicker(options1List);
        Dialog dialog = pickerView.getDialog();
        if (dialog != null) {
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            pickerView.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);
                dialogWindow.setGravity(Gravity.BOTTOM);
            }
        }
        dialog.show();
    }


    /**
     * Lets the user pick a start between now plus 5 minutes and a fixed upper bound, down to the
     * minute. The pick replaces mDateFrom and writes the formatted time into the given TextView.
     */
    public void showTimePickerDialog(Activity activity, TextView tv) {
        // 5 * 60 * 1000 = 300000 ms, so times less than five minutes ahead cannot be chosen.
        Date date = new Date(System.currentTimeMillis() + 5 * 60 * 1000);
        Calendar regFrom = Calendar.getInstance();
        regFrom.setTime(date);

        Calendar regTo = Calendar.getInstance();
        regTo.set(2069, Calendar.MARCH, 28);


        TimePickerView pickerView = new TimePickerBuilder(activity, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                Calendar startTime = Calendar.getInstance();
                startTime.setTime(date);
                // The field is replaced with a new Calendar rather than updated in place.
                mDateFrom = startTime;
                tv.setText(getTime(date));
            }
        }).isDialog(true)
                .setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                    @Override
                    public void onTimeSelectChanged(Date date) {
                    }
                })
                .setRangDate(regFrom, regTo)
                .setType(new boolean[]{true, true, true, true, true, false}).build();

        Dialog mDialog = pickerView.getDialog();
        if (mDialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            pickerView.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
            }
        }
        mDialog.show();
    }

    /**
     * 格式化时间
     */
    private String getTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        boolean isAm = isAM(calendar);
        boolean isToday = isToday(Calendar.getInstance(), calendar);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String time;
        if (isToday) {
            time = this.getString(R.string.today) + (isAm ? this.getString(R.string.am) : this.getString(R.string.pm)) + " " + timeFormat.format(date);
        } else {
            time = dateFormat.format(date) + (isAm ? this.getString(R.string.am) : this.getString(R.string.pm)) + " " + timeFormat.format(date);
        }

        return time;
    }

    /**
     * Matches day, month and year only; both calendars use the default time zone.
     */
    private static boolean isToday(Calendar startCalendar, Calendar endCalendar) {
        return startCalendar.get(Calendar.DAY_OF_MONTH) == endCalendar.get(Calendar.DAY_OF_MONTH) && startCalendar.get(Calendar.MONTH) == endCalendar.get(Calendar.MONTH) && startCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR);
    }

    /**
     * Hours 0..11 count as morning, so 12:00 counts as afternoon.
     */
    private static boolean isAM(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) < 12;
    }

    @Override
    public void finish() {
        super.finish();
        if (ZoomSDK.getInstance().getPreMeetingService() != null) {
            ZoomSDK.getInstance().getPreMeetingService().removeListener(this);
        }
        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
    }

    @SuppressLint("HandlerLeak")
    private Handler mServiceHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            String sendMsg = (String) msg.obj;
            LogUtils.d("qifa", "发送socket广播:" + sendMsg);
            // The super call runs handleMessage, which is not overridden here, before the
            // broadcast is sent.
            super.dispatchMessage(msg);
            Intent intent = new Intent("action_send_msg");
            intent.putExtra("msg", sendMsg);
            LocalBroadcastManager.getInstance(EditMeetingActivity.this.getApplicationContext()).sendBroadcast(intent);
        }
    };


    /**
     * Builds an "invite" JSON with the members' emails, the invite type and email and SMS both set
     * to 1, then queues it on mServiceHandler; a JSON error is printed and nothing is sent.
     */
    private void notifySelectedMember(long meetingId, String meetingUuid, JSONArray selectedMember, int type) {
        JSONObject item = new JSONObject();
        try {
            item.put("action", "invite");
            item.put("meeting_id", meetingId);
            item.put("meeting_uuid", meetingUuid);
            item.put("parties", selectedMember);
            item.put("type", type);
            item.put("send_email", 1);
            item.put("send_sms", 1);
            String sendMsg = item.toString();
            Message msg = new Message();
            msg.obj = sendMsg;
            mServiceHandler.sendMessage(msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
