// Stand-in for the video-meeting SDK: a plain stand-in that lets the app's code run; no video.
package us.zoom.sdk;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The device's one meeting session. Joining and leaving are decided at the call from
 * MeetingRecords and reported as status changes posted to the main thread, one post per status:
 * unknown number: FAILED (errorCode 1), IDLE; host, live meeting or join-before-host allowed:
 * CONNECTING, INMEETING (the host's entry makes the meeting live); otherwise CONNECTING,
 * WAITINGFORHOST. Leaving: DISCONNECTING, IDLE (the host leaving ends the live session).
 * Passwords are not checked. getMeetingStatus() and the getCurrent... values follow the posted
 * statuses as they are delivered.
 */
public class MeetingService {

    private final List<MeetingServiceListener> listeners = new ArrayList<>();

    // The session as decided by the calls (0: none).
    private long number;
    private String uuid;
    private boolean host;
    private String email;
    // Whether the current session was joined or started without video (read by InMeetingService).
    volatile boolean videoOff;

    // The session as delivered to listeners.
    private volatile MeetingStatus status = MeetingStatus.MEETING_STATUS_IDLE;
    private volatile long rtcNumber;
    private volatile String rtcUuid;
    private volatile boolean rtcHost;

    MeetingService() {
    }

    /**
     * Joins the meeting (leaving any current one first) and returns 0; the outcome follows as
     * status changes. Returns 1, with no callbacks, when the SDK is not initialised or params is null.
     */
    public synchronized int joinMeetingWithParams(Context context, JoinMeetingParams params, JoinMeetingOptions options) {
        if (!ZoomSDK.getInstance().isInitialized() || params == null) {
            return 1;
        }
        String signedIn = ZoomSDK.getInstance().getLoggedInEmail();
        leave();
        videoOff = options != null && options.no_video;
        MeetingItem item = MeetingRecords.get(parseNumber(params.meetingNo));
        if (item == null) {
            post(MeetingStatus.MEETING_STATUS_FAILED, 1, 0, null, false, signedIn);
            post(MeetingStatus.MEETING_STATUS_IDLE, 0, 0, null, false, signedIn);
            return 0;
        }
        enter(item, signedIn != null && signedIn.equalsIgnoreCase(item.getHostEmail()), signedIn);
        return 0;
    }

    /**
     * Starts a new meeting hosted by the signed-in account (topic "<first name>'s meeting",
     * recorded in MeetingRecords) and enters it as host; returns 0. Returns 1, with no
     * callbacks, when the SDK is not initialised or nobody is signed in.
     */
    public synchronized int startInstantMeeting(Context context, InstantMeetingOptions options) {
        String signedIn = ZoomSDK.getInstance().getLoggedInEmail();
        if (!ZoomSDK.getInstance().isInitialized() || signedIn == null) {
            return 1;
        }
        JSONObject account = MeetingRecords.account(signedIn);
        String firstName = account == null ? signedIn : account.getString("first_name");
        MeetingItem item = new MeetingItem();
        item.setMeetingTopic(firstName + "'s meeting");
        item.setStartTime(System.currentTimeMillis());
        item.setDurationInMinutes(60);
        item.setTimeZoneId(TimeZone.getDefault().getID());
        item.setHostEmail(signedIn);
        MeetingRecords.save(item);
        leave();
        videoOff = options != null && options.no_video;
        enter(item, true, signedIn);
        return 0;
    }

    /** Leaves the current meeting, if any: DISCONNECTING then IDLE. The host leaving ends it. */
    public synchronized void leaveCurrentMeeting(boolean end) {
        leave();
    }

    /** While waiting for the host: goes on to INMEETING if the meeting is live now, else nothing. */
    public synchronized void resumeCurrentMeeting() {
        if (number != 0 && status == MeetingStatus.MEETING_STATUS_WAITINGFORHOST
                && MeetingRecords.isLive(number)) {
            post(MeetingStatus.MEETING_STATUS_INMEETING, 0, number, uuid, host, email);
        }
    }

    public MeetingStatus getMeetingStatus() {
        return status;
    }

    /** True while in a meeting that the signed-in account hosts. */
    public boolean isCurrentMeetingHost() {
        return rtcHost;
    }

    /** Number of the meeting being joined, in or left; 0 when idle. */
    public long getCurrentRtcMeetingNumber() {
        return rtcNumber;
    }

    /** Uuid of the meeting being joined, in or left; null when idle. */
    public String getCurrentRtcMeetingID() {
        return rtcUuid;
    }

    public void addListener(MeetingServiceListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(MeetingServiceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void enter(MeetingItem item, boolean asHost, String signedIn) {
        number = item.getMeetingNumber();
        uuid = item.getMeetingId();
        host = asHost;
        email = signedIn;
        post(MeetingStatus.MEETING_STATUS_CONNECTING, 0, number, uuid, host, email);
        if (host || MeetingRecords.isLive(number) || item.getCanJoinBeforeHost()) {
            post(MeetingStatus.MEETING_STATUS_INMEETING, 0, number, uuid, host, email);
        } else {
            post(MeetingStatus.MEETING_STATUS_WAITINGFORHOST, 0, number, uuid, host, email);
        }
    }

    private void leave() {
        if (number == 0) {
            return;
        }
        post(MeetingStatus.MEETING_STATUS_DISCONNECTING, 0, number, uuid, host, email);
        post(MeetingStatus.MEETING_STATUS_IDLE, 0, number, uuid, host, email);
        number = 0;
        uuid = null;
        host = false;
        email = null;
    }

    private static long parseNumber(String text) {
        if (text == null) {
            return 0;
        }
        String digits = text.replace(" ", "").replace("-", "");
        try {
            return digits.isEmpty() ? 0 : Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Posts one status change; on delivery it updates the session and the records, then tells each listener. */
    private void post(final MeetingStatus newStatus, final int errorCode, final long meetingNumber,
                      final String meetingUuid, final boolean asHost, final String account) {
        ZoomSDK.post(new Runnable() {
            @Override
            public void run() {
                if (newStatus == MeetingStatus.MEETING_STATUS_INMEETING && account != null) {
                    MeetingRecords.enter(account, meetingNumber, asHost);
                } else if (newStatus == MeetingStatus.MEETING_STATUS_IDLE && meetingNumber != 0 && account != null) {
                    MeetingRecords.leave(account, meetingNumber, asHost);
                }
                boolean idle = newStatus == MeetingStatus.MEETING_STATUS_IDLE;
                rtcNumber = idle ? 0 : meetingNumber;
                rtcUuid = idle ? null : meetingUuid;
                rtcHost = !idle && asHost;
                status = newStatus;

                List<MeetingServiceListener> copy;
                synchronized (listeners) {
                    copy = new ArrayList<>(listeners);
                }
                for (MeetingServiceListener l : copy) {
                    boolean registered;
                    synchronized (listeners) {
                        registered = listeners.contains(l);
                    }
                    if (registered) {
                        l.onMeetingStatusChanged(newStatus, errorCode, 0);
                    }
                }
            }
        });
    }
}
