// Small working replacement of the Android-PickerView library, with only the members the app
// calls: a date and time picker.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;
import java.util.Date;

/**
 * An "OK" button over a DatePicker and a 24-hour TimePicker. The value is kept inside the range
 * in whole minutes (a start with seconds rounds up); it starts at the current time, moved into
 * the range. OK reports the value and closes the dialog.
 */
public class TimePickerView extends BasePickerView {

    private final DatePicker mDatePicker;
    private final TimePicker mTimePicker;
    private final Calendar mStart;
    private final Calendar mEnd;
    private final OnTimeSelectChangeListener mChangeListener;
    private Date mLast;
    private boolean mUpdating;

    /**
     * startDate / endDate may be null (no limit). type is {year, month, day, hours, minutes,
     * seconds}; the date part is hidden when the first three are false, the time part when hours
     * and minutes are false. Seconds are always 0.
     */
    public TimePickerView(Context context, final OnTimeSelectListener listener,
                          OnTimeSelectChangeListener changeListener,
                          Calendar startDate, Calendar endDate, boolean[] type) {
        super(context);
        mChangeListener = changeListener;
        mStart = toMinute(startDate, true);
        mEnd = toMinute(endDate, false);

        Button ok = new Button(context);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date date = clamp(picked()).getTime();
                if (listener != null) {
                    listener.onTimeSelect(date, v);
                }
                dialog.dismiss();
            }
        });
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        okParams.gravity = Gravity.END;
        contentContainer.addView(ok, okParams);

        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.VERTICAL);
        pickers.setGravity(Gravity.CENTER_HORIZONTAL);
        mDatePicker = new DatePicker(context);
        mTimePicker = new TimePicker(context);
        mTimePicker.setIs24HourView(true);
        pickers.addView(mDatePicker);
        pickers.addView(mTimePicker);
        if (type != null && type.length >= 5) {
            if (!type[0] && !type[1] && !type[2]) {
                mDatePicker.setVisibility(View.GONE);
            }
            if (!type[3] && !type[4]) {
                mTimePicker.setVisibility(View.GONE);
            }
        }
        // The OK button is added first so the scrolling pickers get the space that is left.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(pickers);
        contentContainer.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (mStart != null) {
            mDatePicker.setMinDate(mStart.getTimeInMillis());
        }
        if (mEnd != null) {
            mDatePicker.setMaxDate(mEnd.getTimeInMillis());
        }
        Calendar initial = clamp(toMinute(Calendar.getInstance(), false));
        mLast = initial.getTime();
        mUpdating = true;
        mDatePicker.init(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH),
                initial.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        onPickerChanged();
                    }
                });
        mTimePicker.setCurrentHour(initial.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(initial.get(Calendar.MINUTE));
        mUpdating = false;
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                onPickerChanged();
            }
        });
    }

    /**
     * Moves the pickers back into the range when needed and reports a changed value.
     */
    private void onPickerChanged() {
        if (mUpdating) {
            return;
        }
        Calendar picked = picked();
        Calendar value = clamp(picked);
        if (value != picked) {
            mUpdating = true;
            mDatePicker.updateDate(value.get(Calendar.YEAR), value.get(Calendar.MONTH),
                    value.get(Calendar.DAY_OF_MONTH));
            mTimePicker.setCurrentHour(value.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(value.get(Calendar.MINUTE));
            mUpdating = false;
        }
        Date date = value.getTime();
        if (!date.equals(mLast)) {
            mLast = date;
            if (mChangeListener != null) {
                mChangeListener.onTimeSelectChanged(date);
            }
        }
    }

    private Calendar picked() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
                mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0);
        return calendar;
    }

    private Calendar clamp(Calendar value) {
        if (mStart != null && value.before(mStart)) {
            return (Calendar) mStart.clone();
        }
        if (mEnd != null && value.after(mEnd)) {
            return (Calendar) mEnd.clone();
        }
        return value;
    }

    /**
     * A copy without seconds and milliseconds (rounded up to the next minute when up is true and
     * they were not 0), or null.
     */
    private static Calendar toMinute(Calendar calendar, boolean up) {
        if (calendar == null) {
            return null;
        }
        Calendar copy = (Calendar) calendar.clone();
        boolean partial = copy.get(Calendar.SECOND) != 0 || copy.get(Calendar.MILLISECOND) != 0;
        copy.set(Calendar.SECOND, 0);
        copy.set(Calendar.MILLISECOND, 0);
        if (up && partial) {
            copy.add(Calendar.MINUTE, 1);
        }
        return copy;
    }
}
