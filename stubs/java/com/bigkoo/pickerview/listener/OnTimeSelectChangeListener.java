// Small working replacement of the Android-PickerView library, with only the members the app
// calls: the change callback of the time picker.
package com.bigkoo.pickerview.listener;

import java.util.Date;

/**
 * Told each time the shown value changes, before any confirm.
 */
public interface OnTimeSelectChangeListener {

    void onTimeSelectChanged(Date date);
}
