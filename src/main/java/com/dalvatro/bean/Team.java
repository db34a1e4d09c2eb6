/*
 * A team with an id, name, member count and member list, usable by the index-bar list library
 * because getTarget supplies the text to index.
 */
package com.dalvatro.bean;

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean;

import java.io.Serializable;
import java.util.List;

/**
 * 分类的实体
 * 继承 {@link BaseIndexPinyinBean}，以 name 作为拼音索引的目标
 */

public class Team extends BaseIndexPinyinBean implements Serializable {
    public String group_id;
    public String name;
    public int total;
    /**
     * Final and set only by the constructor; group_id and total keep their defaults unless
     * assigned later.
     */
    public final List<Member> members;

    @Override
    public String toString() {
        return "Team{" +
                "group_id='" + group_id + '\'' +
                ", name='" + name + '\'' +
                ", total=" + total +
                ", members=" + members +
                '}';
    }

    public Team(String name, List<Member> members) {
        this.name = name;
        this.members = members;
    }

    @Override
    public String getTarget() {
        // A null name gives a null index target.
        return name;
    }

}
