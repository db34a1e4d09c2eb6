/*
 * Signs a user in with an email and password through the Zoom SDK and, on success, looks up the
 * account's personal meeting. A tap on login calls loginWithZoom, and the result arrives in
 * onZoomSDKLoginResult. That callback reaches this screen only while it is resumed, because the
 * authentication listener is added in onResume and removed in onPause. On success the screen saves
 * the user name, broadcasts login_success locally, asks the pre-meeting service for the meeting
 * list and opens MainActivity as a fresh task; onListMeeting then stores the personal meeting's
 * number and ID. m_bIsDoLogin blocks a second tap until a result or an early failure clears it.
 */
package com.dalvatro;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.utils.AlarmUtil;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import java.util.List;

import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.PreMeetingService;
import us.zoom.sdk.PreMeetingServiceListener;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKAuthenticationListener;

public class LoginActivity extends Activity implements ZoomSDKAuthenticationListener, View.OnClickListener, PreMeetingServiceListener {
    private EditText mEdtUserName;
    private EditText mEdtPassword;
    private TextView mBtnLogin;
    private View mCancelBtn;
    private boolean m_bIsDoLogin = false;
    private KProgressHUD mKProgressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        mEdtUserName = findViewById(R.id.userName);
        mEdtPassword = findViewById(R.id.password);
        mEdtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // Saved after a successful login. When present, focus moves to the password field so only
        // that needs typing.
        String userName = AppPreference.getStringValue("user_name");
        if (!TextUtils.isEmpty(userName)) {
            mEdtUserName.setText(userName);
            mEdtPassword.requestFocus();
        }
        mBtnLogin = findViewById(R.id.btnLogin);
        mBtnLogin.setOnClickListener(this);
        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.login_loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        mCancelBtn = findViewById(R.id.txt_top_cancel);
        mCancelBtn.setOnClickListener(this);
        TextView mPrivacy = findViewById(R.id.privacy_url);
        mPrivacy.setOnClickListener(this);
        findViewById(R.id.privacy_url_parent).setVisibility(View.GONE);
    }

    /**
     * @return true :华为手机，false:其他手机
     */
    public static boolean isEMUI() {
        // Compares Build.MANUFACTURER case-insensitively, so any letter case of the name matches.
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //注册 SDK身份认证回调
        ZoomSDK zoomSDK = ZoomSDK.getInstance();
        if (zoomSDK.isInitialized()) {
            zoomSDK.addAuthenticationListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 解注册 SDK身份认证回调
        ZoomSDK zoomSDK = ZoomSDK.getInstance();
        if (zoomSDK.isInitialized()) {
            zoomSDK.removeAuthenticationListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnLogin) {
            onClickBtnLogin(v);
        } else if (v.getId() == R.id.txt_top_cancel) {
            finish();
        } else if (v.getId() == R.id.privacy_url) {
            Intent intent = new Intent(this, PermissionActivity.class);
            startActivity(intent);

        }
    }

    private void onClickBtnLogin(View view) {
        if (m_bIsDoLogin)
            return;

        m_bIsDoLogin = true;

        String userName = mEdtUserName.getText().toString().trim();
        String password = mEdtPassword.getText().toString().trim();

        if (userName.length() == 0 || password.length() == 0) {
            AlarmUtil.showToast(this, mBtnLogin, getString(R.string.input_email_pwd), Toast.LENGTH_LONG);
            m_bIsDoLogin = false;
            return;
        }
        // A nonzero return means the request did not start, so no result callback is expected and
        // the guard is cleared here. A return of 0 leaves the guard set until onZoomSDKLoginResult
        // clears it.
        int ret = ZoomSDK.getInstance().loginWithZoom(userName, password);
        if (ret != 0) {
            AlarmUtil.showToast(this, mBtnLogin, getString(R.string.sdk_not_init), Toast.LENGTH_LONG);
            m_bIsDoLogin = false;
        }

    }

    @Override
    public void onZoomSDKLoginResult(long result) {
        if (mKProgressHUD.isShowing()) {
            mKProgressHUD.dismiss();
        }
        // 0 means success; any other code keeps the user on this screen with an error toast.
        if (result == 0L) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("login_success"));
            // Read back in onCreate to prefill the user name field next time.
            AppPreference.setStringValue("user_name", mEdtUserName.getText().toString().trim());
            ZoomSDK zoomSDK = ZoomSDK.getInstance();
            if (zoomSDK.isInitialized()) {
                PreMeetingService preMeetingService = zoomSDK.getPreMeetingService();
                // The meeting list comes back in onListMeeting, which stores the personal meeting
                // and then removes this listener.
                preMeetingService.listMeeting();
                preMeetingService.addListener(this);
            }

            AlarmUtil.showToast(this, mBtnLogin, getString(R.string.login_sucess), Toast.LENGTH_SHORT);

            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK drops every activity below, so pressing back from
            // MainActivity does not return to this login screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("isEnter", true);
            startActivity(intent);
            finish();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 1019: account is locked
                    if (result == 1019L) {
                        AlarmUtil.showToast(LoginActivity.this, mBtnLogin, getString(R.string.account_is_locked), Toast.LENGTH_SHORT);
                    } else {
                        AlarmUtil.showToast(LoginActivity.this, mBtnLogin, getString(R.string.name_pwd_error), Toast.LENGTH_SHORT);
                    }
                }
            });
        }

        // Cleared on both outcomes so a failed login can be retried.
        m_bIsDoLogin = false;
    }

    @Override
    public void onZoomSDKLogoutResult(long result) {
        // As with login, 0 means the logout succeeded; any other code shows the failure toast.
        if (result == 0) {
            AlarmUtil.showToast(this, mBtnLogin, getString(R.string.logout_sucess), Toast.LENGTH_SHORT);
        } else {
            AlarmUtil.showToast(this, mBtnLogin, getString(R.string.logout_fail), Toast.LENGTH_SHORT);
        }

    }

    @Override
    public void onZoomIdentityExpired() {

    }

    @Override
    public void onZoomAuthIdentityExpired() {

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away so the progress dialog does not outlive this
        // screen.
        if (mKProgressHUD != null) {
            mKProgressHUD.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onListMeeting(int errorCode, List<Long> id) {
        ZoomSDK zoomSDK = ZoomSDK.getInstance();
        if (zoomSDK.isInitialized()) {
            PreMeetingService preMeetingService = zoomSDK.getPreMeetingService();
            if (preMeetingService != null) {
                for (Long myID : id) {
                    LogUtils.d("qifa", "id:" + myID);
                    MeetingItem item = preMeetingService.getMeetingItemByUniqueId(myID);
                    // Only the first personal meeting in the returned order is kept; its number is
                    // stored as a string and its unique ID as a long. If none of the meetings is
                    // personal, any previously saved values stay.
                    if (item.isPersonalMeeting()) {
                        AppPreference.setStringValue("user_meeting_number", "" + item.getMeetingNumber());
                        AppPreference.setLongValue("user_meeting_id", myID);
                        break;
                    }
                }
                // Registered at sign-in for this one list only; the screen has finished since.
                preMeetingService.removeListener(this);
            }
        }

    }

    @Override
    public void onScheduleMeeting(int errorCode, long ScheduleID) {

    }

    @Override
    public void onUpdateMeeting(int errorCode, long id) {

    }

    @Override
    public void onDeleteMeeting(int i) {

    }

}
