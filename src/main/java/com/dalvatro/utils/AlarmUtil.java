package com.dalvatro.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

/**
 * description：警报工具类
 */

public class AlarmUtil {
    private static AlarmManager alarmManager;
    //管理定时器: every PendingIntent set, with its request id (one id can have several alarms)
    private static HashMap<PendingIntent, Integer> intentHashMap = new HashMap<>();

    /**
     * description：控制定时器
     */
    public static void controlAlarm(Context context, long triggerAtMillis, long requestId, Intent intentService) {
        // Fetched once on the first schedule and kept; both cancel methods use this field, so
        // controlAlarm must have run at least once before either is called.
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        // requestId is narrowed to int for both the request code and the map value, so 4294967297L
        // collides with 1. FLAG_UPDATE_CURRENT makes a repeated id and intent update the existing
        // PendingIntent.
        PendingIntent sender = PendingIntent.getBroadcast(context,(int) requestId, intentService,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP expects triggerAtMillis as wall-clock epoch milliseconds and wakes the
        // device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, sender);
        intentHashMap.put(sender, (int) requestId);
    }

    /**
     * description：显示Snackbar
     */
    public static void showToast(Context context, View container, CharSequence text, int duration) {
        // Callers pass Toast's LENGTH_SHORT or LENGTH_LONG.
        Snackbar.make(container, text, duration == Toast.LENGTH_LONG ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    /**
     * description：取消一个指定的定时器 (every alarm set with this request id)
     */
    public static void cancelAlarm(long requestCode) {    //获取指定定时器，进行取消
        for (Map.Entry<PendingIntent, Integer> entry : intentHashMap.entrySet()) {
            if (entry.getValue() == (int) requestCode) {
                alarmManager.cancel(entry.getKey());
            }
        }
    }

    /**
     * description：取消所有定时器
     */
    public static void cancelAllAlarm() {
        // Entries are not removed here, so every alarm ever set is cancelled again.
        for (PendingIntent pendingIntent : intentHashMap.keySet()) {
            alarmManager.cancel(pendingIntent);
        }
    }
}
