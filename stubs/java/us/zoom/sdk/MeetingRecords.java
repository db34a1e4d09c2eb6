// Stand-in for the video-meeting SDK: a plain stand-in that lets the app's code run; no video.
package us.zoom.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in extra: the meeting service's records, kept in memory for the process. All methods
 * are static and thread-safe (the app server stand-in calls them from its own threads); items
 * go in and out as copies. Accounts come from the class path resource /accounts.json; every
 * account's personal meeting (number = its pmi) is created on first use of the records.
 */
public final class MeetingRecords {
    /** Numbers given to new meetings count up from here (10 digits). */
    private static final long FIRST_NUMBER = 8620000001L;

    private static final Map<Long, MeetingItem> items = new LinkedHashMap<>();
    private static final Set<Long> live = new HashSet<>();
    /** Lower-case email -> number of the meeting that account is in. */
    private static final Map<String, Long> inMeeting = new HashMap<>();
    private static long nextNumber = FIRST_NUMBER;
    private static boolean loaded;
    private static JSONArray accounts;

    private MeetingRecords() {
    }

    /** A copy of the meeting with this number, or null. */
    public static synchronized MeetingItem get(long number) {
        load();
        MeetingItem item = items.get(number);
        return item == null ? null : new MeetingItem(item);
    }

    /** Copies of the meetings hosted by this account, its personal meeting first. */
    public static synchronized List<MeetingItem> hostedBy(String email) {
        load();
        List<MeetingItem> result = new ArrayList<>();
        MeetingItem personal = personalMeeting(email);
        if (personal != null) {
            result.add(personal);
        }
        for (MeetingItem item : items.values()) {
            if (!item.isPersonalMeeting() && sameEmail(email, item.getHostEmail())) {
                result.add(new MeetingItem(item));
            }
        }
        return result;
    }

    /** A copy of the account's personal meeting, or null for an unknown account. */
    public static synchronized MeetingItem personalMeeting(String email) {
        load();
        JSONObject account = account(email);
        if (account == null) {
            return null;
        }
        MeetingItem item = items.get(account.getLongValue("pmi"));
        return item == null ? null : new MeetingItem(item);
    }

    /**
     * Stores a copy of the item under its number. An item without a number (0) gets a new one and
     * an item without a uuid gets one; both are written into the given item too.
     */
    public static synchronized void save(MeetingItem item) {
        load();
        if (item.getMeetingNumber() == 0) {
            while (items.containsKey(nextNumber)) {
                nextNumber++;
            }
            item.setMeetingNumber(nextNumber++);
        }
        if (item.getMeetingId() == null) {
            item.setMeetingId(UUID.randomUUID().toString());
        }
        items.put(item.getMeetingNumber(), new MeetingItem(item));
    }

    /** True while the meeting has a live session (its host has joined it). */
    public static synchronized boolean isLive(long number) {
        return live.contains(number);
    }

    /** True while this account is in a meeting (not merely waiting for the host). */
    public static synchronized boolean isInMeeting(String email) {
        return email != null && inMeeting.containsKey(key(email));
    }

    /**
     * Stand-in extra for tests: starts or ends the live session of a meeting as if its host had
     * joined or left it elsewhere. Ending it drops everyone recorded in it.
     */
    public static synchronized void setLive(long number, boolean isLive) {
        if (isLive) {
            live.add(number);
        } else {
            live.remove(number);
            dropParticipants(number);
        }
    }

    /**
     * For tests: forgets all meetings and live sessions, then resets the SDK's session state
     * (signed out, no listeners, status idle, default settings); initialisation is kept.
     */
    public static void reset() {
        synchronized (MeetingRecords.class) {
            items.clear();
            live.clear();
            inMeeting.clear();
            nextNumber = FIRST_NUMBER;
            loaded = false;
        }
        ZoomSDK.getInstance().resetState();
    }

    /** Removes a meeting; false when there is none with that number. */
    static synchronized boolean remove(long number) {
        load();
        live.remove(number);
        dropParticipants(number);
        return items.remove(number) != null;
    }

    /** The account is now in the meeting; the host's entry makes it live. */
    static synchronized void enter(String email, long number, boolean host) {
        inMeeting.put(key(email), number);
        if (host) {
            live.add(number);
        }
    }

    /** The account left the meeting; the host leaving ends the live session. */
    static synchronized void leave(String email, long number, boolean host) {
        Long current = inMeeting.get(key(email));
        if (current != null && current == number) {
            inMeeting.remove(key(email));
        }
        if (host) {
            live.remove(number);
            dropParticipants(number);
        }
    }

    /** The account entry of accounts.json for this email (any case), or null. */
    static synchronized JSONObject account(String email) {
        if (email == null) {
            return null;
        }
        for (int i = 0; i < accounts().size(); i++) {
            JSONObject account = accounts().getJSONObject(i);
            if (sameEmail(email, account.getString("email"))) {
                return account;
            }
        }
        return null;
    }

    private static void dropParticipants(long number) {
        Iterator<Map.Entry<String, Long>> it = inMeeting.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() == number) {
                it.remove();
            }
        }
    }

    /** Creates every account's personal meeting the first time the records are used. */
    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        for (int i = 0; i < accounts().size(); i++) {
            JSONObject account = accounts().getJSONObject(i);
            long pmi = account.getLongValue("pmi");
            if (pmi == 0 || items.containsKey(pmi)) {
                continue;
            }
            MeetingItem item = new MeetingItem();
            item.setMeetingNumber(pmi);
            item.setMeetingId(UUID.randomUUID().toString());
            item.setHostEmail(account.getString("email"));
            item.setPersonalMeeting(true);
            item.setMeetingTopic(account.getString("first_name") + "'s personal meeting");
            item.setStartTime(System.currentTimeMillis());
            item.setDurationInMinutes(60);
            item.setTimeZoneId(java.util.TimeZone.getDefault().getID());
            items.put(pmi, item);
        }
    }

    private static JSONArray accounts() {
        if (accounts == null) {
            accounts = new JSONArray();
            try {
                InputStream in = MeetingRecords.class.getResourceAsStream("/accounts.json");
                if (in != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    JSONArray list = JSON.parseObject(out.toString("UTF-8")).getJSONArray("accounts");
                    if (list != null) {
                        accounts = list;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return accounts;
    }

    private static boolean sameEmail(String a, String b) {
        return a != null && b != null && a.trim().equalsIgnoreCase(b.trim());
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }
}
