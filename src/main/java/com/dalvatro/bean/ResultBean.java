/*
 * Serializable flat holder that carries whichever fields a given message fills: a result code and
 * text, an action name, meeting and party identifiers, host and meeting settings, login values,
 * version info and meeting links. Fields a message lacks keep their defaults, null for strings and
 * 0 for numbers.
 */
package com.dalvatro.bean;

import java.io.Serializable;

public class ResultBean implements Serializable {
    public int code;
    public String ws_id;
    public String msg;
    public long meeting_id;
    public long parties_id;
    public String meeting_uuid;
    public String action;
    public String host_name;
    public String topic;
    public String token;
    public String email;
    public String password;//密码   参会密码
    public String data;
    public int beat;
    public int status;
    public int open;
    public String name;
    public String url;
    public String version;
    public String note;
    /**
     * Nested group data; stays null unless a message fills it.
     */
    public MeetingGroupBean groupBean;

    /**
     * These three settings and enforce_login are ints, while auto_recording is a String.
     */
    public int host_video;
    public int participant_video;
    public int join_before_host;
    /**
     * 是否自动录制会议
     */
    public String auto_recording;
    /**
     * 是否在登录后才可加入会议
     */
    public int enforce_login;

    public String start_url;
    public String join_url;

    @Override
    public String toString() {
        // Prints every field, groupBean through its own toString; the int fields host_video,
        // participant_video, join_before_host and enforce_login are printed inside quotes like
        // strings, for example host_video='1'.
        return "ResultBean{" +
                "code=" + code +
                ", ws_id='" + ws_id + '\'' +
                ", msg='" + msg + '\'' +
                ", meeting_id=" + meeting_id +
                ", parties_id=" + parties_id +
                ", meeting_uuid='" + meeting_uuid + '\'' +
                ", action='" + action + '\'' +
                ", host_name='" + host_name + '\'' +
                ", topic='" + topic + '\'' +
                ", token='" + token + '\'' +
                ", email='" + email + '\'' +
                ", password='" + password + '\'' +
                ", data='" + data + '\'' +
                ", beat=" + beat +
                ", status=" + status +
                ", open=" + open +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", version='" + version + '\'' +
                ", note='" + note + '\'' +
                ", groupBean=" + groupBean +
                ", host_video='" + host_video + '\'' +
                ", participant_video='" + participant_video + '\'' +
                ", join_before_host='" + join_before_host + '\'' +
                ", auto_recording='" + auto_recording + '\'' +
                ", enforce_login='" + enforce_login + '\'' +
                ", start_url='" + start_url + '\'' +
                ", join_url='" + join_url + '\'' +
                '}';
    }
}
