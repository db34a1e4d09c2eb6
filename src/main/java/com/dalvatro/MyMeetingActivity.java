/*
 * Shows the signed-in user's meetings, fetched with an encoded POST to the app server, and lets
 * the user start, edit, share or delete each one. getListMeeting sends the request on OkHttp's
 * thread. Its reply comes back through mHandler on the main thread, which fills
 * MeetingsListAdapter or shows the empty view. Row buttons and a row tap set mCurrentMeetingItem,
 * which the share dialog, the start listeners and deleteCurrentMeeting then read. Notices to
 * members are JSON strings that the notify methods pass to mServiceHandler, which rebroadcasts
 * them locally as "action_send_msg".
 */
package com.dalvatro;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.bean.Member;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.constans.Constants;
import com.dalvatro.liuhai.StatusBarUtil;
import com.dalvatro.service.OnlineService;
import com.dalvatro.utils.AlarmUtil;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.DateUtils;
import com.dalvatro.utils.LogUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import us.zoom.androidlib.widget.ZMHorizontalListView;
import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.PreMeetingService;
import us.zoom.sdk.PreMeetingServiceListener;
import us.zoom.sdk.ZoomSDK;

/**
 * Screen that lists the user's meetings from the app server. Each row can start, edit, invite to
 * or delete its meeting, a tap on a row opens its details, and a top button joins the user's own
 * meeting number. The PreMeetingServiceListener callbacks reload the list after a delete or an
 * update; list and schedule results are ignored.
 */
public class MyMeetingActivity extends AppCompatActivity implements PreMeetingServiceListener {

    private MeetingsListAdapter mAdapter;
    private ListView mListView;
    private View mEmptyView;
    private KProgressHUD mKProgressHUD;
    private TextView mMeetingId;
    /**
     * The meeting that a row tap or a row's start, edit, invite or delete button last chose. It
     * stays set after the action is done and is null until the first choice.
     */
    private MeetingMemberBean mCurrentMeetingItem;
    /**
     * Built once in onCreate from dialog_share and reused for every meeting; its buttons read
     * mCurrentMeetingItem at the moment they are tapped.
     */
    private AlertDialog shareDialog;
    private View.OnClickListener mViewOnClickListener;
    /**
     * The meeting-status listener this screen last added to the MeetingService. Each start removes
     * the previous one before adding a new one, so one is active at a time, and onDestroy removes
     * the last one.
     */
    private MeetingServiceListener mMeetingServiceListener;
    /**
     * Holds the start listener of the row most recently bound in getView, so that row's status
     * label can reuse it.
     */
    private View.OnClickListener mOnClickListener;

