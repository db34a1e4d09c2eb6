package com.dalvatro.bean;

import java.io.Serializable;

/**
 * One person that can be invited to a meeting.
 */
public class Member implements Serializable {
    public String name;
    public String email;
    public String groupName;
    /**
     * 0 offline, 1 online, 2 busy.
     */
    public int status;
    /**
     * Selected in the member picker.
     */
    public boolean isChecked;

    @Override
    public String toString() {
        return "Member{" +
                "name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", groupName='" + groupName + '\'' +
                ", status=" + status +
                ", isChecked=" + isChecked +
                '}';
    }
}
