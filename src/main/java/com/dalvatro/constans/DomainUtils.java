package com.dalvatro.constans;

/**
 * Addresses of outside services.
 */
public class DomainUtils {

    /**
     * The domain the meeting SDK is initialized with.
     */
    public static String getZoomDomain() {
        return "meeting.dalvatro.example";
    }
}
