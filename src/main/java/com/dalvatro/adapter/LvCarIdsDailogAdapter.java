/*
 * Adapter that shows each string of a given list as one row of a dialog list, the row text being
 * the string itself.
 */
package com.dalvatro.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvatro.R;

import java.util.List;

public class LvCarIdsDailogAdapter extends BaseAdapter {

    /**
     * Kept by reference, so later changes to the caller's list show once the adapter is notified.
     */
    private List<String> mNumbers;
    private Activity activity;

    public LvCarIdsDailogAdapter(Activity activity, List<String> mNumbers) {
        this.activity = activity;
        this.mNumbers = mNumbers;
    }

    @Override
    public int getCount() {
        return mNumbers.size();
    }

    @Override
    public Object getItem(int i) {
        return mNumbers.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A new row is inflated on each call and the recycled view is ignored, so no view holder
        // is kept.
        View itemview = View.inflate(activity, R.layout.carids_dialog_item, null);

        TextView tv_carId = itemview.findViewById(R.id.tv_carId);
        tv_carId.setText(mNumbers.get(i));
        return itemview;
    }
}
