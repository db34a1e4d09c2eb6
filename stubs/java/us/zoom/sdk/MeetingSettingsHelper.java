// Stand-in for the video-meeting SDK: a plain stand-in that lets the app's code run; no video.
package us.zoom.sdk;

/** Join settings kept in memory for the process. Defaults: auto-connect VoIP on, the others off. */
public class MeetingSettingsHelper {
    private volatile boolean autoConnectVoIP = true;
    private volatile boolean muteMicrophone = false;
    private volatile boolean turnOffVideo = false;

    public boolean isAutoConnectVoIPWhenJoinMeetingEnabled() {
        return autoConnectVoIP;
    }

    public void setAutoConnectVoIPWhenJoinMeeting(boolean enabled) {
        autoConnectVoIP = enabled;
    }

    public boolean isMuteMyMicrophoneWhenJoinMeetingEnabled() {
        return muteMicrophone;
    }

    public void setMuteMyMicrophoneWhenJoinMeeting(boolean enabled) {
        muteMicrophone = enabled;
    }

    public boolean isTurnOffMyVideoWhenJoinMeetingEnabled() {
        return turnOffVideo;
    }

    public void setTurnOffMyVideoWhenJoinMeeting(boolean enabled) {
        turnOffVideo = enabled;
    }
}
