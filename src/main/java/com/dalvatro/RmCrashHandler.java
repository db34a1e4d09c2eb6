/*
 * Installs itself as the process-wide default handler for uncaught exceptions. On a crash it shows
 * a long Toast, writes a text report of the device, the app version and the stack traces to a
 * cache directory, waits a second, then hands the exception to the handler that was installed
 * before it. Init must run before any crash, because it stores the Application used for the Toast
 * and the package lookup, chooses the log directory and captures the previous handler.
 * SetPromptText changes the Toast text at any time before a crash.
 */
package com.dalvatro;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RmCrashHandler implements Thread.UncaughtExceptionHandler {

    private static RmCrashHandler mInstance;           //单例

    private String mStrPrompt = "Program exception, about to exit";        //提示信息

    /**
     * Names carry month, day and time to the second but no year, so two crashes within the same
     * second write the same name and the later file replaces the earlier one.
     */
    private DateFormat dateFmt = new SimpleDateFormat("MM_dd(HH_mm_ss)");//时间显示格式

    private String mPathSaveDir = "";             //SD的存放目录

    private Application mApp = null;

    //系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;

    /**
     * 获取单例
     */
    public static RmCrashHandler getInstance() {
        if (mInstance == null)
            mInstance = new RmCrashHandler();
        return mInstance;
    }

    /**
     * 捕获异常错误日志文件
     *
     * @param app
     */
    public void Init(Application app) {
        mApp = app;
        // The external cache is null while shared storage is unavailable; the app's own cache
        // takes the log then.
        File cacheDir = app.getExternalCacheDir();
        mPathSaveDir = (cacheDir != null ? cacheDir : app.getCacheDir()).getAbsolutePath();
        //获取系统默认的UncaughtException处理器
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        //设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    public void uncaughtException(Thread thread, final Throwable e) {
        //弹出提示
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The Toast runs on a fresh thread with its own Looper, since the crashing thread
                // cannot go on running a message loop; Looper.loop keeps this thread alive so the
                // Toast can be shown.
                Looper.prepare();
                Toast toast = Toast.makeText(mApp, mStrPrompt, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                Looper.loop();
            }
        }).start();
        //写入崩溃日志文件
        WriteCrashLog(e);
        try {
            // Gives the Toast thread about one second before the previous handler takes over the
            // exception.
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        //退出
        if (mDefaultHandler != null)
            mDefaultHandler.uncaughtException(thread, e);
    }

    /**
     * Returns false when the directory cannot be created or the write fails, and true once the
     * report is written; uncaughtException ignores the result.
     */
    private boolean WriteCrashLog(Throwable e) {
        String strCrashInfo = GetCrashInfo(e);
        String strCrashName = "crash_"+dateFmt.format(new Date()) + ".txt";
        File dir = new File(mPathSaveDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                // A Toast needs a Looper; a crashing thread without one goes on without it.
                if (Looper.myLooper() != null) {
                    Toast.makeText(mApp, "创建目录失败:" + mPathSaveDir, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        // FileOutputStream creates the file, or truncates an existing file with the same name.
        String strPathFile = mPathSaveDir + "/" + strCrashName;
        try (FileOutputStream fosCrash = new FileOutputStream(strPathFile)) {
            // Encoded in the platform's default charset.
            fosCrash.write(strCrashInfo.getBytes());
            return true;
        } catch (IOException Ex) {
            return false;
        }
    }

    /**
     * Builds the report between begin and end markers. It holds the device, the OS release, the
     * version name and code when the package lookup succeeds, and then the stack traces.
     */
    private String GetCrashInfo(Throwable e) {
        StringBuilder sb = new StringBuilder();
        sb.append("------------begin---------------\n");
        sb.append("DEVICE=" + Build.DEVICE + "\n");
        sb.append("VERSION=" + Build.VERSION.RELEASE + "\n");
        PackageManager pm = mApp.getPackageManager();
        try {
            // A failed lookup is only printed, and the report then lacks the two version lines.
            PackageInfo pi = pm.getPackageInfo(mApp.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (null != pi) {
                String strVName = pi.versionName == null ? "null" : pi.versionName;
                String strVCode = "" + pi.versionCode;
                sb.append("versionName=" + strVName + "\n");
                sb.append("versionCode=" + strVCode + "\n");
            }
        } catch (Exception exn) {
            exn.printStackTrace();
        }
        StringWriter wOut = new StringWriter();
        PrintWriter pw = new PrintWriter(wOut);
        e.printStackTrace(pw);
        Throwable eCause = e.getCause();
        // Each cause's full trace is appended again after the main trace, which already lists its
        // causes; for example, a chain with two causes yields three traces.
        while (eCause != null) {
            eCause.printStackTrace(pw);
            eCause = eCause.getCause();
        }
        pw.close();
        sb.append(wOut.toString()+"\n");
        sb.append("\n----------------end-------------");
        return sb.toString();
    }

    public void SetPromptText(String strPrompt) {
        mStrPrompt = strPrompt;
    }
}
