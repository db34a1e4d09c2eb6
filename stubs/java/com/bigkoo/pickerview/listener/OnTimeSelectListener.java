// Small working replacement of the Android-PickerView library, with only the members the app
// calls: the confirm callback of the time picker.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

/**
 * Told the picked time when the user confirms; v is the confirm button.
 */
public interface OnTimeSelectListener {

    void onTimeSelect(Date date, View v);
}
