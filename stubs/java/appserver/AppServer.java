/*
 * Small working replacement of the app's own server, run on this machine by the start command and
 * the tests. HTTP on 127.0.0.1:8086 (POST /api, body URL-encoded Base64 of JSON, reply Base64 of
 * JSON) and a socket on 127.0.0.1:8087 (AppSocketServer). Accounts and groups come from the class
 * path resource /accounts.json, meeting details from the meeting SDK stand-in's MeetingRecords;
 * invites, started meetings, personal settings and open sockets are kept in memory.
 */
package appserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.MeetingRecords;

public final class AppServer {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 8086, SOCKET_PORT = 8087;
    static final String SITE = "https://meeting.dalvatro.example/";

    private static HttpServer sHttp;
    private static AppSocketServer sSocket;

    // Server state, guarded by LOCK (start() and stop() never hold it while waiting for threads).
    private static final Object LOCK = new Object();
    private static JSONArray sGroups = new JSONArray(), sAccounts = new JSONArray();
    private static final Map<Long, Set<String>> sInvites = new HashMap<>();
    private static final Map<Long, String> sInviteHosts = new HashMap<>();
    private static final Set<Long> sStarted = new HashSet<>();
    private static final Map<String, Integer> sEnforceLogin = new HashMap<>();
    private static final Map<String, WebSocket> sSockets = new HashMap<>();
    private static int sSocketCount;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("app server: http://" + HOST + ":" + HTTP_PORT + "/api ws://" + HOST + ":" + SOCKET_PORT + "/");
    }

    public static synchronized void start() throws IOException {
        if (sHttp != null) return;
        try (InputStream in = AppServer.class.getResourceAsStream("/accounts.json")) {
            if (in == null) throw new IOException("/accounts.json is not on the class path");
            JSONObject data = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
            synchronized (LOCK) {
                sGroups = data.getJSONArray("groups");
                sAccounts = data.getJSONArray("accounts");
            }
        }
        sHttp = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
        sHttp.createContext("/api", exchange -> {
            JSONObject answer;
            try {
                answer = answer(readAll(exchange.getRequestBody()));
            } catch (RuntimeException e) {
                answer = reply(1, "server error: " + e);
            }
            byte[] body = Base64.getEncoder().encode(answer.toJSONString().getBytes(StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        sHttp.start();
        sSocket = new AppSocketServer(HOST, SOCKET_PORT);
        sSocket.start();
        boolean listening = false;
        try {
            listening = sSocket.awaitStart();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!listening) {
            stop();
            throw new IOException("the socket server cannot listen on " + HOST + ":" + SOCKET_PORT);
        }
    }

    public static synchronized void stop() {
        if (sHttp == null) return;
        sHttp.stop(0);
        try {
            sSocket.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        sHttp = null;
        sSocket = null;
        synchronized (LOCK) {
            sInvites.clear();
            sInviteHosts.clear();
            sStarted.clear();
            sEnforceLogin.clear();
            sSockets.clear();
            sSocketCount = 0;
        }
    }

    // ---- HTTP actions ----

    static JSONObject answer(byte[] body) {
        JSONObject request;
        try {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.contains("%")) text = URLDecoder.decode(text, "UTF-8");
            request = JSON.parseObject(new String(Base64.getDecoder().decode(text.replaceAll("\\s", "")), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return reply(1, "bad request body");
        }
        String action = request == null ? null : request.getString("action");
        String email = request == null ? null : request.getString("email");
        if (email == null || email.isEmpty()) return reply(1, "email is missing");
        synchronized (LOCK) {
            email = canonical(email);
            if ("listMeeting".equals(action)) return listMeeting(email);
            if ("getApiPersonalMeeting".equals(action)) return personalMeeting(email, null);
            if ("updatePersonalMeeting".equals(action)) return personalMeeting(email, request);
            if ("listMember".equals(action)) return listMember(email);
        }
        return reply(1, "unknown action: " + action);
    }

    private static JSONObject listMeeting(String email) {
        Set<Long> ids = new LinkedHashSet<>();
        for (MeetingItem item : MeetingRecords.hostedBy(email)) ids.add(item.getMeetingNumber());
        for (Map.Entry<Long, Set<String>> e : sInvites.entrySet()) {
            if (e.getValue().contains(email) || email.equals(sInviteHosts.get(e.getKey()))) ids.add(e.getKey());
        }
        List<JSONObject> list = new ArrayList<>();
        for (long id : ids) {
            MeetingItem item = MeetingRecords.get(id);
            if (item == null || item.isPersonalMeeting()) continue;
            JSONArray members = new JSONArray();
            for (String party : parties(id)) members.add(member(party));
            list.add(new JSONObject(true).fluentPut("meeting_id", id).fluentPut("meeting_uuid", item.getMeetingId())
                    .fluentPut("topic", item.getMeetingTopic()).fluentPut("password", item.getPassword())
                    .fluentPut("start_time", item.getStartTime() / 1000).fluentPut("duration", item.getDurationInMinutes())
                    .fluentPut("join_url", SITE + "j/" + id).fluentPut("email", item.getHostEmail())
                    .fluentPut("name", nameOf(item.getHostEmail())).fluentPut("type", "2")
                    .fluentPut("start", sStarted.contains(id) && MeetingRecords.isLive(id) ? 1 : 0)
                    .fluentPut("member", members));
        }
        Collections.sort(list, (a, b) -> Long.compare(a.getLongValue("start_time"), b.getLongValue("start_time")));
        return reply(0, null).fluentPut("data", JSON.toJSONString(list));
    }

    /** getApiPersonalMeeting (update null) and updatePersonalMeeting (stores the given fields first). */
    private static JSONObject personalMeeting(String email, JSONObject update) {
        MeetingItem item = account(email) == null ? null : MeetingRecords.personalMeeting(email);
        if (item == null) return reply(1, "unknown account: " + email);
        if (update != null) {
            if (update.get("password") != null) item.setPassword(update.getString("password"));
            if (update.get("host_video") != null) item.setHostVideoOff(update.getIntValue("host_video") == 0);
            if (update.get("participant_video") != null) item.setAttendeeVideoOff(update.getIntValue("participant_video") == 0);
            if (update.get("join_before_host") != null) item.setCanJoinBeforeHost(update.getIntValue("join_before_host") == 1);
            if (update.get("enforce_login") != null) sEnforceLogin.put(email, update.getIntValue("enforce_login") == 1 ? 1 : 0);
            MeetingRecords.save(item);
        }
        long id = item.getMeetingNumber();
        Integer enforceLogin = sEnforceLogin.get(email);
        return reply(0, null).fluentPut("meeting_id", id).fluentPut("meeting_uuid", item.getMeetingId())
                .fluentPut("topic", item.getMeetingTopic()).fluentPut("password", item.getPassword())
                .fluentPut("host_video", item.getHostVideoOff() ? 0 : 1)
                .fluentPut("participant_video", item.getAttendeeVideoOff() ? 0 : 1)
                .fluentPut("join_before_host", item.getCanJoinBeforeHost() ? 1 : 0)
                .fluentPut("enforce_login", enforceLogin == null ? 0 : enforceLogin)
                .fluentPut("join_url", SITE + "j/" + id).fluentPut("start_url", SITE + "s/" + id)
                .fluentPut("email", email).fluentPut("name", nameOf(email));
    }

    private static JSONObject listMember(String email) {
        List<JSONObject> members = new ArrayList<>();
        for (int i = 0; i < sAccounts.size(); i++) {
            String other = sAccounts.getJSONObject(i).getString("email");
            if (!other.equalsIgnoreCase(email)) members.add(member(other));
        }
        // By group in file order (unlisted groups last), then by name.
        Collections.sort(members, (a, b) -> {
            int byGroup = Integer.compare(groupIndex(a.getString("email")), groupIndex(b.getString("email")));
            return byGroup != 0 ? byGroup : a.getString("name").compareToIgnoreCase(b.getString("name"));
        });
        return reply(0, null).fluentPut("data", JSON.toJSONString(members));
    }

    // ---- socket (called by AppSocketServer) ----

    static void socketOpened(WebSocket conn, String email) {
        synchronized (LOCK) {
            JSONObject a = account(email);
            if (a != null) {
                email = a.getString("email");
                conn.setAttachment(email);
                sSockets.put(email, conn);
                conn.send(reply(0, null).fluentPut("action", "login").fluentPut("ws_id", "ws" + (++sSocketCount))
                        .fluentPut("email", email).fluentPut("name", nameOf(email))
                        .fluentPut("first_name", a.getString("first_name")).fluentPut("last_name", a.getString("last_name"))
                        .toJSONString());
                return;
            }
        }
        // Not an account: told so, then closed (outside LOCK: closing takes the connection's lock).
        conn.send(reply(1, "unknown account: " + email).fluentPut("action", "login").toJSONString());
        conn.close();
    }

    static void socketClosed(WebSocket conn) {
        synchronized (LOCK) {
            String email = conn.getAttachment();
            if (email != null && sSockets.get(email) == conn) sSockets.remove(email);
        }
    }

    static void socketMessage(WebSocket conn, String text) {
        String sender = conn.getAttachment();
        JSONObject msg;
        try {
            msg = JSON.parseObject(text);
        } catch (Exception e) {
            msg = null;
        }
        if (sender == null || msg == null) return;
        String action = msg.getString("action");
        synchronized (LOCK) {
            long id = msg.getLongValue("meeting_id");
            MeetingItem item = MeetingRecords.get(id);
            String uuid = msg.getString("meeting_uuid") != null ? msg.getString("meeting_uuid") : item == null ? null : item.getMeetingId();
            JSONObject push = reply(0, null).fluentPut("meeting_id", id).fluentPut("meeting_uuid", uuid);
            Set<String> told = new LinkedHashSet<>();
            if ("invite".equals(action)) {
                int type = msg.getIntValue("type");
                JSONArray given = msg.getJSONArray("parties");
                if (given != null) for (Object party : given) if (party != null) told.add(canonical(party.toString()));
                told.remove(sender);
                if (type == 2 || (type == 1 && !sInvites.containsKey(id))) {
                    sInvites.put(id, new LinkedHashSet<>(told));
                    sInviteHosts.put(id, sender);
                } else if (type == 1) {
                    sInvites.get(id).addAll(told);
                } else if (type == 4) {
                    told.addAll(parties(id));
                    sInvites.remove(id);
                    sInviteHosts.remove(id);
                    sStarted.remove(id);
                } else {
                    push(sender, reply(1, "unknown invite type: " + type).fluentPut("action", action));
                    return;
                }
                if (type == 1) sStarted.add(id); // a call goes out from the running meeting
                push.fluentPut("action", "invite").fluentPut("status", type)
                        .fluentPut("topic", item == null ? null : item.getMeetingTopic())
                        .fluentPut("password", item == null ? null : item.getPassword())
                        .fluentPut("host_name", nameOf(sender)).fluentPut("email", sender);
            } else if ("start".equals(action) || "meeting".equals(action)) {
                if ("start".equals(action)) {
                    sStarted.add(id);
                    push.fluentPut("status", 1).fluentPut("topic", item == null ? null : item.getMeetingTopic());
                } else {
                    push.put("status", msg.getIntValue("status"));
                }
                push.put("action", "status");
                told.add(item != null && item.getHostEmail() != null ? canonical(item.getHostEmail()) : sInviteHosts.get(id));
                told.addAll(parties(id));
            } else {
                push(sender, reply(1, "unknown action: " + action).fluentPut("action", action));
                return;
            }
            told.remove(sender);
            for (String party : told) push(party, push);
        }
    }

    /** Sends to the account's open socket; dropped when it has none. */
    private static void push(String email, JSONObject message) {
        WebSocket conn = email == null ? null : sSockets.get(email);
        try {
            if (conn != null && conn.isOpen()) conn.send(message.toJSONString());
        } catch (RuntimeException e) {
            // closed meanwhile: dropped like any push to an account without a socket
        }
    }

    // ---- accounts and records ----

    private static Set<String> parties(long id) {
        Set<String> parties = sInvites.get(id);
        return parties == null ? Collections.<String>emptySet() : parties;
    }

    private static JSONObject account(String email) {
        for (int i = 0; email != null && i < sAccounts.size(); i++) {
            if (email.equalsIgnoreCase(sAccounts.getJSONObject(i).getString("email"))) return sAccounts.getJSONObject(i);
        }
        return null;
    }

    /** Emails are kept as accounts.json spells them (any case matches), others in lower case. */
    private static String canonical(String email) {
        JSONObject a = account(email);
        return a != null ? a.getString("email") : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String nameOf(String email) {
        JSONObject a = account(email);
        return a == null ? email : a.getString("first_name") + " " + a.getString("last_name");
    }

    private static int groupIndex(String email) {
        JSONObject a = account(email);
        for (int i = 0; a != null && i < sGroups.size(); i++) {
            if (sGroups.getJSONObject(i).getString("group_id").equals(a.getString("group_id"))) return i;
        }
        return sGroups.size();
    }

    private static JSONObject member(String email) {
        int group = groupIndex(email);
        return new JSONObject(true).fluentPut("name", nameOf(email)).fluentPut("email", email)
                .fluentPut("groupName", group < sGroups.size() ? sGroups.getJSONObject(group).getString("name") : "")
                .fluentPut("status", MeetingRecords.isInMeeting(email) ? 2 : sSockets.containsKey(email) ? 1 : 0);
    }

    private static JSONObject reply(int code, String msg) {
        JSONObject reply = new JSONObject(true).fluentPut("code", code);
        return msg == null ? reply : reply.fluentPut("msg", msg);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
