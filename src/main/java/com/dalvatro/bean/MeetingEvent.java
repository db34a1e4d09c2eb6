package com.dalvatro.bean;

/**
 * A meeting notification: the meeting and the text to show; both are set only in the
 * constructor.
 */
public class MeetingEvent {
    private final MeetingMemberBean message;
    private final String title;

    public MeetingEvent(MeetingMemberBean message, String title) {
        this.message = message;
        this.title = title;
    }

    public MeetingMemberBean getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }
}
