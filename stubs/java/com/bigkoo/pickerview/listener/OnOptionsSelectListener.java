// Small working replacement of the Android-PickerView library, with only the members the app
// calls: the callback of the options picker.
package com.bigkoo.pickerview.listener;

import android.view.View;

/**
 * Told the picked row; with one column options2 and options3 are 0.
 */
public interface OnOptionsSelectListener {

    void onOptionsSelect(int options1, int options2, int options3, View v);
}
