package com.dalvatro.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Set;

/**
 * description：警报工具类
 */

public class AlarmUtil {
    private static AlarmManager alarmManager;
    //管理定时器
    private static HashMap<Integer, PendingIntent> intentHashMap = new HashMap<>();

    /**
     * description：控制定时器
     */
    public static void controlAlarm(Context context, long triggerAtMillis, long requestId, Intent intentService) {
        // Fetched once on the first schedule and kept; both cancel methods use this field, so
        // controlAlarm must have run at least once before either is called.
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        // requestId is narrowed to int for both the request code and the map key, so 4294967297L
        // collides with 1. FLAG_UPDATE_CURRENT makes a repeated id update the existing
        // PendingIntent.
        PendingIntent sender = PendingIntent.getBroadcast(context,(int) requestId, intentService,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP expects triggerAtMillis as wall-clock epoch milliseconds and wakes the
        // device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, sender);
        intentHashMap.put((int) requestId, sender);
    }

    /**
     * description：显示Snackbar
     */
    public static void showToast(Context context, View container, CharSequence text, int duration) {
        Snackbar.make(container, text, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * description：取消一个指定的定时器
     */
    public static void cancelAlarm(long requestCode) {    //获取指定定时器，进行取消
        PendingIntent pendingIntent = intentHashMap.get((int) requestCode);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * description：取消所有定时器
     */
    public static void cancelAllAlarm() {
        // Entries are not removed here, so every id ever scheduled is cancelled again.
        Set<Integer> keys = intentHashMap.keySet();
        for (Integer key : keys) {
            PendingIntent pendingIntent = intentHashMap.get(key);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
    }
}
