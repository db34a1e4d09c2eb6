/*
 * Three switches mirror the meeting SDK's join settings. onCreate copies each current value from
 * the shared MeetingSettingsHelper into its switch, and onCheckedChanged writes any later toggle
 * straight back. MainActivity reads the auto-connect value when it joins from a notification.
 */
package com.dalvatro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.dalvatro.constans.Constants;
import com.dalvatro.liuhai.StatusBarUtil;

import us.zoom.sdk.MeetingSettingsHelper;
import us.zoom.sdk.ZoomSDK;

/**
 * The join settings kept by the meeting SDK: auto-connect audio, mute my microphone and turn
 * off my video. Each switch writes its setting the moment it changes.
 */
public class PreferenceActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    private MeetingSettingsHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);
        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);
        findViewById(R.id.txt_top_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Kept in a field so the listener writes through the same helper the values were read
        // from.
        mHelper = ZoomSDK.getInstance().getMeetingSettingsHelper();
        initSwitch(R.id.auto_connect_audio_switch, mHelper.isAutoConnectVoIPWhenJoinMeetingEnabled());
        initSwitch(R.id.mute_mic_switch, mHelper.isMuteMyMicrophoneWhenJoinMeetingEnabled());
        initSwitch(R.id.turn_off_video_switch, mHelper.isTurnOffMyVideoWhenJoinMeetingEnabled());
    }

    // The state is set before the listener, so filling it in writes nothing back.
    private void initSwitch(int id, boolean checked) {
        Switch sw = findViewById(id);
        sw.setChecked(checked);
        sw.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switches are told apart by view id; any other id does nothing.
        int id = buttonView.getId();
        if (id == R.id.auto_connect_audio_switch) {
            mHelper.setAutoConnectVoIPWhenJoinMeeting(isChecked);
        } else if (id == R.id.mute_mic_switch) {
            mHelper.setMuteMyMicrophoneWhenJoinMeeting(isChecked);
        } else if (id == R.id.turn_off_video_switch) {
            mHelper.setTurnOffMyVideoWhenJoinMeeting(isChecked);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish() for the bottom_to_top exit animation to apply.
        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
    }
}
