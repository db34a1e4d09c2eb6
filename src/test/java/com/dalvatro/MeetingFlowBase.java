package com.dalvatro;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalvatro.service.OnlineService;
import com.dalvatro.utils.AppPreference;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.PreMeetingService;
import us.zoom.sdk.ZoomSDK;

/** Screens, the socket service and colleagues' sockets for the meeting flow tests, closed after each test. */
abstract class MeetingFlowBase extends AppTestBase {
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

    /** Runs OnlineService for the stored account until the server's login reply is in. */
    void startService(Intent intent) throws Exception {
        AppPreference.setStringValue("service_user_name", "");
        ServiceController<OnlineService> c = Robolectric.buildService(OnlineService.class, intent).create().startCommand(0, 1);
        open.add(() -> c.destroy());
        waitFor(() -> !AppPreference.getStringValue("service_user_name").isEmpty());
    }

    /** The host schedules a meeting through the SDK, then signs out; returns its number. */
    static long schedule(String host, String topic, long startMillis) throws Exception {
        signIn(host);
        PreMeetingService pre = ZoomSDK.getInstance().getPreMeetingService();
        MeetingItem item = pre.createScheduleMeetingItem();
        item.setMeetingTopic(topic);
        item.setStartTime(startMillis);
        pre.scheduleMeeting(item);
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

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A colleague's own socket to the app server: keeps what it receives. */
    Colleague colleague(String email) throws Exception {
        Colleague c = new Colleague();
        WebSocket ws = new OkHttpClient().newWebSocket(new Request.Builder()
                .url("ws://127.0.0.1:8087/?email=" + email.replace("@", "%40")).build(), c);
        c.socket = ws;
        open.add(() -> ws.close(1000, null));
        waitFor(() -> c.count("login", 0) == 1);
        return c;
    }

    static class Colleague extends WebSocketListener {
        final List<JSONObject> received = new CopyOnWriteArrayList<>();
        WebSocket socket;

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            received.add(JSON.parseObject(text));
        }

        void send(String json) {
            socket.send(json);
        }

        /** How many received messages have this action and status. */
        int count(String action, int status) {
            int n = 0;
            for (JSONObject m : received) {
                if (action.equals(m.getString("action")) && m.getIntValue("status") == status) n++;
            }
            return n;
        }

        /** Waits until the server has handled what was sent before (it answers an unknown action). */
        void sync() throws Exception {
            int n = count("sync", 0);
            send("{\"action\":\"sync\"}");
            waitFor(() -> count("sync", 0) > n);
        }

        JSONObject last() {
            return received.get(received.size() - 1);
        }
    }
}
