/*
 * Holds two ways of reaching the app server. The static post sends one HTTP request with its JSON
 * Base64-encoded and then URL-encoded, decodes the reply the same way and hands a ResultBean to
 * the callback. The running service keeps one WebSocket per signed-in email: onStartCommand and
 * connect open it, and mSendReceiver forwards outgoing text. SocketListener parses pushes, stores
 * the login names and opens CallComingActivity for invites. onSocketGone schedules a reconnect
 * after each loss until onDestroy sets mDestroyed.
 */
package com.dalvatro.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalvatro.BaseApp;
import com.dalvatro.CallComingActivity;
import com.dalvatro.R;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.Base64;
import com.dalvatro.utils.LogUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Keeps one socket open to the app server for the signed-in account. Screens send through the
 * local broadcast "action_send_msg" (extra "msg", a JSON string); every message the server pushes
 * is re-broadcast locally as "action_receive_msg" with extra "result" (a ResultBean).
 */
public class OnlineService extends Service {
    private static final String TAG = "OnlineService";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Milliseconds between losing a socket and the next connect attempt.
     */
    private static final long RECONNECT_DELAY = 3000;

    /**
     * A main-thread handler. Reconnects, socket-loss handling and the re-broadcasts all run
     * through it, so OkHttp callback threads never change the fields directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OkHttpClient mClient;
    private WebSocket mWebSocket;
    /**
     * The account that the open socket belongs to; onStartCommand compares it with the stored user
     * to detect a change.
     */
    private String mEmail;
    /**
     * Set only in onDestroy; after that, connect and any queued reconnect open nothing.
     */
    private boolean mDestroyed;

    public static String getBaseUrl() {
        // Reads the resource through BaseApp, so the application must already have been created.
        return BaseApp.getInstance().getString(R.string.server_url);
    }

    public static String getEncodeString(String json) {
        return Base64.encode(json.getBytes(UTF_8));
    }

    public static String getdecodeString(String text) {
        byte[] bytes = Base64.decode(text);
        // A null decode result becomes an empty string instead of an exception.
        return bytes == null ? "" : new String(bytes, UTF_8);
    }