    /**
     * Reloads the list when a relayed server message has the action notice, invite, schedule or
     * status; other actions, and relayed messages without a "result" extra, are ignored. A
     * "delete_meeting" broadcast deletes the current meeting. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d("qifa","MyMeetingActivity收到广播...");
            String action = intent.getAction();
            if (TextUtils.equals(action, "action_receive_msg")) {
                ResultBean resultBean = (ResultBean) intent.getSerializableExtra("result");
                if (resultBean == null) {
                    return;
                }
                if (TextUtils.equals(resultBean.action,"notice") || TextUtils.equals(resultBean.action,"invite") || TextUtils.equals(resultBean.action,"schedule") || TextUtils.equals(resultBean.action,"status")){
                    getListMeeting();
                }
            } else if (TextUtils.equals(action, "delete_meeting")) {
                // Deletes whatever mCurrentMeetingItem holds at that moment; the broadcast's
                // extras are not read.
                deleteCurrentMeeting();
            }
        }
    };

    /**
     * Registers the local receiver, builds the progress HUD, the list and the share dialog, and
     * wires the top buttons. It ends by starting the first list load.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_meeting);

        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_receive_msg");
        intentFilter.addAction("delete_meeting");
        // Registered with LocalBroadcastManager, so only broadcasts sent through that manager in
        // this process arrive here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);

        // One cancellable spinner shared by the list load and the top start button. Each shows it,
        // and its own callback dismisses it.
        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        findViewById(R.id.txt_top_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mMeetingId = findViewById(R.id.meeting_id);
        // Shows the stored personal meeting number, the same preference that the top start button
        // joins.
        mMeetingId.setText(AppPreference.getStringValue("user_meeting_number"));
        mListView = findViewById(R.id.meetingsListView);
        mEmptyView = findViewById(R.id.emptyView);
        mAdapter = new MeetingsListAdapter(this);

        // The pre-meeting service is set up only when the SDK is initialized. Otherwise this block
        // is skipped and the list still loads from the server.
        final ZoomSDK zoomSDK = ZoomSDK.getInstance();
        if (zoomSDK.isInitialized()) {
            final PreMeetingService preMeetingService = zoomSDK.getPreMeetingService();
            if (preMeetingService != null) {
                // The result of listMeeting is not used, because onListMeeting is empty and the
                // rows come from getListMeeting. The listener added here receives delete and
                // update results, and those reload the list.
                preMeetingService.listMeeting();
                preMeetingService.addListener(this);
            } else {
                Toast.makeText(this, getString(R.string.user_not_login), Toast.LENGTH_LONG).show();
                finish();
            }
        }
        mListView.setAdapter(mAdapter);
        // A row opens the meeting's details, with the meeting SDK's item for it.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCurrentMeetingItem = (MeetingMemberBean) mAdapter.getItem(position);
                // The row's meeting_id is passed as the SDK's unique id. When the SDK has no item
                // for it, the tap opens nothing.
                MeetingItem meetingItem = zoomSDK.getPreMeetingService().getMeetingItemByUniqueId(mCurrentMeetingItem.meeting_id);
                if (meetingItem != null) {
                    Intent intent = new Intent(MyMeetingActivity.this, MeetingDetailActivity.class);
                    intent.putExtra("meeting_item", meetingItem);
                    intent.putExtra("meeting_bean", mCurrentMeetingItem);
                    startActivity(intent);
                }
            }
        });

        // Inflated once; its email, SMS and copy buttons get mViewOnClickListener further down.
        View shareView = View.inflate(this, R.layout.dialog_share, null);
        shareDialog = new AlertDialog.Builder(this).setView(shareView).create();

        findViewById(R.id.send_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the meeting that a row last used; before any, there is none to share.
                if (mCurrentMeetingItem != null) {
                    shareDialog.show();
                }
            }
        });

        // The email, SMS and copy buttons of the invite dialog share this listener. It reads
        // mCurrentMeetingItem, which a row sets before the dialog can show.
        mViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start_time is in seconds and Date takes milliseconds. The 1000L keeps the
                // product a long, so 90 seconds becomes 90,000 ms without int overflow for large
                // values.
                Date time = new Date(mCurrentMeetingItem.start_time * 1000L);
                switch (v.getId()) {
                    case R.id.email:
                        Intent email = new Intent(Intent.ACTION_SEND);
                        email.setType("plain/text");
                        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invate_join_meeting));
                        // The email body separates its parts with <br>. The SMS and clipboard
                        // texts below join the same parts with no separator.
                        String subtext = getString(R.string.mail_topic) +
                                "<br>" + getString(R.string.topic) + ":" + mCurrentMeetingItem.topic +
                                "<br>" + getString(R.string.meeting_time_enter) + ":" + getTime(time) +
                                "<br>" + getString(R.string.mail_topic_sub,
                                mCurrentMeetingItem.join_url);
                        email.putExtra(Intent.EXTRA_TEXT, subtext);
                        startActivity(Intent.createChooser(email, getString(R.string.choose_mail_app)));
                        shareDialog.dismiss();

                        break;
                    case R.id.sms:
                        // Opens a messaging app through the mms-sms type and puts the invite text
                        // in the sms_body extra.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setType("vnd.android-dir/mms-sms");
                        intent.putExtra("sms_body", getString(R.string.mail_topic) +
                                "" + getString(R.string.topic) + ":" + mCurrentMeetingItem.topic +
                                "" + getString(R.string.meeting_time_enter) + ":" + getTime(time) +
                                "" + getString(R.string.mail_topic_sub,
                                mCurrentMeetingItem.join_url));
                        startActivity(intent);
                        shareDialog.dismiss();
                        break;
                    case R.id.paste:
                        // Puts the same invite text on the clipboard, confirms with a toast and
                        // closes the dialog.
                        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        cmb.setText(getString(R.string.mail_topic) +
                                "" + getString(R.string.topic) + ":" + mCurrentMeetingItem.topic +
                                "" + getString(R.string.meeting_time_enter) + ":" + getTime(time) +
                                "" + getString(R.string.mail_topic_sub,
                                mCurrentMeetingItem.join_url));
                        Toast.makeText(MyMeetingActivity.this, getString(R.string.paste_success), Toast.LENGTH_LONG).show();
                        shareDialog.dismiss();
                        break;
                }
            }
        };

        shareView.findViewById(R.id.email).setOnClickListener(mViewOnClickListener);
        shareView.findViewById(R.id.sms).setOnClickListener(mViewOnClickListener);
        shareView.findViewById(R.id.paste).setOnClickListener(mViewOnClickListener);

        findViewById(R.id.start_meeting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the HUD unless it is already up from the list load. The status listener
                // below dismisses it on the first status change of any kind.
                if (!mKProgressHUD.isShowing()) {
                    mKProgressHUD.show();
                }
                MeetingService meetingService = zoomSDK.getMeetingService();
                JoinMeetingOptions joinMeetingOptions = new JoinMeetingOptions();

                // Joins with audio off unless the SDK setting that auto-connects VoIP on join is
                // enabled.
                joinMeetingOptions.no_audio = !ZoomSDK.getInstance().getMeetingSettingsHelper().isAutoConnectVoIPWhenJoinMeetingEnabled();
                JoinMeetingParams param = new JoinMeetingParams();
                // Joins the personal meeting number from preferences, not a row's meeting, and
                // passes no password.
                param.meetingNo = AppPreference.getStringValue("user_meeting_number");
                param.displayName = AppPreference.getStringValue("service_user_name");

                // Uses the device model as the display name when no service user name is stored;
                // the row start does the same.
                if (TextUtils.isEmpty(param.displayName)){
                    param.displayName = Build.MODEL;
                }
                meetingService.joinMeetingWithParams(MyMeetingActivity.this, param, joinMeetingOptions);
                // Replaces the previous start's listener, as a row's start does.
                meetingService.removeListener(mMeetingServiceListener);
                meetingService.addListener(mMeetingServiceListener = new MeetingServiceListener() {
                    @Override
                    public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode) {
                        if (mKProgressHUD.isShowing()){
                            mKProgressHUD.dismiss();
                        }
                        switch (meetingStatus){
                            case MEETING_STATUS_INMEETING:
                                break;
                        }
                    }
                });
            }
        });
        // Shown before the first load; the reply handler or the failure callback of getListMeeting
        // dismisses it.
        mKProgressHUD.show();
        getListMeeting();
    }

    /**
     * Posts a listMeeting request for the stored user_name and hands the parsed reply to mHandler
     * as what = 1. The JSON body holds action, email and a timestamp in whole seconds.
     * OnlineService encodes it, and the result is then URL-encoded and sent as text/plain. If
     * building the body throws or gives an empty string, the method returns without sending
     * anything.
     */
    private void getListMeeting(){
        OkHttpClient okHttpClient = new OkHttpClient();
        //创建一个Request
        RequestBody requestBody = null;
        try {
           String email = AppPreference.getStringValue("user_name");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action","listMeeting");
            // Rebuilds the string from its default-charset bytes read as UTF-8. If email is null,
            // getBytes throws, the catch logs it, and the method returns because requestBody stays
            // null.
            jsonObject.put("email",new String(email.getBytes(),"UTF-8"));
            // Whole seconds since the epoch, written as a string; for example, 12,345 ms gives
            // "12".
            jsonObject.put("timestamp",System.currentTimeMillis() / 1000 + "");
            String encodeString = OnlineService.getEncodeString(jsonObject.toString());
            String content = URLEncoder.encode(encodeString, "UTF-8");
            if (TextUtils.isEmpty(content)){
                return;
            }
            requestBody = RequestBody.create(MediaType.parse("text/plain"), content);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("qifa",e);
        }
        // Reached with a null body when the try block threw before RequestBody.create ran.
        if (requestBody == null){
            return;
        }
        Request request = new Request.Builder()
                .url(OnlineService.getBaseUrl())
                .post(requestBody)
                .addHeader("Content-type","text/plain")
                .build();
        Call call = okHttpClient.newCall(request);
        //请求加入调度
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.d("qifa","onFailure: " + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mKProgressHUD.dismiss();
                        Toast.makeText(MyMeetingActivity.this, getString(R.string.schedule_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response)  {
                // Once the screen is finishing, the response is closed unread and nothing is
                // posted.
                if (isFinishing()){
                    response.close();
                    return;
                }
                try {
                    // string() reads the whole body and closes it. A null body throws here and
                    // goes to the catch below.
                    String data = response.body().string();
                    String result = OnlineService.getdecodeString(data);
                    LogUtils.d("qifa","onResponse: " + result);
                    // If decoding or parsing throws, the error is logged and handled as a failed
                    // request.
                    ResultBean resultBean = JSON.parseObject(result, ResultBean.class);
                    Message message = new Message();
                    message.what = 1;
                    message.obj = resultBean;
                    // mHandler was created on the main thread, so the adapter and views are
                    // updated there and not on this worker thread.
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e("qifa",e);
                    // A decode or parse error takes the network-failure path: the HUD is dismissed
                    // and the failure toast appears.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    /**
     * Deletes mCurrentMeetingItem with the meeting SDK and tells its members. The members' emails
     * become "parties". The local alarm for this meeting is cancelled before the notice goes out
     * as an invite action with type 4.
     */
    private void deleteCurrentMeeting() {
        JSONArray jsonArray = new JSONArray();
        for (Member bean : mCurrentMeetingItem.member) {
            jsonArray.put(bean.email);
        }
        AlarmUtil.cancelAlarm(mCurrentMeetingItem.meeting_id);
        notifyDeleteMember(mCurrentMeetingItem.meeting_id, mCurrentMeetingItem.meeting_uuid, jsonArray, 4);
        // The SDK reports the deletion through onDeleteMeeting, which reloads the list.
        ZoomSDK.getInstance().getPreMeetingService().deleteMeeting(mCurrentMeetingItem.meeting_id);
    }

    /**
     * Ignores every result, including the one from the edit screen, which is started with request
     * code 100.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onScheduleMeeting(int result, long meetingUniqueId) {
    }

    @Override
    public void onListMeeting(int result, List<Long> meetings) {

    }

    @Override
    public void onDeleteMeeting(int result) {
        // Only result 0 is treated as success, and the list is reloaded. Other results show
        // nothing.
        if (result == 0){
            Toast.makeText(this, getString(R.string.delete_success), Toast.LENGTH_LONG).show();
            getListMeeting();
        }
    }

    /**
     * Reloads the list whatever the result code is.
     */
    @Override
    public void onUpdateMeeting(int result, long meetingUniqueId) {
        getListMeeting();
    }

    /**
     * Undoes each registration made during this screen's life: the pre-meeting listener, the local
     * receiver, queued list replies and the last meeting-status listener.
     */
    @Override
    protected void onDestroy() {
        ZoomSDK zoomSDK = ZoomSDK.getInstance();
        if (zoomSDK.isInitialized()) {
            PreMeetingService preMeetingService = zoomSDK.getPreMeetingService();
            if (preMeetingService != null)
                preMeetingService.removeListener(this);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        // Drops a list reply that is still queued. A reply posted later is still stopped by the
        // isFinishing check in mHandler.
        mHandler.removeMessages(1);
        // Removes the listener registered by the last start, from a row or the top, if any.
        if (mMeetingServiceListener!=null){
            ZoomSDK.getInstance().getMeetingService().removeListener(mMeetingServiceListener);
        }
        super.onDestroy();
    }

    /**
     * Holds the meetings from the last non-empty reply and binds each one to a meeting_item row
     * with its member strip and action buttons.
     */
    class MeetingsListAdapter extends BaseAdapter {

        private List<MeetingMemberBean> mItems = new ArrayList<>();
        private Context mContext;

        public MeetingsListAdapter(Context context) {
            mContext = context;
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        /**
         * Appends and does not replace; mHandler calls clear first, so each reply replaces the
         * rows.
         */
        public void addAllItem(List<MeetingMemberBean> items) {
            mItems.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            if (position < 0 || position >= getCount()) {
                return null;
            }
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            MeetingMemberBean item = (MeetingMemberBean) getItem(position);
            // meeting_id serves as the row id; an out-of-range position gives 0.
            return item != null ? item.meeting_id : 0;
        }

        @Override
        public View getView( final int position,  View convertView,  ViewGroup parent) {
            final MeetingMemberBean item = (MeetingMemberBean) getItem(position);
            ViewHolder viewHolder;
            // Rows are recycled through ViewHolder, so every visibility and listener below is set
            // again on each bind.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.meeting_item, null);
                viewHolder.txtTopic = convertView.findViewById(R.id.txtTopic);
                viewHolder.txtTime = convertView.findViewById(R.id.txtTime);
                viewHolder.listView = convertView.findViewById(R.id.member);
                viewHolder.memberCount = convertView.findViewById(R.id.txtCount);
                viewHolder.desc = convertView.findViewById(R.id.desc);
                viewHolder.statusDesc = convertView.findViewById(R.id.status_desc);
                viewHolder.edit = convertView.findViewById(R.id.edit);
                viewHolder.start = convertView.findViewById(R.id.start);
                viewHolder.editBtn = convertView.findViewById(R.id.edit_btn);
                viewHolder.invite = convertView.findViewById(R.id.invite);
                viewHolder.delete = convertView.findViewById(R.id.delete);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            // When start is 0, the meeting's owner sees the edit actions and everyone else sees
            // desc. When start is 1, only statusDesc is shown.
            switch (item.start){
                case 0://未开始
                    // Ownership means the meeting's email equals the stored user_name.
                    if (TextUtils.equals(item.email,AppPreference.getStringValue("user_name"))){
                        viewHolder.edit.setVisibility(View.VISIBLE);
                        viewHolder.desc.setVisibility(View.GONE);
                        viewHolder.statusDesc.setVisibility(View.GONE);
                    }else {
                        viewHolder.edit.setVisibility(View.GONE);
                        viewHolder.desc.setVisibility(View.VISIBLE);
                        viewHolder.statusDesc.setVisibility(View.GONE);
                    }
                    break;
                case 1://进行中
                    viewHolder.edit.setVisibility(View.GONE);
                    viewHolder.desc.setVisibility(View.GONE);
                    viewHolder.statusDesc.setVisibility(View.VISIBLE);
                    break;
            }

            // The same start listener is set on statusDesc, so tapping the in-progress label also
            // asks to start the meeting.
            viewHolder.start.setOnClickListener(mOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set first, because the confirm handler and the status listener read
                    // mCurrentMeetingItem, plus item.start for the meeting's state.
                    mCurrentMeetingItem = item;
                    new AlertDialog.Builder(MyMeetingActivity.this)
                            .setMessage(getString(R.string.confir_start))
                            .setPositiveButton(getString(R.string.confir), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    JoinMeetingParams param = new JoinMeetingParams();
                                    // The row's meeting_id is the number to join; its password is
                                    // added only when it is not empty.
                                    param.meetingNo = mCurrentMeetingItem.meeting_id+"";
                                    param.displayName = AppPreference.getStringValue("service_user_name");
                                    if (TextUtils.isEmpty(param.displayName)){
                                        param.displayName = Build.MODEL;
                                    }
                                    if (!TextUtils.isEmpty(mCurrentMeetingItem.password)){
                                        param.password = mCurrentMeetingItem.password;
                                    }
                                    MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
                                    JoinMeetingOptions joinMeetingOptions = new JoinMeetingOptions();
                                    // Unlike the top start button, this uses default options and
                                    // no audio setting is applied.
                                    meetingService.joinMeetingWithParams(MyMeetingActivity.this, param, joinMeetingOptions);
                                    // Replacing the previous listener keeps one status listener
                                    // from this screen active at a time.
                                    meetingService.removeListener(mMeetingServiceListener);
                                    meetingService.addListener(mMeetingServiceListener = new MeetingServiceListener() {
                                        @Override
                                        public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode) {
                                            switch (meetingStatus){
                                                case MEETING_STATUS_CONNECTING:
                                                    // is_first is kept per meeting_uuid and is true
                                                    // until this device first connects to a meeting that
                                                    // has already started.
                                                    boolean is_first = AppPreference.getBoolean(mCurrentMeetingItem.meeting_uuid,true);
                                                    JSONArray jsonArray = new JSONArray();
                                                    for (Member bean : mCurrentMeetingItem.member) {
                                                        jsonArray.put(bean.email);
                                                    }
                                                    // A meeting that has not started notifies members on
                                                    // every connect. A started one notifies only on the
                                                    // first connect. For example, with start 1 and no
                                                    // stored flag, the notice is sent and false is
                                                    // stored; on the next connect, false means no
                                                    // notice.
                                                    if (item.start == 0){//未开始的会议
                                                        notifyStartMember(mCurrentMeetingItem.meeting_id, mCurrentMeetingItem.meeting_uuid);
                                                    }else if(item.start == 1 && is_first){//已开始的会议,首次进入的用户
                                                        notifyStartMember(mCurrentMeetingItem.meeting_id, mCurrentMeetingItem.meeting_uuid);
                                                        AppPreference.setBoolean(mCurrentMeetingItem.meeting_uuid,false);
                                                    }
                                                    break;
                                                case MEETING_STATUS_WAITINGFORHOST:
                                                    // With no host present, the user leaves at once and
                                                    // gets a toast through runOnUiThread. The listener
                                                    // then removes itself, so later status changes are
                                                    // ignored.
                                                    meetingService.leaveCurrentMeeting(true);//自动退出会议提示用户
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(MyMeetingActivity.this, "请等待主持人加入", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                    meetingService.removeListener(mMeetingServiceListener);
                                                    break;
                                            }
                                        }
                                    });

                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            });
            viewHolder.statusDesc.setOnClickListener(mOnClickListener);

            // Opens SelectPersonActivity with flag 0 and this meeting under meeting_item, sliding
            // up from the bottom.
            viewHolder.editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentMeetingItem = item;
                    Intent intent = new Intent(MyMeetingActivity.this, SelectPersonActivity.class);
                    intent.putExtra("meeting_item",mCurrentMeetingItem);
                    intent.putExtra("flag",0);
                    startActivityForResult(intent,100);
                    overridePendingTransition(R.anim.bottom_to_top_in,R.anim.bottom_to_top_out);
                }
            });
            // Sets the current meeting so the shared dialog's buttons describe this row.
            viewHolder.invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentMeetingItem = item;
                    shareDialog.show();
                }
            });
            viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the positive button of the confirmation deletes, through
                    // deleteCurrentMeeting with the meeting set here.
                    mCurrentMeetingItem = item;
                    new AlertDialog.Builder(MyMeetingActivity.this)
                            .setMessage(getString(R.string.confir_delete))
                            .setPositiveButton(getString(R.string.confir), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteCurrentMeeting();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
                            })
                            .create().show();
                }
            });

            // A new member adapter is made on each bind, and its mItems list is filled directly
            // with this meeting's members. The count label shows the same size.
            MembersListAdapter adapter = new MembersListAdapter(mContext);
            viewHolder.txtTopic.setText(item.topic);
            viewHolder.memberCount.setText(getString(R.string.member_count, item.member.size()));
            // Seconds times 1000 for DateUtils, formatted as yyyy-MM-dd HH:mm.
            viewHolder.txtTime.setText(DateUtils.getDateToString(item.start_time * 1000L, "yyyy-MM-dd HH:mm"));
            adapter.mItems.addAll(item.member);
            viewHolder.listView.setAdapter(adapter);
            return convertView;
        }
        /**
         * Caches a row's views once per inflated row, so a recycled row skips findViewById.
         */
        class ViewHolder {
            public TextView txtTopic, memberCount, txtTime;
            public ZMHorizontalListView listView;
            public View desc,start,statusDesc,edit,editBtn,invite,delete;
        }
    }

    /**
     * Backs each row's horizontal member strip; the meeting adapter's getView fills its items
     * directly.
     */
    class MembersListAdapter extends BaseAdapter {
        private List<Member> mItems = new ArrayList<>();
        private Context mContext;

        public MembersListAdapter(Context context) {
            mContext = context;
        }

        public void clear() {
            mItems.clear();
        }

        public void addItem(Member item) {
            mItems.add(item);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= getCount()) {
                return null;
            }
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            MeetingItem item = (MeetingItem) getItem(position);
            return item != null ? item.getMeetingNumber() : 0;
        }

        @Override
        public View getView(int position,  View convertView,  ViewGroup parent) {
            Member item = (Member) getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.member, null);
                viewHolder.name = convertView.findViewById(R.id.name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Names of three or more characters are cut to their last two; a five-character name
            // keeps its 4th and 5th. Shorter or empty names are shown as they are. The cut is
            // written back into the Member, and a later bind leaves it unchanged because it is
            // then only two characters long.
            if (!TextUtils.isEmpty(item.name) && item.name.length() >= 3){
                item.name = item.name.substring(item.name.length() - 2);
            }
            viewHolder.name.setText(item.name);
            return convertView;
        }
        class ViewHolder {
            public TextView name;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds a "meeting" action whose status is the given value and hands the string to
     * mServiceHandler, like the other notify methods.
     */
    private void notifyJoinMeeting(long meeting_id,String meeting_uuid, int is_first) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "meeting");
            jsonObject.put("meeting_id", meeting_id);
            jsonObject.put("meeting_uuid", meeting_uuid);
            jsonObject.put("status", is_first);
            String s = jsonObject.toString();
            Message message = new Message();
            message.obj = s;
            mServiceHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a time for invites as HH:mm, a space, then either the today string or the full date,
     * then the AM or PM string. For example, 09:30 today gives "09:30 " followed by today and am,
     * and 15:00 on another day gives the time, the date and pm.
     */
    private String getTime(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        boolean isAM = isAM(calendar);
        boolean today = isToday(Calendar.getInstance(),calendar);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return simpleDateFormat.format(date) + " " + (today ? getString(R.string.today) : dateFormat.format(date)) + (isAM ? getString(R.string.am) : getString(R.string.pm));
    }

    /**
     * True only when day of month, month and year all match, so the same day in another year is
     * not today.
     */
    private static boolean isToday(Calendar today, Calendar calendar) {
        return today.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)
                && today.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                && today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR);
    }

    /**
     * Hours 0 to 11 count as AM and 12 to 23 as PM; for example, 12:05 is PM.
     */
    private static boolean isAM(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) < 12;
    }

    /**
     * Builds an invite action with the given parties and type, asks for both email and SMS, and
     * hands the JSON string to mServiceHandler. If building throws, the error is only printed and
     * nothing is sent.
     */
    private void notifyDeleteMember(long meeting_id,String meeting_uuid,JSONArray parties, int type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "invite");
            jsonObject.put("meeting_id", meeting_id);
            jsonObject.put("meeting_uuid", meeting_uuid);
            jsonObject.put("parties", parties);
            jsonObject.put("type", type);
            jsonObject.put("send_email",1);
            jsonObject.put("send_sms",1);
            String s = jsonObject.toString();
            Message message = new Message();
            message.obj = s;
            mServiceHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a "start" action with only the meeting's id and uuid, with no parties, and hands it
     * to mServiceHandler.
     */
    private void notifyStartMember(long meeting_id,String meeting_uuid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "start");
            jsonObject.put("meeting_id", meeting_id);
            jsonObject.put("meeting_uuid", meeting_uuid);
            String s = jsonObject.toString();
            Message message = new Message();
            message.obj = s;
            mServiceHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with the activity on the main thread, and handles only what = 1 from getListMeeting.
     * A finishing screen drops the message.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void dispatchMessage( Message msg) {
            if (isFinishing()){
                return;
            }
            switch (msg.what){
                case 1:
                    ResultBean resultBean = (ResultBean) msg.obj;
                    // A reply without data shows the failure toast. An empty array shows the empty
                    // view. Only a non-empty array replaces the adapter's rows.
                    if (resultBean != null && !TextUtils.isEmpty(resultBean.data)){
                        List<MeetingMemberBean> meetingmembers = JSON.parseArray(resultBean.data, MeetingMemberBean.class);
                        if (meetingmembers.isEmpty()){
                            mEmptyView.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.GONE);
                        }
                        else {
                            mEmptyView.setVisibility(View.GONE);
                            mListView.setVisibility(View.VISIBLE);

                            mAdapter.clear();
                            mAdapter.addAllItem(meetingmembers);
                        }
                    }else {
                        Toast.makeText(MyMeetingActivity.this, getString(R.string.schedule_fail), Toast.LENGTH_SHORT).show();
                    }
                    // Dismissed in both branches, so any reply that reaches here ends the spinner.
                    mKProgressHUD.dismiss();
                    break;
            }
        }
    };

    /**
     * Turns each notice string into a local "action_send_msg" broadcast with the JSON under "msg".
     * Nothing is sent once the screen is finishing.
     */
    private Handler mServiceHandler = new Handler(){
        @Override
        public void dispatchMessage( Message msg) {
            if (isFinishing()){
                return;
            }
            String obj = (String) msg.obj;
            LogUtils.d("qifa","发送socket广播:" + obj);
            Intent intent = new Intent("action_send_msg");
            intent.putExtra("msg",obj);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    };

}
