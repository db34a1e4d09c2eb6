/*
 * Lets the user start an instant Zoom meeting or join one by number, with video on or off, and
 * then invites the members currently selected in BaseApp. onCreate restores the two switches and a
 * saved meeting number from AppPreference. onCheckedChanged keeps the mVideoStatus and mNumStatus
 * fields and those preferences in step with the switches. A start click checks the SDK, shows a
 * progress HUD and sends the join or start request. If the SDK accepts it, one
 * MeetingServiceListener is registered that hides the HUD and, once the meeting is running,
 * broadcasts the invite; that listener is replaced on each accepted click and removed in
 * onDestroy.
 */
package com.dalvatro;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.bean.Member;
import com.dalvatro.constans.Constants;
import com.dalvatro.liuhai.StatusBarUtil;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import us.zoom.sdk.InstantMeetingOptions;
import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

public class StartMeetingActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "StartMeetingActivity";

    private View mCancelBtn;

    private TextView mEdtMeetingNo;
    private Switch mVideoSwitch;
    private Switch mNumSwitch;

    private TextView mBtnStart;

    //如果开启了摄像，那么等于true
    private boolean mVideoStatus;
    //如果打开了会议号开关，那么加入输入的会议号，否则发起即时会议
    private boolean mNumStatus;

    /**
     * Shared by the start click, which shows it, and the meeting listener, which hides it on the
     * first status change.
     */
    private KProgressHUD mKProgressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_meeting_activity);
        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);

        // Cancellable, so the back key can hide it while waiting; nothing here listens for that
        // cancel, so the request and the listener carry on.
        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        mEdtMeetingNo = findViewById(R.id.num);
        // Only prefilled here; this activity never saves an edited number back to the preference.
        String meetingNo = AppPreference.getStringValue("user_meeting_number");
        mEdtMeetingNo.setText(meetingNo);

        mVideoSwitch = findViewById(R.id.video_switch);
        // The listener is attached before setChecked so the restored value reaches mVideoStatus
        // through onCheckedChanged; that callback only fires when setChecked changes the state,
        // otherwise the field keeps its false default.
        mVideoSwitch.setOnCheckedChangeListener(this);
        mVideoSwitch.setChecked(AppPreference.getBoolean("video_switch", true));

        mNumSwitch = findViewById(R.id.num_switch);
        mNumSwitch.setOnCheckedChangeListener(this);
        // Same order as the video switch; num_switch defaults to off, which means an instant
        // meeting.
        mNumSwitch.setChecked(AppPreference.getBoolean("num_switch", false));

        mBtnStart = findViewById(R.id.btn_start);
        mBtnStart.setOnClickListener(this);
        mCancelBtn = findViewById(R.id.txt_top_cancel);
        mCancelBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_start) {
            onClickBtnStart();
        } else if (v.getId() == R.id.txt_top_cancel) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void onClickBtnStart() {
        // Trimmed but not checked for emptiness before it is sent.
        String meetingNo = mEdtMeetingNo.getText().toString().trim();
        ZoomSDK zoomSDK = ZoomSDK.getInstance();

        // Checked before the HUD is shown, so an uninitialised SDK only produces a toast and never
        // leaves the spinner up.
        if (!zoomSDK.isInitialized()) {
            Toast.makeText(this, getString(R.string.sdk_not_init), Toast.LENGTH_LONG).show();
            return;
        }

        // Guard avoids a second show call when the button is pressed while the HUD is already up.
        if (!mKProgressHUD.isShowing()) {
            mKProgressHUD.show();
        }

        MeetingService meetingService = zoomSDK.getMeetingService();
        int ret;
        // meetingNo is used only on the join branch; the instant meeting ignores the entered
        // number. Both go without video when the video switch is off.
        if (mNumStatus) {
            final JoinMeetingOptions opts = new JoinMeetingOptions();
            // Audio follows the SDK setting for connecting VoIP on join: with that setting off,
            // no_audio is true and the user joins without audio.
            opts.no_audio = !ZoomSDK.getInstance().getMeetingSettingsHelper().isAutoConnectVoIPWhenJoinMeetingEnabled();
            opts.no_video = !mVideoStatus;

            JoinMeetingParams params = new JoinMeetingParams();
            params.meetingNo = meetingNo;
            // A missing or empty saved name falls back to the device model, since
            // TextUtils.isEmpty covers both null and empty text.
            params.displayName = AppPreference.getStringValue("service_user_name");
            if (TextUtils.isEmpty(params.displayName))
                params.displayName = Build.MODEL;

            // A return of 0 counts as accepted; any other value is handled as a failure below.
            ret = meetingService.joinMeetingWithParams(this, params, opts);
        } else {
            final InstantMeetingOptions opts = new InstantMeetingOptions();
            opts.no_video = !mVideoStatus;
            ret = meetingService.startInstantMeeting(this, opts);
        }
        // A refused request brings no status change, so the HUD goes and the failure shows here.
        if (ret != 0) {
            mKProgressHUD.dismiss();
            Toast.makeText(this, getString(R.string.schedule_fail), Toast.LENGTH_LONG).show();
            return;
        }

        // 避免重复点击时注册多个监听
        if (mMeetingServiceListener != null) {
            // Removing the earlier listener keeps a single registration, so two accepted clicks do
            // not send the invite twice.
            meetingService.removeListener(mMeetingServiceListener);
        }
        mMeetingServiceListener = new MeetingServiceListener() {
            @Override
            public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode) {
                // The HUD goes on any status change, the first one included, not only when the
                // meeting is running.
                if (mKProgressHUD.isShowing()) {
                    mKProgressHUD.dismiss();
                }
                // The listener stays registered, so reaching in-meeting again calls this again;
                // after a successful send the selection is empty and callSelectedMembers returns
                // at once.
                if (meetingStatus == MeetingStatus.MEETING_STATUS_INMEETING) {
                    callSelectedMembers(meetingService);
                }
            }
        };
        meetingService.addListener(mMeetingServiceListener);
    }

    /**
     * Once the meeting runs, the colleagues picked in SelectPersonActivity are called: an invite
     * of type 1 goes out through OnlineService, and each gets the incoming-call screen. They are
     * called once.
     */
    private void callSelectedMembers(MeetingService meetingService) {
        List<Member> members = BaseApp.getSelectMember();
        // An empty selection sends nothing, which also covers a second in-meeting status after a
        // send.
        if (members.isEmpty()) {
            return;
        }
        try {
            // Parties are the members' emails in selection order; three selected members give a
            // three-element array.
            JSONArray parties = new JSONArray();
            for (Member member : members) {
                parties.put(member.email);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "invite");
            // Both ids are read from the SDK at send time, the meeting number as meeting_id and
            // the meeting ID as meeting_uuid.
            jsonObject.put("meeting_id", meetingService.getCurrentRtcMeetingNumber());
            jsonObject.put("meeting_uuid", meetingService.getCurrentRtcMeetingID());
            jsonObject.put("parties", parties);
            jsonObject.put("type", 1);
            // The JSON text travels as the msg extra of an action_send_msg broadcast, delivered
            // through LocalBroadcastManager only inside this app process to receivers registered
            // for that action.
            Intent intent = new Intent("action_send_msg");
            intent.putExtra("msg", jsonObject.toString());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            // Cleared only after the broadcast; if building the JSON throws, the selection stays
            // and a later in-meeting status tries again.
            BaseApp.setSelectMember(new ArrayList<Member>());
        } catch (Exception e) {
            // Errors from building the JSON are logged and swallowed, so the activity carries on.
            LogUtils.e(TAG, e);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, the cancel button included, so leaving uses these animations.
        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both switches share this callback; each change updates its field and is saved at once so
        // the next onCreate restores it.
        int id = buttonView.getId();
        if (id == R.id.video_switch) {
            mVideoStatus = isChecked;
            AppPreference.setBoolean("video_switch", isChecked);
        } else if (id == R.id.num_switch) {
            mNumStatus = isChecked;
            AppPreference.setBoolean("num_switch", isChecked);
        }
    }

    //会议状态监听
    MeetingServiceListener mMeetingServiceListener;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The anonymous listener holds a reference to this activity, so it is removed here to keep
        // the SDK from holding a destroyed activity.
        if (mMeetingServiceListener != null) {
            MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
            meetingService.removeListener(mMeetingServiceListener);
        }
    }
}
