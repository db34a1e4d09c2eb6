/*
 * Lists the user's meetings, keeps a banner for meetings that have started or start within five
 * minutes, and joins a chosen meeting through the Zoom SDK. A local "action_receive_msg" broadcast
 * calls getListMeeting, which posts an encoded request with OkHttp. The callback hands the parsed
 * ResultBean to mHandler, which sorts meetings into three lists and then sets the banner, alarms
 * and notifications. Alarms set here fire AlarmReceiver, which sends the same broadcast to refresh
 * the list and posts a MeetingEvent that dealNotification turns into a system notification. The
 * adapter, the banner click and mHandler all read the same three lists.
 */
package com.dalvatro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.bean.MeetingEvent;
import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.service.OnlineService;
import com.dalvatro.utils.AlarmUtil;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;
import com.dalvatro.view.CustomDialog;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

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

import us.zoom.sdk.InMeetingService;
import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

/**
 * The meeting tab: start, schedule, join and list meetings, with a banner for meetings that run
 * or are about to start.
 */
public class MeetingFragment extends Fragment implements View.OnClickListener {

    /**
     * Non-null only while the started-meetings dialog is open; mHandler tests it to decide whether
     * to refresh that dialog.
     */
    private ListView mListViewMeetings = null;

    /**
     * Set and cleared together with mListViewMeetings, so mHandler can update the dialog title
     * whenever the list view is non-null.
     */
    private TextView mTvTitle = null;
    /**
     * Reads mAlreadyStartList directly, so notifyDataSetChanged after the lists are rebuilt is
     * enough to refresh it.
     */
    private MeetingAdapter mMeetingAdapter = null;

    /**
     * Meetings whose start flag is 1, in server order; index 0 drives the banner notification and
     * dialog positions index this list.
     */
    private List<MeetingMemberBean> mAlreadyStartList = new ArrayList<>();
    /**
     * Meetings not yet started whose start time is more than 0 and at most 5 minutes away.
     */
    private List<MeetingMemberBean> mJustStartList = new ArrayList<>();
    /**
     * Meetings starting more than 5 minutes from now; a meeting past its start time without start
     * == 1 lands in none of the lists.
     */
    private List<MeetingMemberBean> mFutureStartList = new ArrayList<>();

    private TextView mNotificationTv;
    private View mNotificationLayout;
    private View mCloseImgBtn;


    /**
     * Shown while a join is in progress and dismissed on the first meeting status change.
     */
    private KProgressHUD mKProgressHUD;

    /**
     * The single join listener; each join replaces it, and onDestroy removes the last one from the
     * meeting service.
     */
    private MeetingServiceListener mMeetingServiceListener;

