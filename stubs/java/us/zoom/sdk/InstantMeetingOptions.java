// Stand-in for the video-meeting SDK: a plain stand-in that lets the app's code run; no video.
package us.zoom.sdk;

/** Options of an instant meeting; the stand-in has no video, so no_video is only carried. */
public class InstantMeetingOptions {
    public boolean no_video;
}
