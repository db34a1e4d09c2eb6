/*
 * Plain data holder for a group's id, name and total count, with a toString that prints all three
 * fields.
 */
package com.dalvatro.bean;

public class MeetingGroupBean {
    public String group_id;
    public String name;
    public int total;
    @Override
    public String toString() {
        return "MeetingGroupBean{" +
                "group_id='" + group_id + '\'' +
                ", name='" + name + '\'' +
                ", total=" + total +
                '}';
    }
}
