/*
 * Collects a meeting's topic, password, start time, duration, repeat rule and four switches, then
 * asks the SDK's pre-meeting service to schedule it. The result comes back in onScheduleMeeting,
 * which gathers the emails of the members read from BaseApp in onCreate and builds an invite as
 * JSON. That JSON goes through mServiceHandler, which sends it as a local broadcast, shows a
 * success Toast and finishes the activity. Both pickers are pickerview dialogs docked at the
 * bottom, and their callbacks write the chosen values into the fields that scheduleMeeting reads.
 */
package com.dalvatro;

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
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.PreMeetingService;
import us.zoom.sdk.PreMeetingServiceListener;
import us.zoom.sdk.ZoomSDK;

public class ScheduleMeetingActivity extends AppCompatActivity implements View.OnClickListener, PreMeetingServiceListener {

    private View mCancelBtn;
    private View mFinishBtn;
    private EditText mNameEt;
    private EditText mPasswordEt;
    private View mStartTimeItem;
    private TextView mStartTime;
    private View mRepeatItem;
    private TextView mRepeat;
    /**
     * Minimum gap, in milliseconds, between two accepted taps on the finish button.
     */
    public static final long TIME_INTERVAL = 1000L;
    /**
     * Time of the last accepted finish tap; it starts at zero, so the first tap always passes.
     */
    private long mLastClickTime = 0;
    /**
     * Index into the repeat option list, from 0 for never to 5 for yearly, handed to the SDK
     * unchanged.
     */
    private int mRepeatType = 0;
    /**
     * Start time; until a time is picked, it holds the moment the activity was constructed.
     */
    private Calendar mDateFrom = Calendar.getInstance();
    private View mMeetingDurationItem;
    private TextView mMeetingDuration;
    /**
     * Meeting length in hours, 1 to 23 through the picker, with 1 as the default.
     */
    private int mDuration = 1;