    /**
     * Meeting id of the last started meeting a notification was posted for, so a list refresh does
     * not notify the same meeting again; starts at 0.
     */
    private long mCurrentId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_meeting, container, false);
        mKProgressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel(getString(R.string.loading)).setCancellable(true).setAnimationSpeed(2).setDimAmount(0.5f);
        view.findViewById(R.id.start).setOnClickListener(this);
        view.findViewById(R.id.pre).setOnClickListener(this);
        view.findViewById(R.id.join).setOnClickListener(this);
        view.findViewById(R.id.me).setOnClickListener(this);


        mNotificationLayout = view.findViewById(R.id.meeting_notification);
        mNotificationLayout.setOnClickListener(this);
        mCloseImgBtn = view.findViewById(R.id.imgClose);
        mCloseImgBtn.setOnClickListener(this);
        mNotificationTv = view.findViewById(R.id.meeting_notification_tv);
        mMeetingAdapter = new MeetingAdapter(getActivity());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_receive_msg");

        // The receiver reloads the meeting list; AlarmReceiver sends the same action through
        // sendMsgByBroadcast.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);

        // Needed for dealNotification to receive the MeetingEvent posts from mHandler and
        // AlarmReceiver.
        EventBus.getDefault().register(this);

        return view;
    }

    /**
     * Join opens JoinActivity with from=2; start and pre both open SelectPersonActivity, told
     * apart by flag 1 or 2.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.join:

                Intent intent = new Intent(getActivity(), JoinActivity.class);
                intent.putExtra("from", 2);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
                break;
            case R.id.start:
                Intent intentSelect = new Intent(getActivity(), SelectPersonActivity.class);
                intentSelect.putExtra("flag", 1);
                startActivity(intentSelect);

                getActivity().overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);

                break;


            case R.id.pre:
                intentSelect = new Intent(getActivity(), SelectPersonActivity.class);
                intentSelect.putExtra("flag", 2);
                startActivity(intentSelect);

                getActivity().overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
                break;
            case R.id.me:
                Intent myConferenceIntent = new Intent(getActivity(), MyMeetingActivity.class);
                startActivity(myConferenceIntent);
                break;
            case R.id.meeting_notification:

                // With exactly one started meeting the banner joins it at once; with several it
                // opens a chooser dialog; with none the click does nothing.
                if (mAlreadyStartList.size() == 1) {
                    MeetingMemberBean meetingMemberBean = mAlreadyStartList.get(0);
                    joinMeeting(meetingMemberBean);
                } else if (mAlreadyStartList.size() > 1) {

                    final CustomDialog dialog = new CustomDialog(getActivity(), R.style.customDialog, R.layout.select_meeting_dialog);

                    dialog.setCanceledOnTouchOutside(false);// 点击其他地方是否可取消

                    dialog.show();

                    dialog.findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Clearing these tells mHandler the dialog is gone, so later refreshes
                            // skip updating it.
                            mListViewMeetings = null;
                            mTvTitle = null;
                        }
                    });

                    mTvTitle = dialog.findViewById(R.id.txtTopic);
                    mTvTitle.setText(getString(R.string.meeting_going_notification, mAlreadyStartList.size()));

                    mListViewMeetings = dialog.findViewById(R.id.list_item);

                    mListViewMeetings.setAdapter(mMeetingAdapter);

                    mListViewMeetings.addFooterView(new View(getActivity()));

                    mListViewMeetings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The position indexes mAlreadyStartList directly, matching the
                            // adapter's order since the list view has no header.
                            MeetingMemberBean meetingMemberBean = mAlreadyStartList.get(position);
                            joinMeeting(meetingMemberBean);
                        }
                    });
                }

                break;
            case R.id.imgClose:
                // Hides the banner only until the next list refresh makes it visible again.
                mNotificationLayout.setVisibility(View.GONE);
                break;


        }
    }


    /**
     * Shows the HUD, builds join parameters from the bean and stored preferences, starts the join,
     * then swaps in a fresh status listener.
     */
    private void joinMeeting(final MeetingMemberBean item) {
        if (!mKProgressHUD.isShowing()) {
            mKProgressHUD.show();
        }

        final MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();

        JoinMeetingOptions opts = new JoinMeetingOptions();

        // Audio is skipped when the SDK setting to auto-connect VoIP on join is off.
        opts.no_audio = !ZoomSDK.getInstance().getMeetingSettingsHelper().isAutoConnectVoIPWhenJoinMeetingEnabled();

        final JoinMeetingParams params = new JoinMeetingParams();
        // The numeric meeting id is turned into the string the SDK expects; the password is set
        // only when the bean has one.
        params.meetingNo = item.meeting_id + "";
        if (!TextUtils.isEmpty(item.password)) {
            params.password = item.password;
        }

        // Display name comes from the stored service user name, falling back to the device model
        // when empty.
        params.displayName = AppPreference.getStringValue("service_user_name");

        if (TextUtils.isEmpty(params.displayName)) {
            params.displayName = Build.MODEL;
        }

        meetingService.joinMeetingWithParams(getActivity(), params, opts);

        // Removing the previous listener before adding the new one keeps a single listener
        // attached across repeated joins.
        meetingService.removeListener(mMeetingServiceListener);


        mMeetingServiceListener = new MeetingServiceListener() {
            @Override
            public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode) {
                // Any status change, success or error, ends the loading state.
                if (mKProgressHUD.isShowing()) {
                    mKProgressHUD.dismiss();
                }
                switch (meetingStatus) {
                    // When the host has not started the meeting, the app leaves at once, shows a
                    // wait-for-host toast and detaches this listener.
                    case MEETING_STATUS_WAITINGFORHOST:

                        meetingService.leaveCurrentMeeting(true);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "请等待主持人加入", Toast.LENGTH_SHORT).show();
                            }
                        });
                        meetingService.removeListener(mMeetingServiceListener);
                        break;
                    default:
                        break;
                }
            }
        };
        meetingService.addListener(mMeetingServiceListener);


    }

    /**
     * Static so it can be declared as a receiver on its own; it handles the start-time and
     * five-minutes-before alarms that mHandler schedules.
     */
    public static class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) return;

            String action = intent.getAction();

            // The "data" bundle holds the serialized bean, as mHandler packs it when setting the
            // alarm.
            Bundle bundleExtras = intent.getBundleExtra("data");

            MeetingMemberBean meetingMemberBean = (MeetingMemberBean) bundleExtras.getSerializable("data");

            if (TextUtils.equals(action, "com.dalvatro.ACTION_START_BROADCAST_ALARM")) {
                // Refreshes the meeting list in any live MeetingFragment, then posts the started
                // notification text.
                sendMsgByBroadcast(context);
                MeetingEvent event = new MeetingEvent(meetingMemberBean, "视频会议" + meetingMemberBean.topic + "已经开始，点击参会");
                EventBus.getDefault().post(event);

                ZoomSDK zoomSdk = ZoomSDK.getInstance();

                MeetingService meetingService = zoomSdk.getMeetingService();

                InMeetingService inMeetingService = ZoomSDK.getInstance().getInMeetingService();


                // The incoming-call screen opens only when the user neither hosts the current
                // meeting nor is already connected to one.
                if (!meetingService.isCurrentMeetingHost() && !inMeetingService.isMeetingConnected()) {
                    Intent callComingIntent = new Intent(context, CallComingActivity.class);
                    // Starting an activity from a receiver context, which is not an activity,
                    // needs NEW_TASK.
                    callComingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callComingIntent.putExtra("data", meetingMemberBean);
                    callComingIntent.putExtra("flag", 1);
                    context.startActivity(callComingIntent);
                }
            } else if (TextUtils.equals(action, "com.dalvatro.FIVE_BROADCAST_ALARM")) {
                // Five minutes before start, only the list refresh and a reminder notification
                // happen.
                sendMsgByBroadcast(context);
                MeetingEvent event = new MeetingEvent(meetingMemberBean, "视频会议" + meetingMemberBean.topic + "就要开始，请做好准备");
                EventBus.getDefault().post(event);
            }

        }
    }

    /**
     * Wraps the string in msg.obj into a local "action_send_msg" broadcast under the "msg" extra;
     * notifyStartMember and notifyJoinMeeting feed it.
     */
    private Handler mServiceHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            String message = (String) msg.obj;

            LogUtils.d("qifa", "发送socket广播:" + message);


            Intent intent = new Intent("action_send_msg");
            intent.putExtra("msg", message);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    };

    /**
     * This is a Handler built with no Looper, so it runs on the thread that created the fragment.
     * It receives what == 1 with a ResultBean from getListMeeting and sorts the meetings into
     * started, starting within five minutes, and later. A reply that comes once the fragment is
     * detached is dropped.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == 1 && isAdded()) {
                ResultBean resultBean = (ResultBean) msg.obj;

                // A reply with no data leaves the lists, banner and alarms untouched.
                if (resultBean == null || TextUtils.isEmpty(resultBean.data)) return;

                List<MeetingMemberBean> listBean = JSON.parseArray(resultBean.data, MeetingMemberBean.class);


                // An empty meeting list clears everything: banner hidden, posted notifications
                // cancelled and every alarm dropped.
                if (listBean == null || listBean.isEmpty()) {
                    mNotificationLayout.setVisibility(View.GONE);
                    if (manager != null) {
                        manager.cancelAll();
                    }
                    AlarmUtil.cancelAllAlarm();
                    return;
                }

                // Lists are rebuilt from scratch on each reply, so meetings gone from the server
                // drop out.
                mAlreadyStartList.clear();
                mJustStartList.clear();
                mFutureStartList.clear();
                for (MeetingMemberBean meetingMemberBean : listBean) {

                    //表示已经开始
                    if (meetingMemberBean.start == 1) {
                        mAlreadyStartList.add(meetingMemberBean);
                    } else {
                        // start_time is in seconds; e.g. a start 240 s from now gives 240000 ms,
                        // at most 300000, so just-starting; 600 s gives 600000, so future.
                        long time = (meetingMemberBean.start_time * 1000L) - System.currentTimeMillis();
                        if (time > 0) {
                            if (time <= 5 * 60 * 1000) {
                                mJustStartList.add(meetingMemberBean);
                            } else {
                                mFutureStartList.add(meetingMemberBean);
                            }
                        }
                    }
                }

                // Keeps an open chooser dialog in step with the fresh started list and its count.
                if (mListViewMeetings != null) {
                    mMeetingAdapter.notifyDataSetChanged();
                    mTvTitle.setText(getString(R.string.meeting_going_notification, mAlreadyStartList.size()));
                }

                // Only one branch applies, in priority order: started, then just starting, then
                // future, then none. The close button is hidden while meetings are running.
                if (!mAlreadyStartList.isEmpty()) {
                    mNotificationTv.setVisibility(View.VISIBLE);
                    mNotificationLayout.setVisibility(View.VISIBLE);
                    mNotificationTv.setText(getString(R.string.meeting_already_notification));
                    mCloseImgBtn.setVisibility(View.GONE);

                    MeetingMemberBean meetingMemberBean = mAlreadyStartList.get(0);

                    LogUtils.d("qifa", "mCurrentId================" + mCurrentId);

                    // Only the first started meeting is checked; no event is posted when it was
                    // already notified or when its email matches the logged-in user.
                    if (mCurrentId != meetingMemberBean.meeting_id && !AppPreference.getStringValue("user_name").equals(meetingMemberBean.email)) {
                        mCurrentId = meetingMemberBean.meeting_id;

                        LogUtils.d("qifa", "memberBean.meeting_id================" + meetingMemberBean.meeting_id);

                        //发送通知
                        MeetingEvent event = new MeetingEvent(meetingMemberBean, meetingMemberBean.name + "的会议已经开始，点击参会");
                        EventBus.getDefault().post(event);
                    }

                } else if (!mJustStartList.isEmpty()) {
                    mNotificationTv.setVisibility(View.VISIBLE);
                    mNotificationTv.setText(getString(R.string.meeting_start_notification));
                    mNotificationLayout.setVisibility(View.VISIBLE);
                    mCloseImgBtn.setVisibility(View.VISIBLE);

                    // For meetings within five minutes only the start-time alarm is set;
                    // cancelling first replaces any alarm already set for that id.
                    for (MeetingMemberBean meetingMemberBean : mJustStartList) {
                        Intent intent = new Intent("com.dalvatro.ACTION_START_BROADCAST_ALARM");
                        Bundle bundle = new Bundle();
                        bundle.putLong("meeting_id", meetingMemberBean.meeting_id);
                        bundle.putSerializable("data", meetingMemberBean);
                        intent.putExtra("data", bundle);

                        AlarmUtil.cancelAlarm(meetingMemberBean.meeting_id);
                        AlarmUtil.controlAlarm(getActivity(),
                                meetingMemberBean.start_time * 1000L, meetingMemberBean.meeting_id, intent);
                    }

                } else if (!mFutureStartList.isEmpty()) {
                    // Posted notifications are cleared because nothing is running or imminent yet.
                    mNotificationTv.setVisibility(View.GONE);
                    mNotificationLayout.setVisibility(View.GONE);
                    if (manager != null) {
                        manager.cancelAll();
                    }

                    // Each future meeting gets two alarms under its id. For start_time 1000000 s
                    // they fire at 1000000000 ms and 999700000 ms.
                    for (MeetingMemberBean meetingMemberBean : mFutureStartList) {
                        //用户在进入之后提前5分钟发通知，会议开始发广播
                        Intent intent = new Intent("com.dalvatro.ACTION_START_BROADCAST_ALARM");
                        Bundle bundle = new Bundle();
                        bundle.putLong("meeting_id", meetingMemberBean.meeting_id);
                        bundle.putSerializable("data", meetingMemberBean);
                        intent.putExtra("data", bundle);

                        AlarmUtil.cancelAlarm(meetingMemberBean.meeting_id);
                        AlarmUtil.controlAlarm(getActivity(),
                                meetingMemberBean.start_time * 1000L, meetingMemberBean.meeting_id, intent);


                        //提前五分钟发送通知
                        Intent fiveIntent = new Intent("com.dalvatro.FIVE_BROADCAST_ALARM");
                        Bundle fiveBundle = new Bundle();
                        fiveBundle.putLong("meeting_id", meetingMemberBean.meeting_id);
                        fiveBundle.putSerializable("data", meetingMemberBean);
                        fiveIntent.putExtra("data", fiveBundle);

                        AlarmUtil.controlAlarm(getActivity(),
                                meetingMemberBean.start_time * 1000L - 5 * 60 * 1000, meetingMemberBean.meeting_id, fiveIntent);

                    }
                } else {
                    // No current or upcoming meeting: banner and notifications are cleared, but
                    // scheduled alarms stay as they are.
                    mNotificationTv.setVisibility(View.GONE);
                    mNotificationLayout.setVisibility(View.GONE);
                    if (manager != null) {
                        manager.cancelAll();
                    }
                }

            }
        }
    };

    /**
     * Shows the topics of started meetings in the chooser dialog, backed directly by
     * mAlreadyStartList.
     */
    class MeetingAdapter extends BaseAdapter {

        class ViewHolder {
            TextView name;
        }

        private LayoutInflater inflater;

        public MeetingAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mAlreadyStartList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAlreadyStartList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Rows are inflated without a parent and cached through the ViewHolder tag for
                // reuse.
                convertView = inflater.inflate(R.layout.meeting_simple_item, null);
                holder.name = convertView.findViewById(R.id.txtTopic);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            holder.name.setText(mAlreadyStartList.get(position).topic);

            return convertView;
        }
    }

    /**
     * Builds a JSON "start" message with the meeting id and uuid and hands it to mServiceHandler
     * to broadcast as "action_send_msg"; a JSON error is only printed.
     */
    private void notifyStartMember(long meeting_id, String uuid) {
        String message;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "start");
            jsonObject.put("meeting_id", meeting_id);
            jsonObject.put("meeting_uuid", uuid);
            message = jsonObject.toString();

            Message msgObj = new Message();
            msgObj.obj = message;

            mServiceHandler.sendMessage(msgObj);

            LogUtils.d("qifa", "notifyStartMember======" + message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same path as notifyStartMember with action "meeting" plus a status flag.
     */
    private void notifyJoinMeeting(long meeting_id, String uuid, int flag) {
        String message;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "meeting");
            jsonObject.put("meeting_id", meeting_id);
            jsonObject.put("meeting_uuid", uuid);
            jsonObject.put("status", flag);
            message = jsonObject.toString();

            Message msgObj = new Message();
            msgObj.obj = message;

            mServiceHandler.sendMessage(msgObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs with the registrations in onCreateView, which runs again when the view is recreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The listener keeps references into this fragment, so it is detached from the SDK when
        // the fragment is destroyed.
        if (mMeetingServiceListener != null) {
            MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
            meetingService.removeListener(mMeetingServiceListener);
        }
    }

    /**
     * The only trigger for getListMeeting in this class: each "action_receive_msg" broadcast
     * reloads the list.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d("qifa", "MeetingFragment收到广播...");
            if (TextUtils.equals(intent.getAction(), "action_receive_msg")) {
                getListMeeting();
            }
        }
    };

    /**
     * Sends listMeeting with the stored account email and a Unix timestamp in seconds, encoded by
     * OnlineService and then URL-encoded, as a text/plain POST. The reply reaches mHandler
     * asynchronously.
     */
    private void getListMeeting() {
        RequestBody formBody;
        OkHttpClient client = new OkHttpClient();

        try {
            String strAccount = AppPreference.getStringValue("user_name");
            JSONObject json = new JSONObject();
            json.put("action", "listMeeting");
            json.put("email", new String(strAccount.getBytes(), "UTF-8"));
            json.put("timestamp", System.currentTimeMillis() / 1000 + "");

            String content = json.toString();

            String params = OnlineService.getEncodeString(content);

            String finalContent = (URLEncoder.encode(params, "UTF-8"));

            // An empty encoded body aborts without a request, as does any exception while building
            // it.
            if (TextUtils.isEmpty(finalContent)) return;

            formBody = RequestBody.create(MediaType.parse("text/plain"), finalContent);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (formBody == null) return;

        Request request = new Request.Builder()
                .url(OnlineService.getBaseUrl())
                .post(formBody)
                .addHeader("Content-type", "text/plain")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request is only logged; lists and banner keep their last state.
                LogUtils.d("qifa", "onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on OkHttp's worker thread, so the decoded ResultBean goes to mHandler as
                // what 1 instead of touching views here.
                String txt = response.body().string();
                txt = OnlineService.getdecodeString(txt);
                LogUtils.d("qifa", "MeetingFragment onResponse: " + txt);

                try {
                    ResultBean resultBean = JSON.parseObject(txt, ResultBean.class);


                    Message message = new Message();
                    message.what = 1;
                    message.obj = resultBean;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 通过广播发送消息
     *
     * @param context
     */
    private static void sendMsgByBroadcast(Context context) {

        // Static so AlarmReceiver can call it; the broadcast reaches mBroadcastReceiver, which
        // reloads the list.
        Intent intent = new Intent();

        intent.setAction("action_receive_msg");

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Set only in dealNotification, so it stays null until the first notification; mHandler
     * null-checks it before cancelAll.
     */
    NotificationManager manager;

    /**
     * Runs on the main thread for every MeetingEvent; on Android O and later it first creates the
     * high-importance "static" channel the builder needs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dealNotification(MeetingEvent event) {
        LogUtils.d("qifa", "----------构建通知---------" + event.getMessage().meeting_id);
        manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "static";
            String CHANNEL_ONE_NAME = "Primary Channel";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);

            manager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(getActivity(), CHANNEL_ONE_ID);
        } else {
            builder = new NotificationCompat.Builder(getActivity());

        }
        builder.setContentTitle(event.getTitle())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.jsh_launcher)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true);

        Intent intent = new Intent(getActivity(), MainActivity.class);

        intent.setAction("com.dalvatro.NOTIFICATION");

        Bundle bundle = new Bundle();
        bundle.putSerializable("data", event.getMessage());
        intent.putExtras(bundle);
        // Request code 0 with FLAG_UPDATE_CURRENT, plus the fixed notify id 0, means each new
        // notification and its MainActivity extras replace the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // 通知管理器发出通知

        manager.notify(0, builder.build());

    }

}
