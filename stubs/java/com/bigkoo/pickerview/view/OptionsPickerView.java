// Small working replacement of the Android-PickerView library, with only the members the app
// calls: a one-column options picker.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the items (their toString()) in a ListView; a tap reports the row's index as options1
 * and closes the dialog.
 */
public class OptionsPickerView extends BasePickerView {

    private final ListView mListView;

    public OptionsPickerView(Context context, final OnOptionsSelectListener listener) {
        super(context);
        mListView = new ListView(context);
        contentContainer.addView(mListView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onOptionsSelect(position, 0, 0, view);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Sets the rows; the list is copied.
     */
    public void setPicker(List<?> items) {
        List<Object> rows = items == null ? new ArrayList<Object>() : new ArrayList<Object>(items);
        mListView.setAdapter(new ArrayAdapter<Object>(context,
                android.R.layout.simple_list_item_1, rows));
    }
}
