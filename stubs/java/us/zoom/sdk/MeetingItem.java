// Stand-in for the video-meeting SDK: a plain stand-in that lets the app's code run; no video.
package us.zoom.sdk;

import java.io.Serializable;

/**
 * One meeting of the meeting service. The meeting number is also its unique id; getMeetingId()
 * is its uuid string. The services hand out copies, so changing an item changes nothing stored
 * until it is passed to PreMeetingService.editMeeting (or MeetingRecords.save).
 */
public class MeetingItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private long meetingNumber;
    private String meetingId;
    private String hostEmail;
    private boolean personalMeeting;

    private String meetingTopic;
    private long startTime;
    private int durationInMinutes;
    private String password;
    private boolean canJoinBeforeHost;
    private boolean hostVideoOff;
    private boolean attendeeVideoOff;
    private boolean usePmiAsMeetingID;
    private String timeZoneId;
    private int repeatType;

    public MeetingItem() {
    }

    /** A copy of every field. */
    MeetingItem(MeetingItem other) {
        meetingNumber = other.meetingNumber;
        meetingId = other.meetingId;
        hostEmail = other.hostEmail;
        personalMeeting = other.personalMeeting;
        copyEditableFrom(other);
    }

    /** Copies the fields an edit may change (not number, uuid, host or the personal flag). */
    void copyEditableFrom(MeetingItem other) {
        meetingTopic = other.meetingTopic;
        startTime = other.startTime;
        durationInMinutes = other.durationInMinutes;
        password = other.password;
        canJoinBeforeHost = other.canJoinBeforeHost;
        hostVideoOff = other.hostVideoOff;
        attendeeVideoOff = other.attendeeVideoOff;
        usePmiAsMeetingID = other.usePmiAsMeetingID;
        timeZoneId = other.timeZoneId;
        repeatType = other.repeatType;
    }

    public long getMeetingNumber() {
        return meetingNumber;
    }

    void setMeetingNumber(long meetingNumber) {
        this.meetingNumber = meetingNumber;
    }

    /** The meeting's uuid string. */
    public String getMeetingId() {
        return meetingId;
    }

    void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    /** Stand-in extra: the email of the account hosting the meeting. */
    public String getHostEmail() {
        return hostEmail;
    }

    /** Stand-in extra: lets a test or the app server stand-in build a meeting for MeetingRecords.save. */
    public void setHostEmail(String hostEmail) {
        this.hostEmail = hostEmail;
    }

    public boolean isPersonalMeeting() {
        return personalMeeting;
    }

    void setPersonalMeeting(boolean personalMeeting) {
        this.personalMeeting = personalMeeting;
    }

    public String getMeetingTopic() {
        return meetingTopic;
    }

    public void setMeetingTopic(String meetingTopic) {
        this.meetingTopic = meetingTopic;
    }

    /** Start time in milliseconds since the epoch. */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getDurationInMinutes() {
        return durationInMinutes;
    }

    public void setDurationInMinutes(int durationInMinutes) {
        this.durationInMinutes = durationInMinutes;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getCanJoinBeforeHost() {
        return canJoinBeforeHost;
    }

    public void setCanJoinBeforeHost(boolean canJoinBeforeHost) {
        this.canJoinBeforeHost = canJoinBeforeHost;
    }

    public boolean getHostVideoOff() {
        return hostVideoOff;
    }

    public void setHostVideoOff(boolean hostVideoOff) {
        this.hostVideoOff = hostVideoOff;
    }

    public boolean getAttendeeVideoOff() {
        return attendeeVideoOff;
    }

    public void setAttendeeVideoOff(boolean attendeeVideoOff) {
        this.attendeeVideoOff = attendeeVideoOff;
    }

    public boolean isUsePmiAsMeetingID() {
        return usePmiAsMeetingID;
    }

    public void setUsePmiAsMeetingID(boolean usePmiAsMeetingID) {
        this.usePmiAsMeetingID = usePmiAsMeetingID;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public int getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(int repeatType) {
        this.repeatType = repeatType;
    }
}