    private TextView mNumberTv;
    private Switch mPersonNumSt;
    private Switch mHostVideoSt;
    private Switch mMemberVideoSt;
    private Switch mBeforeHostSt;
    /**
     * Static, so every instance shares it and each onCreate replaces it; it is read only when the
     * schedule result arrives.
     */
    private static List<Member> memberList;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_meeting);
        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);
        memberList = BaseApp.getSelectMember();
        mCancelBtn = findViewById(R.id.txt_top_cancel);
        mCancelBtn.setOnClickListener(this);
        mFinishBtn = findViewById(R.id.txt_top_finish);
        mFinishBtn.setOnClickListener(this);
        mNameEt = findViewById(R.id.name);
        mPasswordEt = findViewById(R.id.password);
        mStartTimeItem = findViewById(R.id.start_time_item);
        mStartTimeItem.setOnClickListener(this);
        mStartTime = findViewById(R.id.start_time);
        mStartTime.setOnClickListener(this);
        mRepeatItem = findViewById(R.id.repeat_item);
        mRepeatItem.setOnClickListener(this);
        mRepeat = findViewById(R.id.repeat);
        mMeetingDurationItem = findViewById(R.id.meeting_duration_item);
        mMeetingDurationItem.setOnClickListener(this);
        mMeetingDuration = findViewById(R.id.meeting_duration);

        //作为主持人的会议号text
        mNumberTv = findViewById(R.id.txtNumber);
        String meetingNo = AppPreference.getStringValue("user_meeting_number");
        // The stored number fills the placeholder of the schedule_meeting_number string.
        mNumberTv.setText(getString(R.string.schedule_meeting_number, meetingNo));

        mPersonNumSt = findViewById(R.id.num_switch);
        mHostVideoSt = findViewById(R.id.host_video_switch);
        mMemberVideoSt = findViewById(R.id.member_video_switch);
        mBeforeHostSt = findViewById(R.id.before_host_switch);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.meeting_duration_item) {
            final List<Integer> durationOptions = new ArrayList<Integer>();
            // Offers 1 through 23 hours; the picker returns an index, so index 2 maps to 3 hours.
            for (int i = 1; i < 24; ++i) {
                durationOptions.add(i);
            }
            showDateOptionDialog(this, durationOptions, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3, View v) {
                    mDuration = durationOptions.get(options1);
                    // For example, 3 is shown as 3 followed by the hour string.
                    mMeetingDuration.setText(mDuration + getString(R.string.hour));
                }
            });
        } else if (v.getId() == R.id.repeat_item) {
            // The order of this list fixes the repeat type, because the chosen index itself
            // becomes mRepeatType.
            final List<String> repeatOptions = new ArrayList<String>();
            repeatOptions.add(getString(R.string.never));
            repeatOptions.add(getString(R.string.per_day));
            repeatOptions.add(getString(R.string.per_week));
            repeatOptions.add(getString(R.string.per_2_week));
            repeatOptions.add(getString(R.string.per_month));
            repeatOptions.add(getString(R.string.per_year));
            showDateOptionDialog(this, repeatOptions, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3, View v) {
                    String str = repeatOptions.get(options1);
                    mRepeatType = options1;
                    mRepeat.setText(str);
                }
            });
        } else if (v.getId() == R.id.start_time || v.getId() == R.id.start_time_item) {
            // The start time text and its row open the time picker.
            showTimePickerDialog(this, mStartTime);
        } else if (v.getId() == R.id.txt_top_cancel) {
            finish();
        } else if (v.getId() == R.id.txt_top_finish) {
            long curClickTime = System.currentTimeMillis();
            // For taps 600 ms apart, the second tap gets a Toast and does not schedule. The
            // timestamp moves only on an accepted tap, so tapping every 600 ms schedules on every
            // second tap.
            if ((curClickTime - mLastClickTime) > TIME_INTERVAL) {
                scheduleMeeting();
                mLastClickTime = curClickTime;
            } else {
                Toast.makeText(this, "不要重复点击", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public ScheduleMeetingActivity() {
    }

    /**
     * Stops with a Toast when the trimmed topic is empty, and does nothing if the SDK is not
     * initialized. Otherwise it fills a schedule item and sends it; the outcome arrives later in
     * onScheduleMeeting.
     */
    private void scheduleMeeting() {
        String meetingTopic = mNameEt.getText().toString().trim();
        if (meetingTopic.length() == 0) {
            Toast.makeText(this, getString(R.string.meeting_topic_not_empty), Toast.LENGTH_LONG).show();
            return;
        }
        String password = mPasswordEt.getText().toString().trim();
        ZoomSDK sdk = ZoomSDK.getInstance();

        if (sdk.isInitialized()) {
            PreMeetingService service = sdk.getPreMeetingService();
            if (service != null) {
                MeetingItem item = service.createScheduleMeetingItem();
                item.setMeetingTopic(meetingTopic);
                // getTime gives milliseconds since the epoch.
                item.setStartTime(getBeginTime().getTime());
                item.setDurationInMinutes(getDurationInMinutes());
                item.setCanJoinBeforeHost(mBeforeHostSt.isChecked());
                item.setPassword(password);
                // The switches mean video on while the SDK fields mean video off, hence the
                // negation.
                item.setHostVideoOff(!mHostVideoSt.isChecked());
                item.setAttendeeVideoOff(!mMemberVideoSt.isChecked());
                item.setUsePmiAsMeetingID(mPersonNumSt.isChecked());
                // Tags the meeting with the device's default time zone ID.
                item.setTimeZoneId(TimeZone.getDefault().getID());
                item.setRepeatType(mRepeatType);
                service.scheduleMeeting(item);
                // Registered so that onScheduleMeeting receives the result; onDestroy removes it.
                service.addListener(this);
            } else {
                Toast.makeText(this, getString(R.string.user_not_login), Toast.LENGTH_LONG).show();
                // A null service is reported as not logged in, and the screen closes.
                finish();
            }
        }
    }

    private Date getBeginTime() {
        // Calendar.getTime returns a new Date, so zeroing its seconds leaves mDateFrom unchanged.
        Date date = mDateFrom.getTime();
        date.setSeconds(0);
        return date;
    }

    private int getDurationInMinutes() {
        // For example, 2 hours gives 120 minutes.
        return mDuration * 60;
    }

    @Override
    public void onScheduleMeeting(int result, long meetingId) {
        LogUtils.d("qifa", "result" + result + ",meetingNumber: " + meetingId);
        // Zero means success; any other code only shows a failure Toast, and the screen stays
        // open.
        if (result == 0) {
            // The numeric ID is looked up again to read the item's string meeting ID, which is
            // sent as meeting_uuid.
            String meetingUuid = ZoomSDK.getInstance().getPreMeetingService().getMeetingItemByUniqueId(meetingId).getMeetingId();

            JSONArray parties = new JSONArray();
            // One email per selected member, in list order.
            for (Member member : memberList) {
                parties.put(member.email);
            }
            //	邀请所选成员
            notifySelectedMember(meetingId, meetingUuid, parties, 2);
        } else {
            Toast.makeText(this, getString(R.string.schedule_fail), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDeleteMeeting(int result) {

    }

    @Override
    public void onUpdateMeeting(int result, long meetingId) {

    }

    @Override
    public void onListMeeting(int result, List<Long> meetingIDList) {

    }

    @Override
    protected void onDestroy() {
        if (ZoomSDK.getInstance().getPreMeetingService() != null) {
            // Unregisters the result listener added in scheduleMeeting, whenever the service
            // exists.
            ZoomSDK.getInstance().getPreMeetingService().removeListener(this);
        }
        // Sets the slide animation used for the transition that closes this screen.
        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
        super.onDestroy();
    }

    /**
     * Shows the given values as a single wheel in a dialog. The listener gets the chosen index as
     * options1; the callbacks in this class use only that index.
     */
    public static void showDateOptionDialog(Activity mActivity, List<?> list, OnOptionsSelectListener listener) {
        OptionsPickerView mOptionsPickerView = new OptionsPickerBuilder(mActivity, listener)
                .isDialog(true)
                .build();
        mOptionsPickerView.setPicker(list);//一级选择器
        Dialog mDialog = mOptionsPickerView.getDialog();
        if (mDialog != null) {

            // Full width, content height, pinned to the bottom, so the picker sits along the lower
            // edge of the screen.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);

            params.leftMargin = 0;
            params.rightMargin = 0;
            mOptionsPickerView.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
            }
        }
        mDialog.show();
    }

    public void showTimePickerDialog(Activity mActivity, TextView tv) {
        // Earliest time that can be picked: now plus 5 minutes, 5 × 60 × 1000 = 300000 ms.
        Date date = new Date(System.currentTimeMillis() + 5 * 60 * 1000);
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.setTime(date);

        Calendar endDate = Calendar.getInstance();
        // This date is the picker's upper bound.
        endDate.set(2069, Calendar.MARCH, 28);
        TimePickerView mTimePickerView = new TimePickerBuilder(mActivity, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.setTime(date);
                mDateFrom = selectedDate;
                tv.setText(getTime(date));
            }
        }).isDialog(true)
                .setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                    @Override
                    public void onTimeSelectChanged(Date date) {
                    }
                })
                .setRangDate(selectedDate, endDate)//起始终止年月日设定
                .setType(new boolean[]{true, true, true, true, true, false})
                .build();

        Dialog mDialog = mTimePickerView.getDialog();
        if (mDialog != null) {

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);

            params.leftMargin = 0;
            params.rightMargin = 0;
            mTimePickerView.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
            }
        }

        mDialog.show();
    }

    /**
     * For example, today at 09:15 yields the today string, the AM string, a space and 09:15;
     * another day starts with the year-month-day pattern instead. The hour stays in 24-hour form
     * beside the AM or PM word.
     */
    private String getTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        boolean isAM = isAM(calendar);
        boolean isToday = isToday(Calendar.getInstance(), calendar);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return (isToday ? getString(R.string.today) : dateFormat.format(date))
                + (isAM ? getString(R.string.am) : getString(R.string.pm)) + " "
                + simpleDateFormat.format(date);
    }

    /**
     * 是否是今天
     */
    private static boolean isToday(Calendar today, Calendar calendar) {
        // Counts as the same day only if day of month, month and year all match.
        return today.get(Calendar.DATE) == calendar.get(Calendar.DATE) && today.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) && today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR);
    }

    /**
     * 是否上午
     */
    private static boolean isAM(Calendar calendar) {
        // Hours 0 to 11 count as AM, so 12:00 counts as PM.
        return calendar.get(Calendar.HOUR_OF_DAY) < 12;
    }

    /**
     * 发送socket广播
     * 通知
     */
    private Handler mServiceHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // Built without a Looper argument, the handler runs on the thread that constructed the
            // activity, so the broadcast, Toast and finish run there; msg.obj is the JSON string
            // from notifySelectedMember.
            String msgVal = (String) msg.obj;
            LogUtils.d("qifa", "发送socket广播:" + msgVal);
            Intent in = new Intent("action_send_msg");
            in.putExtra("msg", msgVal);
            // Only receivers registered in this process for action_send_msg get the invite, under
            // the msg extra.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
            Toast.makeText(ScheduleMeetingActivity.this, getString(R.string.schedule_success), Toast.LENGTH_LONG).show();
            // Only a successful schedule leads here, so this is where that outcome closes the
            // screen.
            finish();
        }
    };

    /**
     * Builds the invite JSON with action invite, both meeting IDs, the parties, the type, and
     * send_email and send_sms both set to 1, then queues it as a string. If a put fails, the error
     * is printed and nothing is sent.
     */
    private void notifySelectedMember(long meetingId, String meetingUuid, JSONArray parties, int type) {
        JSONObject params = new JSONObject();
        try {
            params.put("action", "invite");
            params.put("meeting_id", meetingId);
            params.put("meeting_uuid", meetingUuid);
            params.put("parties", parties);
            params.put("type", type);
            params.put("send_email", 1);
            params.put("send_sms", 1);
            String msg = params.toString();
            Message message = new Message();
            message.obj = msg;
            // Queued rather than handled at once, so the broadcast and finish run on a later turn
            // of the handler's loop.
            mServiceHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
