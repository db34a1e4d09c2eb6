// Stand-in for the video-meeting SDK: a plain stand-in that lets the app's code run; no video.
package us.zoom.sdk;

/** What to join: the meeting number as digits, the name shown to others and an optional password. */
public class JoinMeetingParams {
    public String meetingNo;
    public String displayName;
    public String password;
}
