/*
 * Shows a ringing incoming-call screen that lets the user join or decline a meeting through the
 * Zoom SDK's MeetingService. onCreate reads the flag and a serialized bean from the intent, fills
 * the labels, starts the shared static MediaPlayer and arms a close timer. The accept handler
 * builds JoinMeetingParams from that bean and registers a MeetingServiceListener, kept in
 * mMeetingServiceListener so onDestroy can remove it. For a scheduled meeting, the first
 * connecting status sends a one-time "start" JSON message, which mServiceHandler turns into a
 * local "action_send_msg" broadcast.
 */
package com.dalvatro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.constans.Constants;
import com.dalvatro.liuhai.StatusBarUtil;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import org.json.JSONObject;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

/**
 * 来电界面
 * Incoming-call screen. Flag 0 means an invite to a meeting already running; any other flag
 * means a scheduled meeting is starting. Ringing and the screen both end on accept, reject,
 * pause or a 30 s timeout.
 */
public class CallComingActivity extends AppCompatActivity {
    private TextView mReject;
    private TextView mAccept, mTopicTv;
    /**
     * Static, so it is shared by all instances. Each playVoice call releases the previous player
     * and replaces the reference, so stopVoice only reaches the player created most recently.
     */
    private static MediaPlayer mediaPlayer;//播放咚咚咚

