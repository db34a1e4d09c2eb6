/*
 * Holds the title view of one team row in a RecyclerView list and fills it with the team's name on
 * each bind.
 */
package com.dalvatro;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvatro.bean.Team;

class TeamViewHolder extends RecyclerView.ViewHolder {
    private final TextView mTitleView;

    TeamViewHolder(View itemView) {
        super(itemView);
        mTitleView = itemView.findViewById(R.id.title);
    }

    void update(Team team) {
        mTitleView.setText(team.name);
    }
}
