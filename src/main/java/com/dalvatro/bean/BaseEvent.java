/*
 * Immutable pair of an int event code and a message text, set once in the constructor and read
 * through getters.
 */
package com.dalvatro.bean;

public class BaseEvent {
    private int event;
    private String message;

    public BaseEvent(int event, String message) {
        this.event = event;
        this.message = message;
    }

    public int getEvent() {
        return event;
    }

    public String getMessage() {
        return message;
    }

}