    private int mFromFlag;//0，呼叫加入；其他，定时会议加入
    /**
     * Set only when the flag is not 0; its meeting_uuid also serves as the preference key that
     * records whether the start notice was already sent.
     */
    private MeetingMemberBean mMeetingItem;
    /**
     * Set only when the flag is 0; supplies host_name, meeting_id and password for the invite.
     */
    private ResultBean data;
    private KProgressHUD mKProgressHUD;
    /**
     * The listener last registered with MeetingService; each accept tap that joins replaces it,
     * and onDestroy removes whichever one is current.
     */
    MeetingServiceListener mMeetingServiceListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_coming);
        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);

        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        mReject = findViewById(R.id.reject);
        mAccept = findViewById(R.id.btnAccept);
        mTopicTv = findViewById(R.id.topic);
        // A missing extra reads as 0, so the intent is then treated as a call invite and must
        // carry a ResultBean under "data".
        mFromFlag = getIntent().getIntExtra("flag", 0);
        // Posted on the topic view, so it runs on the main thread 30000 ms after creation,
        // whatever the user has done by then.
        mTopicTv.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopVoice();
                finish();
            }
        }, 30000);
        if (mFromFlag == 0) {
            // Both branches read the same "data" key but cast it to different bean types, so the
            // flag and the extra's type must agree or the cast throws.
            data = (ResultBean) getIntent().getSerializableExtra("data");
            mTopicTv.setText(data.host_name + getString(R.string.meeting_calling));
            mReject.setText(R.string.call_reject);
            mAccept.setText(R.string.call_accept);
            playVoice(this);
        } else {
            mMeetingItem = (MeetingMemberBean) getIntent().getSerializableExtra("data");
            mTopicTv.setText(mMeetingItem.topic + getString(R.string.meeting_start_join_now));
            playVoice(this);
            mReject.setText(R.string.meeting_temp_no_join);
            mAccept.setText(R.string.meeting_join);
        }

        mReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopVoice();
                finish();
            }
        });

        mAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mFromFlag == 0) {//立即加入
                    if (!mKProgressHUD.isShowing()) mKProgressHUD.show();
                    JoinMeetingParams params = new JoinMeetingParams();
                    // Concatenating with "" turns the numeric meeting id into the string the SDK
                    // expects.
                    params.meetingNo = data.meeting_id + "";
                    // An empty or null password leaves the params field untouched, so no password
                    // is sent.
                    if (!TextUtils.isEmpty(data.password)) {
                        params.password = data.password;
                    }
                    params.displayName = AppPreference.getStringValue("service_user_name");
                    MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
                    MeetingStatus status = meetingService.getMeetingStatus();
                    // If the SDK is already in a meeting that waits for the host, the existing
                    // meeting is brought back instead of a new join, and the HUD is dismissed at
                    // once because no status callback is awaited.
                    if (status == MeetingStatus.MEETING_STATUS_WAITINGFORHOST) {
                        mKProgressHUD.dismiss();
                        meetingService.resumeCurrentMeeting();
                    } else {
                        JoinMeetingOptions opts = new JoinMeetingOptions();
                        // The join is requested before the listener is added, and this listener
                        // only handles the wait-for-host status.
                        meetingService.joinMeetingWithParams(CallComingActivity.this, params, opts);
                        meetingService.addListener(mMeetingServiceListener = new MeetingServiceListener() {
                            @Override
                            public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode) {
                                if (mKProgressHUD.isShowing()) mKProgressHUD.dismiss();
                                switch (meetingStatus) {
                                    case MEETING_STATUS_WAITINGFORHOST:
                                        // On wait-for-host the listener leaves the meeting, shows
                                        // the wait-for-host toast through runOnUiThread and
                                        // unregisters itself.
                                        meetingService.leaveCurrentMeeting(true);
                                        CallComingActivity.this.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(CallComingActivity.this, "请等待主持人加入", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        meetingService.removeListener(mMeetingServiceListener);
                                        break;
                                }
                            }
                        });
                    }
                    // This branch stops ringing and closes the screen right after the request, so
                    // its listener stays registered only until onDestroy removes it.
                    stopVoice();
                    finish();
                } else {//定时会议加入
                    if (!mKProgressHUD.isShowing()) mKProgressHUD.show();
                    JoinMeetingParams params = new JoinMeetingParams();
                    params.meetingNo = mMeetingItem.meeting_id + "";
                    if (!TextUtils.isEmpty(mMeetingItem.password)) {
                        params.password = mMeetingItem.password;
                    }
                    params.displayName = AppPreference.getStringValue("service_user_name");
                    MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
                    JoinMeetingOptions opts = new JoinMeetingOptions();
                    meetingService.joinMeetingWithParams(CallComingActivity.this, params, opts);
                    // A second tap replaces the first tap's listener.
                    meetingService.removeListener(mMeetingServiceListener);
                    meetingService.addListener(mMeetingServiceListener = new MeetingServiceListener() {
                        @Override
                        public void onMeetingStatusChanged(final MeetingStatus meetingStatus, int errorCode, int internalErrorCode) {
                            if (mKProgressHUD.isShowing()) mKProgressHUD.dismiss();
                            // Read on every callback; a missing key counts as true, so only the
                            // first connecting status for a meeting uuid sends the start notice,
                            // after which false is stored.
                            boolean isStart = AppPreference.getBoolean(mMeetingItem.meeting_uuid,true);
                            switch (meetingStatus) {
                                // Connecting only silences the ring; the screen stays open until a
                                // wait-for-host or disconnecting status arrives.
                                case MEETING_STATUS_CONNECTING:
                                    CallComingActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (isStart) {
                                                //通知开始
                                                notifyStartMember(mMeetingItem.meeting_id, mMeetingItem.meeting_uuid);
                                                AppPreference.setBoolean(mMeetingItem.meeting_uuid, false);//更新状态，避免重复通知
                                            }
                                            stopVoice();
                                        }
                                    });
                                    break;
                                case MEETING_STATUS_WAITINGFORHOST:
                                    meetingService.leaveCurrentMeeting(true);
                                    CallComingActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(CallComingActivity.this, "请等待主持人加入", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    // No break follows, so wait-for-host falls through into the
                                    // disconnecting case and also stops ringing and closes the
                                    // screen.
                                    meetingService.removeListener(mMeetingServiceListener);
                                case MEETING_STATUS_DISCONNECTING:
                                    stopVoice();
                                    finish();
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Loops the ring tone by restarting the same player on each completion. It is static so any
     * Context can start it; any exception, including the one start throws when MediaPlayer.create
     * returns null, is only printed.
     */
    public static void playVoice(Context context) {
        try {
            // Releasing the previous player first keeps a single player alive; otherwise the old
            // one would keep looping with no reference left to stop it.
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(context, R.raw.comming);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stops without releasing; the stopped player is released by the next playVoice call. Before
     * any playVoice call it does nothing.
     */
    public static void stopVoice() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the sound stops here; the screen itself stays open.
        stopVoice();
    }

    /**
     * Builds a "meeting" action JSON with the given status and queues it on mServiceHandler, the
     * same path notifyStartMember uses.
     */
    private void sendMeetingStatus(long meetingId, String meetingUuid, int status) {
        JSONObject item = new JSONObject();
        try {
            item.put("action", "meeting");
            item.put("meeting_id", meetingId);
            item.put("meeting_uuid", meetingUuid);
            item.put("status", status);
            String sendMsg = item.toString();
            Message msg = new Message();
            msg.obj = sendMsg;
            mServiceHandler.sendMessage(msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs the
     * activity. Overriding dispatchMessage makes every message, whatever its what or callback,
     * become a broadcast; msg.obj must be a String.
     */
    @SuppressLint("HandlerLeak")
    private Handler mServiceHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            String sendMsg = (String) msg.obj;
            LogUtils.d("qifa", "发送socket广播:" + sendMsg);
            Intent intent = new Intent("action_send_msg");
            intent.putExtra("msg", sendMsg);
            LocalBroadcastManager.getInstance(CallComingActivity.this.getApplicationContext()).sendBroadcast(intent);
        }
    };

    /**
     * Sends the "start" action with meeting id and uuid; a JSON error is printed and nothing is
     * sent.
     */
    private void notifyStartMember(long meetingId, String meetingUuid) {
        JSONObject item = new JSONObject();
        try {
            item.put("action", "start");
            item.put("meeting_id", meetingId);
            item.put("meeting_uuid", meetingUuid);
            String sendMsg = item.toString();
            Message msg = new Message();
            msg.obj = sendMsg;
            mServiceHandler.sendMessage(msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A join's HUD may still show when the screen closes right after the request.
        mKProgressHUD.dismiss();
        if (mMeetingServiceListener != null) {
            ZoomSDK.getInstance().getMeetingService().removeListener(mMeetingServiceListener);
        }
    }
}
