/*
 * Presents a form for joining a meeting through the Zoom SDK by meeting number and display name,
 * with quick picks from numbers joined before. onCreate reads the saved number list and name from
 * AppPreference, fills up to three history rows plus an optional more button, and prefills the
 * name according to the from extra. It joins at once when the screen is opened by a view link.
 * Both the join button and the view link run onClickBtnJoin, which validates input, requests the
 * join, keeps one meeting-status listener in mMeetingServiceListener and appends the number to the
 * saved history. That listener writes the name back to preferences for the next prefill, and
 * onDestroy unregisters it.
 */
package com.dalvatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.adapter.LvCarIdsDailogAdapter;
import com.dalvatro.constans.Constants;
import com.dalvatro.liuhai.StatusBarUtil;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

public class JoinActivity extends Activity implements View.OnClickListener {
    private static final String TAG = JoinActivity.class.getSimpleName();

    private EditText mEdtUserName;
    private EditText mEdtMeetingNo;
    private TextView mBtnJoin;
    private View mCancelBtn;

    private TextView mFirstTv;
    private TextView mSecondTv;
    private TextView mThirdTv;

    private View mFirstDline;
    private View mSecondDline;
    private View mThirdDline;

    /**
     * Saved meeting numbers in stored order. Loaded in onCreate, reloaded and extended by every
     * join attempt that passes validation, and read by the more dialog.
     */
    private List<String> mHistoryList;
    private View mHistoryView;
    private View mHistoryItemView;
    private ImageView mArrowUp;
    private View mMore;

