/*
 * Binds one member row for a RecyclerView: name text, a status label with matching icon for codes
 * 0, 1 and 2, and the checkbox state.
 */
package com.dalvatro;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvatro.bean.Member;

class MemberViewHolder extends RecyclerView.ViewHolder {

    private final TextView mNameView;
    private final CheckBox mCheckbox;

    private final TextView mStatus;

    MemberViewHolder(View itemView) {
        super(itemView);
        mNameView = itemView.findViewById(R.id.name);
        mCheckbox = itemView.findViewById(R.id.checkbox);
        mStatus = itemView.findViewById(R.id.status);

    }

    /**
     * A status outside 0 to 2 leaves the text and icon unchanged, so a recycled row keeps its
     * previous member's status.
     */
    void update(Member member) {
        mNameView.setText(member.name);

        // 0: offline, 1: online, 2: busy
        switch (member.status) {
            case 0:
                mStatus.setText(R.string.user_status_offline);
                mStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.status_offline, 0, 0, 0);
                break;
            case 1:
                mStatus.setText(R.string.user_status_online);
                mStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.status_online, 0, 0, 0);
                break;
            case 2:
                mStatus.setText(R.string.user_status_busy);
                mStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.status_busy, 0, 0, 0);
                break;
        }

        // Set on every bind, since recycled rows would otherwise keep the previous member's check
        // state.
        mCheckbox.setChecked(member.isChecked);


    }

}
