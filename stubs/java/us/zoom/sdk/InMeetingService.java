// Stand-in for the video-meeting SDK: a plain stand-in that lets the app's code run; no video.
package us.zoom.sdk;

/** In-meeting queries over the device's meeting session. */
public class InMeetingService {
    private final MeetingService meetingService;

    InMeetingService(MeetingService meetingService) {
        this.meetingService = meetingService;
    }

    /** True while the session is in a meeting (status MEETING_STATUS_INMEETING). */
    public boolean isMeetingConnected() {
        return meetingService.getMeetingStatus() == MeetingStatus.MEETING_STATUS_INMEETING;
    }

    /** Stand-in extra: true when the current session was joined or started with no_video. */
    public boolean isMyVideoMuted() {
        return meetingService.videoOff;
    }
}