    /**
     * Posts one action to the app server as the screens do: the JSON, encoded with
     * getEncodeString and then URL-encoded, as text/plain. The reply, decoded into a ResultBean
     * (null when the request or its parsing fails), reaches the callback on the OkHttp thread.
     */
    public static void post(String json, final ResultCallback callback) {
        RequestBody body;
        try {
            // An encoding error reports null to the caller right away, on the calling thread,
            // before any network work.
            body = RequestBody.create(MediaType.parse("text/plain"), URLEncoder.encode(getEncodeString(json), "UTF-8"));
        } catch (Exception e) {
            LogUtils.e(TAG, e);
            callback.onResult(null);
            return;
        }
        Request request = new Request.Builder().url(getBaseUrl()).post(body).addHeader("Content-type", "text/plain").build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.d(TAG, "onFailure: " + e.getMessage());
                // Network failures reach the caller as null, the same as a reply that cannot be
                // parsed.
                callback.onResult(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResultBean resultBean = null;
                try {
                    // The body is Base64-decoded before parsing; any exception on a missing or
                    // malformed body leaves resultBean null.
                    resultBean = JSON.parseObject(getdecodeString(response.body().string()), ResultBean.class);
                } catch (Exception e) {
                    LogUtils.e(TAG, e);
                }
                callback.onResult(resultBean);
            }
        });
    }

    /** The reply of post. */
    public interface ResultCallback {
        void onResult(ResultBean resultBean);
    }

    private final BroadcastReceiver mSendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("msg");
            // With no socket the message is logged and dropped, not queued, and the sender gets no
            // signal.
            if (mWebSocket == null || TextUtils.isEmpty(msg)) {
                LogUtils.d(TAG, "socket not open, dropped: " + msg);
                return;
            }
            mWebSocket.send(msg);
        }
    };

    private final Runnable mReconnect = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mClient = new OkHttpClient();
        LocalBroadcastManager.getInstance(this).registerReceiver(mSendReceiver, new IntentFilter("action_send_msg"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A different signed-in account gets its own socket.
        if (mWebSocket != null && !TextUtils.equals(mEmail, AppPreference.getStringValue("user_name"))) {
            // Closed and cleared so the connect below opens a socket for the new account; with the
            // same account, connect finds the existing socket and does nothing.
            mWebSocket.close(1000, null);
            mWebSocket = null;
        }
        connect();
        // START_STICKY asks the system to recreate the service after it is killed; this method
        // never reads the intent, which is null on such a restart.
        return START_STICKY;
    }

    private void connect() {
        // Cancels any pending reconnect so a direct call and a scheduled one cannot both run.
        mHandler.removeCallbacks(mReconnect);
        // At most one socket exists at a time; one that is open or still connecting makes this a
        // no-op.
        if (mDestroyed || mWebSocket != null) return;
        mEmail = AppPreference.getStringValue("user_name");
        // With no signed-in user there is no socket and no retry; a later onStartCommand tries
        // again.
        if (TextUtils.isEmpty(mEmail)) return;
        String url;
        try {
            url = getString(R.string.socket_url) + "?email=" + URLEncoder.encode(mEmail, "UTF-8");
        } catch (Exception e) {
            LogUtils.e(TAG, e);
            return;
        }
        // Assigned at once, before the handshake completes, so calls in the meantime already see a
        // socket.
        mWebSocket = mClient.newWebSocket(new Request.Builder().url(url).build(), new SocketListener());
    }

    /**
     * Runs on the main thread when a socket fails or closes: a later attempt opens a new one.
     */
    private void onSocketGone(final WebSocket webSocket) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Ignores callbacks from a socket that has been replaced or cleared. For example,
                // the old account's socket closed in onStartCommand must not clear the new one.
                if (webSocket != mWebSocket) return;
                mWebSocket = null;
                // Each loss schedules one attempt RECONNECT_DELAY (3000 ms) later; a failed
                // attempt causes the next loss, so retries go on until the service is destroyed.
                if (!mDestroyed) mHandler.postDelayed(mReconnect, RECONNECT_DELAY);
            }
        });
    }

    private class SocketListener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            LogUtils.d(TAG, "receive: " + text);
            final ResultBean bean;
            try {
                // Every text frame is parsed as a ResultBean; frames that fail to parse are logged
                // and never broadcast.
                bean = JSON.parseObject(text, ResultBean.class);
                if (bean == null) return;
                // A successful login reply also stores the display name that MainActivity uses
                // when joining, plus the first and last names, each as an empty string when
                // missing.
                if ("login".equals(bean.action) && bean.code == 0) {
                    JSONObject obj = JSON.parseObject(text);
                    AppPreference.setStringValue("service_user_name", bean.name == null ? "" : bean.name);
                    AppPreference.setStringValue("user_first_name", obj.getString("first_name") == null ? "" : obj.getString("first_name"));
                    AppPreference.setStringValue("user_last_name", obj.getString("last_name") == null ? "" : obj.getString("last_name"));
                }
            } catch (Exception e) {
                LogUtils.e(TAG, e);
                return;
            }
            // Broadcasting and starting the activity happen on the main thread; bean is final so
            // the runnable can read it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("action_receive_msg");
                    intent.putExtra("result", bean);
                    LocalBroadcastManager.getInstance(OnlineService.this).sendBroadcast(intent);
                    // An invite with status 1 also opens CallComingActivity, with flag 0 and the
                    // bean as data. FLAG_ACTIVITY_NEW_TASK is required because a service is not an
                    // activity context.
                    if ("invite".equals(bean.action) && bean.status == 1) {
                        Intent call = new Intent(OnlineService.this, CallComingActivity.class);
                        call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        call.putExtra("flag", 0);
                        call.putExtra("data", bean);
                        startActivity(call);
                    }
                }
            });
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close so the socket finishes closing and onClosed schedules the
            // reconnect.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            onSocketGone(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            LogUtils.d(TAG, "socket failure: " + t);
            onSocketGone(webSocket);
        }
    }

    @Override
    public void onDestroy() {
        // Set first, so any connect that is still queued or called later does nothing.
        mDestroyed = true;
        // Drops the pending reconnect along with any queued re-broadcasts.
        mHandler.removeCallbacksAndMessages(null);
        if (mWebSocket != null) {
            mWebSocket.close(1000, null);
            mWebSocket = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSendReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound; binding returns no interface.
        return null;
    }
}