    /**
     * Value of the from extra, 1 when absent. 1 prefills the name from the last connecting join;
     * any other value uses service_user_name.
     */
    private int mFrom;
    private KProgressHUD mKProgressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_activity);

        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);

        mFrom = getIntent().getIntExtra("from", 1);
        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        // May be null when nothing is saved; the null checks here and in onClickBtnJoin cover that
        // case.
        mHistoryList = AppPreference.getStringList("history_number");

        mEdtUserName = findViewById(R.id.name);
        mEdtMeetingNo = findViewById(R.id.num);
        mBtnJoin = findViewById(R.id.btnLogin);
        mBtnJoin.setOnClickListener(this);
        mCancelBtn = findViewById(R.id.txt_top_cancel);
        mCancelBtn.setOnClickListener(this);

        mHistoryView = findViewById(R.id.history);
        mHistoryView.setOnClickListener(this);
        mHistoryItemView = findViewById(R.id.history_item);

        //历史会议号
        mFirstTv = findViewById(R.id.history_item_1);
        mSecondTv = findViewById(R.id.history_item_2);
        mThirdTv = findViewById(R.id.history_item_3);

        mFirstTv.setOnClickListener(this);
        mSecondTv.setOnClickListener(this);
        mThirdTv.setOnClickListener(this);

        mFirstDline = findViewById(R.id.first_divide);
        mSecondDline = findViewById(R.id.second_divide);
        mThirdDline = findViewById(R.id.third_divide);

        mMore = findViewById(R.id.more);
        mMore.setOnClickListener(this);

        mArrowUp = findViewById(R.id.arrow_up);
        // Starts at 180 degrees to match the collapsed list; onClick switches between 0 and 180 as
        // the list opens and closes.
        mArrowUp.setRotation(180);

        // Each case shows as many rows as there are entries, up to three. Size 0 is excluded by
        // the isEmpty test, so default means four or more entries, which also shows the more
        // button. For example, five saved numbers fill the rows with entries 0, 1 and 2 and leave
        // entries 3 and 4 for the more dialog.
        if (mHistoryList != null && !mHistoryList.isEmpty()) {
            int size = mHistoryList.size();
            switch (size) {
                case 1:
                    mFirstTv.setText(mHistoryList.get(0));
                    mFirstTv.setVisibility(View.VISIBLE);
                    mFirstDline.setVisibility(View.VISIBLE);

                    mSecondTv.setVisibility(View.GONE);
                    mSecondDline.setVisibility(View.GONE);
                    mThirdTv.setVisibility(View.GONE);
                    mThirdDline.setVisibility(View.GONE);
                    mMore.setVisibility(View.GONE);
                    break;
                case 2:
                    mFirstTv.setText(mHistoryList.get(0));
                    mFirstTv.setVisibility(View.VISIBLE);
                    mFirstDline.setVisibility(View.VISIBLE);

                    mSecondTv.setText(mHistoryList.get(1));
                    mSecondTv.setVisibility(View.VISIBLE);
                    mSecondDline.setVisibility(View.VISIBLE);
                    mThirdTv.setVisibility(View.GONE);
                    mThirdDline.setVisibility(View.GONE);
                    mMore.setVisibility(View.GONE);
                    break;
                case 3:
                    mFirstTv.setText(mHistoryList.get(0));
                    mFirstTv.setVisibility(View.VISIBLE);
                    mFirstDline.setVisibility(View.VISIBLE);

                    mSecondTv.setText(mHistoryList.get(1));
                    mSecondTv.setVisibility(View.VISIBLE);
                    mSecondDline.setVisibility(View.VISIBLE);

                    mThirdTv.setText(mHistoryList.get(2));
                    mThirdTv.setVisibility(View.VISIBLE);
                    mThirdDline.setVisibility(View.VISIBLE);

                    mMore.setVisibility(View.GONE);
                    break;
                default:

                    mFirstTv.setText(mHistoryList.get(0));
                    mFirstTv.setVisibility(View.VISIBLE);
                    mFirstDline.setVisibility(View.VISIBLE);

                    mSecondTv.setText(mHistoryList.get(1));
                    mSecondTv.setVisibility(View.VISIBLE);
                    mSecondDline.setVisibility(View.VISIBLE);

                    mThirdTv.setText(mHistoryList.get(2));
                    mThirdTv.setVisibility(View.VISIBLE);
                    mThirdDline.setVisibility(View.VISIBLE);

                    mMore.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            // INVISIBLE rather than GONE hides the history header while keeping its space in the
            // layout.
            mHistoryView.setVisibility(View.INVISIBLE);
        }
        if (mFrom == 1) {
            // Written by the status listener on connecting and cleared on failure, so after a
            // failed join this falls back to the device model name.
            String joinName = AppPreference.getStringValue("history_user_name");
            if (!TextUtils.isEmpty(joinName)) {
                mEdtUserName.setText(joinName);
            } else {
                mEdtUserName.setText(Build.MODEL);
            }
        } else {
            mEdtUserName.setText(AppPreference.getStringValue("service_user_name", ""));
        }
        Intent intent = getIntent();
        // A view link such as dalvatro://join/<meeting number>?name=<display name> fills the form
        // and joins once; the age query parameter is only logged.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                String name = uri.getQueryParameter("name");
                String age = uri.getQueryParameter("age");
                LogUtils.i("view_data", "name:" + name + " age:" + age);
                if (!TextUtils.isEmpty(name)) mEdtUserName.setText(name);
                // The last path segment becomes the meeting number. onClickBtnJoin still rejects
                // it if empty, and a missing name parameter keeps the prefilled name.
                mEdtMeetingNo.setText(uri.getLastPathSegment());
                onClickBtnJoin();
            }
        }
    }

    /**
     * Dispatches on view id. The history rows only copy their shown text into the meeting number
     * field and do not start a join.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnLogin) {
            onClickBtnJoin();
        } else if (v.getId() == R.id.txt_top_cancel) {
            finish();
        } else if (v.getId() == R.id.history) {
            if (mHistoryItemView.getVisibility() == View.GONE) {
                mHistoryItemView.setVisibility(View.VISIBLE);
                mArrowUp.setRotation(0);
            } else {
                mHistoryItemView.setVisibility(View.GONE);
                mArrowUp.setRotation(180);
            }
        } else if (v.getId() == R.id.more) {

            View dialogView = View.inflate(JoinActivity.this, R.layout.carids_dialog, null);
            ListView moreListView = dialogView.findViewById(R.id.lv_carids);
            // Copies the list into a fixed-size list and skips the first three entries, which
            // already have rows. onCreate makes the more button visible only when four or more
            // entries were loaded, so start index 3 is in range. With five entries, moreNumbers
            // holds entries 3 and 4.
            String[] numbers = new String[mHistoryList.size()];
            mHistoryList.toArray(numbers);
            List<String> stringList = Arrays.asList(numbers);
            List<String> moreNumbers = stringList.subList(3, stringList.size());
            final LvCarIdsDailogAdapter adapter = new LvCarIdsDailogAdapter(JoinActivity.this, moreNumbers);
            moreListView.setAdapter(adapter);
            final AlertDialog moreDialog = new AlertDialog.Builder(JoinActivity.this)
                    .setView(dialogView)
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();

            moreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes moreNumbers, so it maps back to history entry position + 3.
                    // Picking fills the field without joining.
                    mEdtMeetingNo.setText(moreNumbers.get(position));
                    moreDialog.dismiss();
                }
            });
            moreDialog.show();
        } else if (v.getId() == R.id.history_item_1) {
            mEdtMeetingNo.setText(mFirstTv.getText());
        } else if (v.getId() == R.id.history_item_2) {
            mEdtMeetingNo.setText(mSecondTv.getText());
        } else if (v.getId() == R.id.history_item_3) {
            mEdtMeetingNo.setText(mThirdTv.getText());
        }
    }

    /**
     * The listener is kept in a field so it can be removed by the next tap, when waiting for the
     * host and in onDestroy.
     */
    MeetingServiceListener mMeetingServiceListener;

    /**
     * Checks run in order: meeting number, then name, then SDK initialisation. Each failed check
     * shows a toast and returns before the spinner or listener is touched. After the checks the
     * spinner is shown, and the first status callback dismisses it.
     */
    private void onClickBtnJoin() {
        final String name = mEdtUserName.getText().toString().trim();
        final String no = mEdtMeetingNo.getText().toString().trim();

        if (no.length() == 0) {
            Toast.makeText(this, getString(R.string.input_meeting_no), Toast.LENGTH_LONG).show();
            return;
        }

        if (name.length() == 0) {
            Toast.makeText(this, getString(R.string.input_meeting_name), Toast.LENGTH_LONG).show();
            return;
        }

        ZoomSDK zoomSDK = ZoomSDK.getInstance();

        if (!zoomSDK.isInitialized()) {
            Toast.makeText(this, getString(R.string.sdk_not_init), Toast.LENGTH_LONG).show();
            return;
        }
        if (!mKProgressHUD.isShowing()) {
            mKProgressHUD.show();
        }
        JoinMeetingOptions opts = new JoinMeetingOptions();
        // Audio is skipped when the SDK's auto-connect VoIP setting is off.
        opts.no_audio = !ZoomSDK.getInstance().getMeetingSettingsHelper().isAutoConnectVoIPWhenJoinMeetingEnabled();

        JoinMeetingParams params = new JoinMeetingParams();
        params.meetingNo = no;
        params.displayName = name;

        // One-element arrays let the anonymous listener store values into locals, which must be
        // effectively final to be captured.
        final long[] meeting_id = new long[1];
        final String[] meeting_uuid = new String[1];
        final MeetingService meetingService = zoomSDK.getMeetingService();
        meetingService.joinMeetingWithParams(this, params, opts);
        // An earlier tap's listener goes first, so only one stays registered.
        meetingService.removeListener(mMeetingServiceListener);
        mMeetingServiceListener = new MeetingServiceListener() {
            @Override
            public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode) {
                // Any status change ends the loading state, whatever the outcome.
                if (mKProgressHUD.isShowing()) {
                    mKProgressHUD.dismiss();
                }
                switch (meetingStatus) {
                    case MEETING_STATUS_FAILED:
                        // Clearing the name makes the next open with from=1 fall back to the
                        // device model.
                        AppPreference.setStringValue("history_user_name", "");
                        break;
                    case MEETING_STATUS_CONNECTING:
                        // name is the trimmed text captured from the tap that started this join.
                        AppPreference.setStringValue("history_user_name", name);
                        break;
                    case MEETING_STATUS_DISCONNECTING:
                        meeting_id[0] = meetingService.getCurrentRtcMeetingNumber();
                        meeting_uuid[0] = meetingService.getCurrentRtcMeetingID();
                        break;
                    case MEETING_STATUS_WAITINGFORHOST:
                        // Leaves instead of waiting. The listener then unregisters itself, so
                        // later statuses from this session do not reach it.
                        meetingService.leaveCurrentMeeting(true);
                        // runOnUiThread makes the toast show on the UI thread, whichever thread
                        // delivers the callback.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Code to run on the UI thread.
                                Toast.makeText(JoinActivity.this, "请等待主持人加入", Toast.LENGTH_SHORT).show();
                            }
                        });

                        meetingService.removeListener(mMeetingServiceListener);
                        break;
                }
            }
        };

        meetingService.addListener(mMeetingServiceListener);

        // Reloads the list from preferences rather than reusing the field, then appends the number
        // only if it is not already saved, so a repeated number keeps its old position. This runs
        // as soon as the join is requested, before any status arrives, so failed joins are
        // recorded too.
        mHistoryList = AppPreference.getStringList("history_number");
        if (mHistoryList != null) {
            if (!mHistoryList.contains(no)) {
                mHistoryList.add(no);
            }
            AppPreference.setStringList("history_number", mHistoryList);
        } else {
            mHistoryList = new ArrayList<>();
            mHistoryList.add(no);
            AppPreference.setStringList("history_number", mHistoryList);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied right after super.finish so the closing uses these animations instead of the
        // default ones.
        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no join was attempted. Otherwise removing the listener stops callbacks into
        // this finished screen.
        if (mMeetingServiceListener != null) {
            ZoomSDK.getInstance().getMeetingService().removeListener(mMeetingServiceListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
