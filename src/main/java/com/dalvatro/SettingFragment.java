/*
 * Shows the signed-in account on a settings tab and lets the user open the about, preference and
 * personal-meeting screens, join their personal meeting, or log out. Account fields come from
 * AppPreference, while the personal meeting number is fetched from the server with an encoded
 * OkHttp POST. The decoded reply is kept in mResultBean, its meeting id is written back to the
 * "user_meeting_number" preference, and the whole bean is handed to the edit screen. The ZoomSDK
 * logout result is turned into an EventBus event, and an incoming event with code 3 triggers a
 * fresh fetch. The view is built in onCreateView, refreshed whenever the tab is unhidden, and its
 * listeners are released in onDestroy.
 */
package com.dalvatro;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.bean.BaseEvent;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.service.OnlineService;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKAuthenticationListener;

/**
 * Acts as an SDK authentication listener so that the logout started by the logout button reports
 * back through onZoomSDKLogoutResult.
 */
public class SettingFragment extends Fragment implements View.OnClickListener, ZoomSDKAuthenticationListener {

    private View mEditPersonLayout;

    /**
     * Listener for the meeting joined from the personal-number row, kept in a field so the next
     * tap and onDestroy can remove it.
     */
    MeetingServiceListener mMeetingServiceListener;

    private TextView mPersonNumber;

    private TextView mFirstName;

    private TextView mFullName;

    private TextView mEmail;

    private View mPersonNumberLayout;

    private KProgressHUD mKProgressHUD;

