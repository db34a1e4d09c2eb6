/*
 * Checks the meeting SDK sign-in first; when signed out it hands over to LoginActivity and stops.
 * Otherwise both tab fragments are added once to one container and toggled with show and hide. The
 * privacy dialog appears on a first run, OnlineService starts when the intent asks for it, and a
 * notification intent joins a meeting, whether it arrives at launch or later through onNewIntent.
 * From onCreate until onDestroy the activity listens on EventBus for sign-out results.
 */
package com.dalvatro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dalvatro.bean.BaseEvent;
import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.service.OnlineService;
import com.dalvatro.utils.AppPreference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.ZoomSDK;

/**
 * The launcher: the meeting and settings tabs, shown and hidden so that each keeps its state.
 * Without a signed-in account it opens LoginActivity instead.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both fragments live as long as the activity; onClick only changes which one is visible.
     */
    private Fragment mMeetingFragment;
    private Fragment mSettingFragment;
    private TextView mMeetingTab;
    private TextView mSettingTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView means the views, the fragments and the EventBus
        // registration below never exist on this path.
        if (!ZoomSDK.getInstance().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        EventBus.getDefault().register(this);
        mMeetingTab = findViewById(R.id.tab_meeting);
        mSettingTab = findViewById(R.id.tab_setting);
        mMeetingTab.setOnClickListener(this);
        mSettingTab.setOnClickListener(this);
        mMeetingFragment = new MeetingFragment();
        mSettingFragment = new SettingFragment();
        // commitNow applies the adds at once, so the settings fragment is already hidden when the
        // tab selection below is set.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, mMeetingFragment)
                .add(R.id.container, mSettingFragment)
                .hide(mSettingFragment)
                .commitNow();
        mMeetingTab.setSelected(true);

        // The key defaults to true, so the dialog keeps showing until first_run is stored as
        // false; this activity never writes it.
        if (AppPreference.getBoolean("first_run", true)) {
            PrivacyDialogFragment.newInstance().show(getSupportFragmentManager(), "privacy");
        }
        // Only an intent carrying isEnter=true starts the socket service; a plain launcher start
        // does not.
        if (getIntent().getBooleanExtra("isEnter", false)) {
            startService(new Intent(this, OnlineService.class));
        }
        joinFromNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        joinFromNotification(intent);
    }

    @Override
    public void onClick(View v) {
        // Any view other than the meeting tab counts as the settings tab. For example, tapping
        // settings shows mSettingFragment, hides mMeetingFragment and selects only mSettingTab.
        boolean meeting = v.getId() == R.id.tab_meeting;
        getSupportFragmentManager().beginTransaction()
                .show(meeting ? mMeetingFragment : mSettingFragment)
                .hide(meeting ? mSettingFragment : mMeetingFragment)
                .commit();
        mMeetingTab.setSelected(meeting);
        mSettingTab.setSelected(!meeting);
    }

    /**
     * A tap on the meeting notification joins the meeting that it carries under "data".
     */
    private void joinFromNotification(Intent intent) {
        // Only the NOTIFICATION action joins; an intent with any other action, or with none,
        // returns here.
        if (!"com.dalvatro.NOTIFICATION".equals(intent.getAction())) {
            return;
        }
        MeetingMemberBean bean = (MeetingMemberBean) intent.getSerializableExtra("data");
        if (bean == null) {
            return;
        }
        JoinMeetingParams params = new JoinMeetingParams();
        // The numeric meeting_id is turned into text by concatenation.
        params.meetingNo = bean.meeting_id + "";
        if (!TextUtils.isEmpty(bean.password)) {
            params.password = bean.password;
        }
        // Uses the name stored by OnlineService after login, and falls back to the device model
        // when that name is empty or unset.
        params.displayName = AppPreference.getStringValue("service_user_name");
        if (TextUtils.isEmpty(params.displayName)) {
            params.displayName = Build.MODEL;
        }
        JoinMeetingOptions opts = new JoinMeetingOptions();
        // Audio is skipped on join exactly when the auto-connect setting, changed in
        // PreferenceActivity, is off.
        opts.no_audio = !ZoomSDK.getInstance().getMeetingSettingsHelper().isAutoConnectVoIPWhenJoinMeetingEnabled();
        ZoomSDK.getInstance().getMeetingService().joinMeetingWithParams(this, params, opts);
    }

    /**
     * Sign out: 1 went through, back to sign-in; 2 failed, with the code as message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogout(BaseEvent event) {
        // Event codes other than 1 and 2 are ignored here.
        if (event.getEvent() == 1) {
            stopService(new Intent(this, OnlineService.class));
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (event.getEvent() == 2) {
            Toast.makeText(this, getString(R.string.logout_fail) + " " + event.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps sign-out events from reaching a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
