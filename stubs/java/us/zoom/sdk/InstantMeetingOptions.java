// Stand-in for the video-meeting SDK: a plain stand-in that lets the app's code run; no video.
package us.zoom.sdk;

/** Options of an instant meeting; none are needed by the stand-in. */
public class InstantMeetingOptions {
}
