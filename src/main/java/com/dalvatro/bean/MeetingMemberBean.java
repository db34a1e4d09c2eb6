/*
 * Serializable data holder for one meeting: topic, identifiers, both passwords, start time, host
 * email and name, type, join link, duration and its member list. Fields are public and set
 * directly; any left unset keep their defaults.
 */
package com.dalvatro.bean;

import java.io.Serializable;
import java.util.List;

public class MeetingMemberBean implements Serializable {

    public String topic;
    public String meeting_uuid;
    public String password, h323_password;//密码   参会密码
    public long start_time;
    public String email;
    public String name;
    public int start;
    public String type;
    public String join_url;
    public int duration;//期望会议时长
    public long meeting_id;
    public List<Member> member;
    @Override
    public String toString() {
        return "MeetingMemberBean{" +
                "topic='" + topic + '\'' +
                ", meeting_uuid='" + meeting_uuid + '\'' +
                ", password='" + password + '\'' +
                ", h323_password='" + h323_password + '\'' +
                ", start_time=" + start_time +
                ", email='" + email + '\'' +
                ", name='" + name + '\'' +
                ", start=" + start +
                ", type='" + type + '\'' +
                ", join_url='" + join_url + '\'' +
                ", duration=" + duration +
                ", meeting_id=" + meeting_id +
                ", member=" + member +
                '}';
    }
}
