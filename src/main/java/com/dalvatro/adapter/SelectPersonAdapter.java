/*
 * Binds a list of members to rows showing the member's name, a check box and an online status,
 * with a group heading above the first member of each group. Views are reused through a ViewHolder
 * stored as the row's tag. Headings assume members of one group sit next to each other, since each
 * row only compares itself with the row before it.
 */
package com.dalvatro.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalvatro.R;
import com.dalvatro.bean.Member;

import java.util.List;

public class SelectPersonAdapter extends BaseAdapter {

    private List<Member> mMembers;
    private Activity activity;

    public SelectPersonAdapter(Activity activity, List<Member> mMembers) {
        this.activity = activity;
        this.mMembers = mMembers;
    }

    @Override
    public int getCount() {
        return mMembers.size();
    }

    @Override
    public Object getItem(int i) {
        return mMembers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        View itemview;

        // A null view means a fresh row: inflate it and store its holder as the tag; otherwise the
        // tag of the recycled row is reused.
        if (view==null){
            viewHolder=new ViewHolder();
            itemview = View.inflate(activity, R.layout.person_item_copy, null);
            viewHolder.name =  itemview.findViewById(R.id.name);
            viewHolder.checkBox =  itemview.findViewById(R.id.checkbox);
            viewHolder.title =  itemview.findViewById(R.id.title);
            viewHolder.status = itemview.findViewById(R.id.status);
            itemview.setTag(viewHolder);
        }else {
            viewHolder= (ViewHolder) view.getTag();
            itemview=view;
        }
        final Member member = mMembers.get(i);

        // The heading is shown at position 0 and wherever groupName differs from the previous row;
        // groups A, A, B give headings on rows 0 and 2. TextUtils.equals treats two null names as
        // equal.
        if (i == 0) {
            viewHolder. title.setVisibility(View.VISIBLE);
        } else {
            final Member memberPri = mMembers.get(i - 1);
            if (TextUtils.equals(member.groupName, memberPri.groupName)) {
                viewHolder.title.setVisibility(View.GONE);
            } else {
                viewHolder.title.setVisibility(View.VISIBLE);
            }
        }

        // Text is set even when the heading is hidden, so a reused row never keeps an old group
        // name.
        viewHolder.title.setText(member.groupName);
        viewHolder.name.setText(member.name);
        //状态 0：离线 1：在线 2：忙碌中
        switch (member.status) {
            case 0:
                viewHolder.status.setText(R.string.user_status_offline);
                viewHolder.status.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.status_offline, 0, 0, 0);
                break;
            case 1:
                viewHolder.status.setText(R.string.user_status_online);
                viewHolder.status.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.status_online, 0, 0, 0);
                break;
            case 2:
                viewHolder.status.setText(R.string.user_status_busy);
                viewHolder.status.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.status_busy, 0, 0, 0);
                break;
        }

        // No listener is set on the check box here, so its state only mirrors member.isChecked.
        viewHolder.checkBox.setChecked(member.isChecked);
        return itemview;
    }

    /**
     * Caches the four child views of a row so getView does not look them up again on reuse.
     */
    public static class ViewHolder {
        public TextView name;
        public CheckBox checkBox;
        public TextView title;
        public TextView status;

    }
}