    /**
     * Last parsed server reply, null until a fetch has been parsed, and passed as an extra to the
     * personal-meeting edit screen.
     */
    private ResultBean mResultBean;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets personalMeetingChanged receive events; paired with the unregister call in
        // onDestroy.
        EventBus.getDefault().register(this);
        final View view = inflater.inflate(R.layout.fragment_setting, container, false);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.preference).setOnClickListener(this);
        mEditPersonLayout = view.findViewById(R.id.person_number_edit);
        mEditPersonLayout.setOnClickListener(this);
        mPersonNumberLayout = view.findViewById(R.id.person_number);
        mPersonNumberLayout.setOnClickListener(this);
        mFirstName = view.findViewById(R.id.first_name);
        mFullName = view.findViewById(R.id.full_name);
        mEmail = view.findViewById(R.id.user_email);
        mPersonNumber = view.findViewById(R.id.tv_person_number);


        // The listener is only added when the SDK is already initialized, so without that the
        // logout result never reaches this fragment.
        ZoomSDK zoom = ZoomSDK.getInstance();
        if (zoom.isInitialized()) {
            zoom.addAuthenticationListener(this);
        }
        mKProgressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.logouting))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        view.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false return means the logout could not be started, so the user gets a toast
                // and the spinner is closed; on true, the outcome arrives later in
                // onZoomSDKLogoutResult.
                boolean loggingOut = ZoomSDK.getInstance().logoutZoom();
                if (!loggingOut) {
                    Toast.makeText(getActivity(), getString(R.string.sdk_not_init), Toast.LENGTH_LONG).show();
                    if (mKProgressHUD.isShowing()) {
                        mKProgressHUD.dismiss();
                    }
                }
            }
        });
        // Fills the account fields from stored values, then starts the fetch that keeps the edit
        // row disabled until a reply arrives.
        showAccount();
        getApiPersonalMeeting();
        return view;
    }

    /**
     * The names come with the server's greeting to OnlineService, which may arrive after this tab
     * is built, so they are shown again each time the tab shows.
     */
    private void showAccount() {
        mFirstName.setText(AppPreference.getStringValue("user_first_name"));
        // Last name is joined directly to first name with no separator, so "Li" and "Wei" show as
        // "LiWei".
        mFullName.setText(AppPreference.getStringValue("user_last_name") + AppPreference.getStringValue("user_first_name"));
        // The stored login name is shown through filterString, so an address appears with part of
        // it masked.
        mEmail.setText(filterString(AppPreference.getStringValue("user_name")));
        mPersonNumber.setText(AppPreference.getStringValue("user_meeting_number"));
    }

    public String filterString(String data) {
        // 字符串长度小于5不处理
        if (data.length() < 5) {
            return data;
        }
        int i = data.indexOf("@");
        int x = i - 3;
        if (x < 0) {
            x = 0;
        }

        // @ 前不足4个字符时整段替换为***
        if (i <= 3) {
            return "***" + data.substring(i);
        }
        StringBuffer buffer = new StringBuffer(data);
        buffer.replace(x, x + 3, "***");
        return buffer.toString();
    }

    @Override
    public void onClick(View v) {


        if (v.getId() == R.id.profile) {
            // 个人资料暂无操作
        } else if (v.getId() == R.id.about) {
            Intent i = new Intent(getActivity(), AboutActivity.class);
            startActivity(i);
        } else if (v.getId() == R.id.preference) {
            Intent i = new Intent(getActivity(), PreferenceActivity.class);
            startActivity(i);
        } else if (v.getId() == R.id.person_number_edit) {
            // mResultBean is null here until a fetch has been parsed, and the row is only set
            // enabled again in a successful reply.
            Intent intent = new Intent(getActivity(), PersonMeetingSettingActivity.class);
            intent.putExtra("key_person_meeting_data", mResultBean);
            startActivity(intent);
        } else if (v.getId() == R.id.person_number) {
            // Nothing is joined until a meeting number has been stored, for example by an earlier
            // fetch.
            if (TextUtils.isEmpty(AppPreference.getStringValue("user_meeting_number"))) {
                return;
            }
            try {
                JoinMeetingOptions opts = new JoinMeetingOptions();
                if (null != ZoomSDK.getInstance().getMeetingSettingsHelper()) {
                    // When the settings helper exists, joining without audio is the inverse of the
                    // auto-connect VoIP setting.
                    opts.no_audio = !ZoomSDK.getInstance().getMeetingSettingsHelper().isAutoConnectVoIPWhenJoinMeetingEnabled();
                }
                JoinMeetingParams params = new JoinMeetingParams();
                params.meetingNo = AppPreference.getStringValue("user_meeting_number");
                // 更改入会名称
                params.displayName = AppPreference.getStringValue("service_user_name");
                if (TextUtils.isEmpty(params.displayName)) {
                    // Falls back to the device model as the in-meeting name when no service user
                    // name is stored.
                    params.displayName = Build.MODEL;
                }
                if (null != ZoomSDK.getInstance().getMeetingService()) {
                    ZoomSDK.getInstance().getMeetingService().joinMeetingWithParams(getActivity(), params, opts);
                    // The previous tap's listener goes first, so only one stays registered.
                    ZoomSDK.getInstance().getMeetingService().removeListener(mMeetingServiceListener);
                    mMeetingServiceListener = new MeetingServiceListener() {
                        @Override
                        public void onMeetingStatusChanged(MeetingStatus status, int errorCode, int internalCode) {
                            // The status listener only closes the spinner; the in-meeting case
                            // does nothing more.
                            if (mKProgressHUD.isShowing()) {
                                mKProgressHUD.dismiss();
                            }
                            switch (status) {
                                case MEETING_STATUS_INMEETING:
                                    break;
                            }
                        }
                    };
                    ZoomSDK.getInstance().getMeetingService().addListener(mMeetingServiceListener);
                }
            } catch (Exception e) {
                // Any exception while joining is only logged, so the tap then has no visible
                // effect.
                LogUtils.e("qifa", e);
            }
        }
    }

    @Override
    public void onZoomSDKLoginResult(long result) {
    }

    @Override
    public void onZoomSDKLogoutResult(long result) {
        // Result 0 posts event 1 with "close"; any other result posts event 2 carrying the result
        // as text, so a result of 3 becomes "3".
        if (result == 0) {
            EventBus.getDefault().post(new BaseEvent(1, "close"));
        } else {
            EventBus.getDefault().post(new BaseEvent(2, "" + result));
        }
    }


    @Override
    public void onZoomIdentityExpired() {
    }

    @Override
    public void onZoomAuthIdentityExpired() {
    }

    /**
     * Runs on the main thread; only code 3 starts a new fetch, and other codes, including the 1
     * and 2 this class posts itself, are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void personalMeetingChanged(BaseEvent event) {
        if (event.getEvent() == 3) {
            getApiPersonalMeeting();
        }
    }

    @Override
    public void onDestroy() {
        if (null != mKProgressHUD) {
            mKProgressHUD.dismiss();
        }
        EventBus.getDefault().unregister(this);
        ZoomSDK zoomSDK = ZoomSDK.getInstance();
        // The meeting listener and the authentication listener are only removed when the SDK is
        // initialized and a meeting service exists.
        if (ZoomSDK.getInstance().getMeetingService() != null && zoomSDK.isInitialized()) {
            if (null != mMeetingServiceListener
                    && null != ZoomSDK.getInstance().getMeetingService()) {
                ZoomSDK.getInstance().getMeetingService().removeListener(mMeetingServiceListener);
            }
            zoomSDK.removeAuthenticationListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on show and hide transitions, so becoming visible repeats the display and fetch
        // that onCreateView did.
        if (!hidden) {
            showAccount();
            getApiPersonalMeeting();
        }
    }

    /**
     * Disables the edit row first; only a successful reply enables it again. The body is the JSON
     * {"action":"getApiPersonalMeeting","email":...} passed through OnlineService.getEncodeString,
     * then URL-encoded and posted as text/plain to OnlineService.getBaseUrl(); the reply is
     * decoded with getdecodeString and parsed into ResultBean.
     */
    private void getApiPersonalMeeting() {
        mEditPersonLayout.setEnabled(false);
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = null;
        try {
            String email = AppPreference.getStringValue("user_name");
            JSONObject obj = new JSONObject();
            obj.put("action", "getApiPersonalMeeting");
            // Re-reads the email's default-charset bytes as UTF-8, which leaves the text unchanged
            // when the platform default is UTF-8.
            obj.put("email", new String(email.getBytes(), "UTF-8"));
            String post_str = OnlineService.getEncodeString(obj.toString());
            String content = URLEncoder.encode(post_str, "UTF-8");
            // An empty encoded string means no request is sent and the edit row stays disabled.
            if (TextUtils.isEmpty(content)) {
                return;
            }
            requestBody = RequestBody.create(MediaType.parse("text/plain"), content);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("qifa", e);
        }
        // requestBody is still null when building it threw, and then no request is made.
        if (null == requestBody) {
            return;
        }
        Request request = new Request.Builder()
                .url(OnlineService.getBaseUrl())
                .post(requestBody)
                .addHeader("Content-type", "text/plain")
                .build();
        // enqueue runs the call on OkHttp's own threads, so both callbacks post their view changes
        // back to the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {

                LogUtils.d("qifa", "onFailure: " + e.getMessage());
                // Runs on the OkHttp worker thread; the failure path makes both personal-meeting
                // entries unclickable until a later request succeeds. Once the screen is gone
                // (no activity), there is nothing to update.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mKProgressHUD.dismiss();
                        mPersonNumberLayout.setClickable(false);
                        mEditPersonLayout.setClickable(false);
                        Toast.makeText(activity, activity.getString(R.string.schedule_fail), Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) {
                try {

                    // string() reads the whole body and closes it.
                    String data = response.body().string();
                    String result = OnlineService.getdecodeString(data);
                    LogUtils.d("qifa", "onResponse: " + result);
                    // Assigned on the worker thread before the posted runnable reads it on the UI
                    // thread.
                    mResultBean = JSON.parseObject(result, ResultBean.class);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A meeting_id of 0 leaves the displayed number as it was, while "0"
                            // is still stored in the preference on the next line.
                            if (0 != mResultBean.meeting_id) {
                                mPersonNumber.setText("" + mResultBean.meeting_id);
                            }
                            AppPreference.setStringValue("user_meeting_number", "" + mResultBean.meeting_id);
                            // Both rows become clickable again, undoing what onFailure does, and
                            // the edit row disabled at the start of the fetch is enabled.
                            mPersonNumberLayout.setClickable(true);
                            mEditPersonLayout.setClickable(true);
                            mEditPersonLayout.setEnabled(true);
                        }
                    });
                    LogUtils.d("qifa", "getApiPersonalMeeting: " + mResultBean);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e("qifa", e);
                    // A reply that can't be read is a failed request.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }
}
