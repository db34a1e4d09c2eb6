package com.dalvatro;

import android.app.Application;

import com.dalvatro.bean.Member;
import com.dalvatro.constans.DomainUtils;
import com.dalvatro.utils.AppPreference;

import java.util.ArrayList;
import java.util.List;

import us.zoom.sdk.ZoomSDK;

/**
 * The Application: sets up the preferences, the crash log and the meeting SDK, and keeps the
 * colleagues picked in SelectPersonActivity for the screen opened after it.
 */
public class BaseApp extends Application {

    private static BaseApp sInstance;

    private static List<Member> sSelectMember = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        AppPreference.init(this);
        RmCrashHandler.getInstance().Init(this);
        ZoomSDK.getInstance().initialize(this, DomainUtils.getZoomDomain());
    }

    public static BaseApp getInstance() {
        return sInstance;
    }

    public static List<Member> getSelectMember() {
        return sSelectMember;
    }

    public static void setSelectMember(List<Member> members) {
        sSelectMember = members;
    }
}
