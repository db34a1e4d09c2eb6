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
import org.robolectric.android.controller.ServiceController;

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
import us.zoom.sdk.PreMeetingService;
import us.zoom.sdk.ZoomSDK;

import static org.junit.Assert.assertTrue;

/** Helpers shared by the meeting screens' tests (T3): colleagues' sockets, the server's lists. */
public abstract class MeetingScreensTestBase extends AppTestBase {

    protected static final String CAROL = "carol@dalvatro.example";
    private ServiceController<OnlineService> mService;

    @After
    public void stopService() {
        if (mService != null) mService.destroy();
    }

    /** Runs the app's OnlineService for the signed-in account until the server greeted it. */
    protected void startOnlineService() throws Exception {
        AppPreference.setStringValue("service_user_name", "");
        mService = Robolectric.buildService(OnlineService.class).create().startCommand(0, 1);
        waitFor(() -> !AppPreference.getStringValue("service_user_name").isEmpty());
    }

    /** A colleague's own socket to the app server, keeping what it is pushed. */
    protected static class Colleague extends WebSocketClient {
        final List<JSONObject> pushes = new CopyOnWriteArrayList<>();

        Colleague(String email) throws Exception {
            super(new URI("ws://127.0.0.1:8087/?email=" + URLEncoder.encode(email, "UTF-8")));
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
            waitFor(() -> got("login", 0, 0));
        }

        boolean got(String action, int status, long meetingId) {
            for (JSONObject p : pushes) {
                if (action.equals(p.getString("action")) && p.getIntValue("status") == status
                        && (meetingId == 0 || p.getLongValue("meeting_id") == meetingId)) return true;
            }
            return false;
        }

        @Override public void onMessage(String message) { pushes.add(JSON.parseObject(message)); }
        @Override public void onOpen(ServerHandshake handshake) { }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { }
    }

    /** The account's meetings as the server lists them (listMeeting over HTTP, as the app asks). */
    protected static List<MeetingMemberBean> meetingsOf(String email) throws Exception {
        String body = URLEncoder.encode(OnlineService.getEncodeString(
                "{\"action\":\"listMeeting\",\"email\":\"" + email + "\"}"), "UTF-8");
        String reply = new OkHttpClient().newCall(new Request.Builder().url(OnlineService.getBaseUrl())
                .post(RequestBody.create(MediaType.parse("text/plain"), body)).build()).execute().body().string();
        return JSON.parseArray(JSON.parseObject(OnlineService.getdecodeString(reply), ResultBean.class).data,
                MeetingMemberBean.class);
    }

    /**
     * Schedules a meeting of the signed-in account and has the host's socket invite the parties.
     * Call it before startOnlineService: the host's socket here takes over the account's one.
     */
    protected static long schedule(String topic, String... parties) throws Exception {
        String host = ZoomSDK.getInstance().getLoggedInEmail();
        PreMeetingService service = ZoomSDK.getInstance().getPreMeetingService();
        MeetingItem item = service.createScheduleMeetingItem();
        item.setMeetingTopic(topic);
        item.setPassword("pw1");
        service.scheduleMeeting(item);
        Colleague socket = new Colleague(host);
        socket.send(new JSONObject().fluentPut("action", "invite").fluentPut("meeting_id", item.getMeetingNumber())
                .fluentPut("parties", parties).fluentPut("type", 2).toJSONString());
        waitFor(() -> meetingsOf(host).get(0).member.size() == parties.length);
        socket.closeBlocking();
        return item.getMeetingNumber();
    }

    /** Keeps the local broadcasts of that action sent from now on. */
    protected static List<Intent> received(String action) {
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
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps a row of the list picker shown in that dialog. */
    protected static void pick(Dialog dialog, int row) {
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Row i of the list as its adapter binds it. */
    protected static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
