/*
 * onCreate fills the password field and four switches from the passed bean, where a value of 1
 * means on. save builds the request from the current controls and posts it, and the callback comes
 * back on an OkHttp thread. showResult moves to the UI thread, dismisses the progress HUD, and
 * then either announces the change and closes or shows a failure toast. A missing bean closes the
 * screen before any view is built.
 */
package com.dalvatro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.bean.BaseEvent;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.constans.Constants;
import com.dalvatro.liuhai.StatusBarUtil;
import com.dalvatro.service.OnlineService;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Edits the personal meeting passed in "key_person_meeting_data" (a ResultBean from
 * SettingFragment): password and four switches, saved to the app server with
 * updatePersonalMeeting. On success BaseEvent 3 makes SettingFragment reload it.
 */
public class PersonMeetingSettingActivity extends Activity {

    private EditText mPasswordEt;
    private Switch mHostVideoSt;
    private Switch mParticipantVideoSt;
    private Switch mJoinBeforeHostSt;
    private Switch mEnforceLoginSt;
    private KProgressHUD mKProgressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResultBean bean = (ResultBean) getIntent().getSerializableExtra("key_person_meeting_data");
        // With no bean there is nothing to edit, so the screen closes before inflating its layout,
        // and the HUD is never created.
        if (bean == null) {
            Toast.makeText(this, getString(R.string.schedule_fail), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_person_meeting_setting);
        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);

        // Built once and reused by save. It is cancellable, so the user can hide it while the
        // request runs; the reply is still handled afterwards.
        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.saving))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        findViewById(R.id.txt_top_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.txt_top_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        ((TextView) findViewById(R.id.person_meeting_number)).setText("" + bean.meeting_id);
        mPasswordEt = findViewById(R.id.password);
        mPasswordEt.setText(bean.password);
        mHostVideoSt = findViewById(R.id.host_video_switch);
        // Each switch is on only when its value is exactly 1; 0 or any other value leaves it off.
        mHostVideoSt.setChecked(bean.host_video == 1);
        mParticipantVideoSt = findViewById(R.id.participant_video_switch);
        mParticipantVideoSt.setChecked(bean.participant_video == 1);
        mJoinBeforeHostSt = findViewById(R.id.join_before_host_switch);
        mJoinBeforeHostSt.setChecked(bean.join_before_host == 1);
        mEnforceLoginSt = findViewById(R.id.enforce_login_switch);
        mEnforceLoginSt.setChecked(bean.enforce_login == 1);
    }

    /**
     * Posts updatePersonalMeeting through OnlineService.post.
     */
    private void save() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "updatePersonalMeeting");
            // The account is the stored user_name, the same key OnlineService uses to open its
            // socket.
            jsonObject.put("email", AppPreference.getStringValue("user_name"));
            // Trimmed, so spaces around the password are never saved.
            jsonObject.put("password", mPasswordEt.getText().toString().trim());
            // Switches are sent back as 1 or 0, the same encoding onCreate reads.
            jsonObject.put("host_video", mHostVideoSt.isChecked() ? 1 : 0);
            jsonObject.put("participant_video", mParticipantVideoSt.isChecked() ? 1 : 0);
            jsonObject.put("join_before_host", mJoinBeforeHostSt.isChecked() ? 1 : 0);
            jsonObject.put("enforce_login", mEnforceLoginSt.isChecked() ? 1 : 0);
            // Shown just before the request is queued. Every outcome, including the exception path
            // below, ends in showResult, which dismisses it.
            mKProgressHUD.show();
            OnlineService.post(jsonObject.toString(), new OnlineService.ResultCallback() {
                @Override
                public void onResult(ResultBean resultBean) {
                    showResult(resultBean);
                }
            });
        } catch (Exception e) {
            // A JSON or posting error is treated like a failed reply: the HUD is dismissed and the
            // failure toast appears.
            LogUtils.e("qifa", e);
            showResult(null);
        }
    }

    /**
     * On the UI thread: code 0 tells SettingFragment and closes; anything else shows the failure.
     */
    private void showResult(final ResultBean resultBean) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reply can arrive after the user has left; this check stops the toast and the
                // event from coming out of a closing screen.
                if (isFinishing()) {
                    return;
                }
                mKProgressHUD.dismiss();
                // Only code 0 is success. A null bean (network or parse failure) or any other code
                // shows edit_fail and keeps the screen open, so the user can try again.
                if (resultBean != null && resultBean.code == 0) {
                    // Posted before finish, so listeners reload the meeting as soon as this screen
                    // goes away.
                    EventBus.getDefault().post(new BaseEvent(3, "personal_meeting_changed"));
                    Toast.makeText(PersonMeetingSettingActivity.this, getString(R.string.edit_success), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(PersonMeetingSettingActivity.this, getString(R.string.edit_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate returned early for a missing bean; dismissing here keeps the HUD from
        // outliving the window.
        if (mKProgressHUD != null) {
            mKProgressHUD.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
    }
}
