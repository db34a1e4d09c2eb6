// Stand-in for the video-meeting SDK: a plain stand-in that lets the app's code run; no video.
package us.zoom.sdk;

/** Join options; the stand-in has no audio or video, so they are only carried. */
public class JoinMeetingOptions {
    public boolean no_audio;
    public boolean no_video;
}
