// Stand-in for the video-meeting SDK: a plain stand-in that lets the app's code run; no video.
package us.zoom.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the meeting SDK stand-in: initialisation, sign-in against accounts.json and
 * the services. Results reach listeners later on the main thread, as from a real service.
 */
public class ZoomSDK {
    private static final ZoomSDK INSTANCE = new ZoomSDK();

    private volatile boolean initialized;
    private volatile Context context;
    private volatile String domain;
    private volatile String loggedInEmail;
    private volatile boolean signingIn;
    private final List<ZoomSDKAuthenticationListener> authListeners = new ArrayList<>();
    private volatile PreMeetingService preMeetingService = new PreMeetingService();
    private volatile MeetingService meetingService = new MeetingService();
    private volatile InMeetingService inMeetingService = new InMeetingService(meetingService);
    private volatile MeetingSettingsHelper settingsHelper = new MeetingSettingsHelper();

    private ZoomSDK() {
    }

    public static ZoomSDK getInstance() {
        return INSTANCE;
    }

    /** Afterwards isInitialized() is true. */
    public void initialize(Context context, String domain) {
        this.context = context == null ? null : context.getApplicationContext();
        this.domain = domain;
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isLoggedIn() {
        return loggedInEmail != null;
    }

    /** Stand-in extra: the signed-in account's email as written in accounts.json, or null. */
    public String getLoggedInEmail() {
        return loggedInEmail;
    }

    /**
     * Starts a sign-in and returns 0, or returns 1 when the SDK is not initialised and 2 while
     * another sign-in is pending. The result follows on the main thread: 0 when accounts.json has
     * this email (any case) and password and the account is not locked, 1019 when it is locked,
     * 1001 otherwise.
     */
    public synchronized int loginWithZoom(String email, String password) {
        if (!initialized) {
            return 1;
        }
        if (signingIn) {
            return 2;
        }
        signingIn = true;
        JSONObject account = MeetingRecords.account(email);
        final long result;
        if (account == null || password == null || !password.equals(account.getString("password"))) {
            result = 1001;
        } else if (account.getBooleanValue("locked")) {
            result = 1019;
        } else {
            result = 0;
        }
        final String accountEmail = account == null ? null : account.getString("email");
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (ZoomSDK.this) {
                    signingIn = false;
                    if (result == 0) {
                        loggedInEmail = accountEmail;
                    }
                }
                for (ZoomSDKAuthenticationListener l : authListenersCopy()) {
                    if (hasAuthListener(l)) {
                        l.onZoomSDKLoginResult(result);
                    }
                }
            }
        });
        return 0;
    }

    /**
     * Signs out and returns true when signed in, else returns false. Leaves any meeting, then
     * onZoomSDKLogoutResult(0) follows on the main thread.
     */
    public boolean logoutZoom() {
        if (loggedInEmail == null) {
            return false;
        }
        meetingService.leaveCurrentMeeting(true);
        loggedInEmail = null;
        post(new Runnable() {
            @Override
            public void run() {
                for (ZoomSDKAuthenticationListener l : authListenersCopy()) {
                    if (hasAuthListener(l)) {
                        l.onZoomSDKLogoutResult(0);
                    }
                }
            }
        });
        return true;
    }

    public void addAuthenticationListener(ZoomSDKAuthenticationListener listener) {
        synchronized (authListeners) {
            if (listener != null && !authListeners.contains(listener)) {
                authListeners.add(listener);
            }
        }
    }

    public void removeAuthenticationListener(ZoomSDKAuthenticationListener listener) {
        synchronized (authListeners) {
            authListeners.remove(listener);
        }
    }

    /** The signed-in account's meeting list service, or null while not signed in. */
    public PreMeetingService getPreMeetingService() {
        return loggedInEmail == null ? null : preMeetingService;
    }

    public MeetingService getMeetingService() {
        return meetingService;
    }

    public InMeetingService getInMeetingService() {
        return inMeetingService;
    }

    public MeetingSettingsHelper getMeetingSettingsHelper() {
        return settingsHelper;
    }

    /** Back to signed out, no listeners, no meeting and default settings; keeps initialisation. */
    synchronized void resetState() {
        loggedInEmail = null;
        signingIn = false;
        synchronized (authListeners) {
            authListeners.clear();
        }
        preMeetingService = new PreMeetingService();
        meetingService = new MeetingService();
        inMeetingService = new InMeetingService(meetingService);
        settingsHelper = new MeetingSettingsHelper();
    }

    /** Runs the task later on the main thread. */
    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private List<ZoomSDKAuthenticationListener> authListenersCopy() {
        synchronized (authListeners) {
            return new ArrayList<>(authListeners);
        }
    }

    private boolean hasAuthListener(ZoomSDKAuthenticationListener listener) {
        synchronized (authListeners) {
            return authListeners.contains(listener);
        }
    }
}
