package com.dalvatro;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.service.OnlineService;
import com.dalvatro.utils.AppPreference;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.PreMeetingService;
import us.zoom.sdk.ZoomSDK;

import static org.junit.Assert.assertTrue;

/** Screens, the socket service, colleagues' sockets and the server's lists for the meeting tests; closed after each test. */
abstract class MeetingFlowBase extends AppTestBase {
    static final String CAROL = "carol@dalvatro.example";
    private final List<AutoCloseable> open = new ArrayList<>();

    @After
    public void closeAll() throws Exception {
        for (int i = open.size() - 1; i >= 0; i--) open.get(i).close();
        BaseApp.setSelectMember(new ArrayList<>());
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        open.add(c);
        return c.get();
    }

    /** Runs OnlineService for the signed-in account until the server's login reply is in. */
    void startService() throws Exception {
        AppPreference.setStringValue("service_user_name", "");
        open.add(Robolectric.buildService(OnlineService.class).create().startCommand(0, 1)::destroy);
        waitFor(() -> !AppPreference.getStringValue("service_user_name").isEmpty());
    }

    /**
     * The host schedules a meeting (password "pw1") through the SDK, has its own socket invite the
     * parties, and signs out; returns its number. Call it before startService: the host's socket
     * here takes over the account's one.
     */
    long schedule(String host, String topic, long startMillis, String... parties) throws Exception {
        signIn(host);
        PreMeetingService pre = ZoomSDK.getInstance().getPreMeetingService();
        MeetingItem item = pre.createScheduleMeetingItem();
        item.setMeetingTopic(topic);
        item.setStartTime(startMillis);
        item.setPassword("pw1");
        pre.scheduleMeeting(item);
        Colleague socket = new Colleague(host);
        socket.send(new JSONObject().fluentPut("action", "invite").fluentPut("meeting_id", item.getMeetingNumber())
                .fluentPut("parties", parties).fluentPut("type", 2).toJSONString());
        socket.sync();
        socket.closeBlocking();
        ZoomSDK.getInstance().logoutZoom();
        settle();
        return item.getMeetingNumber();
    }

    static MeetingService meetings() {
        return ZoomSDK.getInstance().getMeetingService();
    }

    static void waitInMeeting(long number) throws Exception {
        waitFor(() -> meetings().getMeetingStatus() == MeetingStatus.MEETING_STATUS_INMEETING
                && meetings().getCurrentRtcMeetingNumber() == number);
    }

    /** The account's meetings as the server lists them (listMeeting over HTTP, as the app asks). */
    static List<MeetingMemberBean> meetingsOf(String email) throws Exception {
        String body = URLEncoder.encode(OnlineService.getEncodeString(
                "{\"action\":\"listMeeting\",\"email\":\"" + email + "\"}"), "UTF-8");
        String reply = new OkHttpClient().newCall(new Request.Builder().url(OnlineService.getBaseUrl())
                .post(RequestBody.create(MediaType.parse("text/plain"), body)).build()).execute().body().string();
        return JSON.parseArray(JSON.parseObject(OnlineService.getdecodeString(reply), ResultBean.class).data,
                MeetingMemberBean.class);
    }

    /** Keeps the local broadcasts of that action sent from now on. */
    static List<Intent> received(String action) {
        final List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

    /** The first view of that type under root (depth first), or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps a row of the list picker shown in that dialog. */
    static void pick(Dialog dialog, int row) {
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        list.performItemClick(row(list, row), row, row);
    }

    /** Row i of the list as its adapter binds it. */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A colleague's own socket to the app server: keeps what it receives. */
    class Colleague extends WebSocketClient {
        final List<JSONObject> received = new CopyOnWriteArrayList<>();

        Colleague(String email) throws Exception {
            super(new URI("ws://127.0.0.1:8087/?email=" + email.replace("@", "%40")));
            open.add(this::close);
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
            waitFor(() -> count("login", 0, 0) == 1);
        }

        @Override public void onMessage(String message) { received.add(JSON.parseObject(message)); }
        @Override public void onOpen(ServerHandshake handshake) { }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { }

        /** How many received messages have this action and status (and that meeting, unless 0). */
        int count(String action, int status, long meetingId) {
            int n = 0;
            for (JSONObject m : received) {
                if (action.equals(m.getString("action")) && m.getIntValue("status") == status
                        && (meetingId == 0 || m.getLongValue("meeting_id") == meetingId)) n++;
            }
            return n;
        }

        /** Waits until the server has handled what was sent before (it answers an unknown action). */
        void sync() throws Exception {
            int n = count("sync", 0, 0);
            send("{\"action\":\"sync\"}");
            waitFor(() -> count("sync", 0, 0) > n);
        }

        JSONObject last() {
            return received.get(received.size() - 1);
        }
    }
}
