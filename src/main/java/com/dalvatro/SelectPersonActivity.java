/*
 * onCreate reads the flag and, when editing, the meeting, then requests the member list while a
 * progress HUD shows. getListMember posts through OnlineService.post, and its callback parses the
 * reply's data into Member objects on the OkHttp thread. It passes them to showResult, or null on
 * any failure. showResult, on the UI thread, pre-checks the edited meeting's members and refills
 * mMembers. Taps toggle isChecked in place, and onDone collects the checked members and hands them
 * on.
 */
package com.dalvatro;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.adapter.SelectPersonAdapter;
import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.bean.Member;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.constans.Constants;
import com.dalvatro.liuhai.StatusBarUtil;
import com.dalvatro.service.OnlineService;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Lets the user pick colleagues from the app server's member list. Extra "flag": 1 start now,
 * 2 schedule, 0 edit the meeting in "meeting_item" (its members start checked). Done opens the
 * matching screen with the picked colleagues.
 */
public class SelectPersonActivity extends AppCompatActivity {

    /**
     * Defaults to 1 (start now) when the extra is absent.
     */
    private int mFlag;
    private MeetingMemberBean mMeetingItem;
    /**
     * This is the list given to the adapter; showResult refills it in place and then notifies the
     * adapter.
     */
    private final List<Member> mMembers = new ArrayList<>();
    private SelectPersonAdapter mAdapter;
    private KProgressHUD mKProgressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_person);
        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);

        mFlag = getIntent().getIntExtra("flag", 1);
        mMeetingItem = (MeetingMemberBean) getIntent().getSerializableExtra("meeting_item");
        // Editing needs a meeting to write the members into, so flag 0 without one closes at once.
        if (mFlag == 0 && mMeetingItem == null) {
            finish();
            return;
        }

        findViewById(R.id.txt_top_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.txt_top_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });

        ListView listView = findViewById(R.id.member_list);
        mAdapter = new SelectPersonAdapter(this, mMembers);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the Member object itself, so the choice survives scrolling and is what
                // onDone reads.
                Member member = mMembers.get(position);
                member.isChecked = !member.isChecked;
                mAdapter.notifyDataSetChanged();
            }
        });

        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        // Stays up until showResult dismisses it, on success or on failure.
        mKProgressHUD.show();
        getListMember();
    }

    /**
     * Keeps the checked colleagues and opens the next screen for the flag, then closes.
     */
    private void onDone() {
        // Keeps the list order; with nothing checked, an empty list is still passed on.
        List<Member> checked = new ArrayList<>();
        for (Member member : mMembers) {
            if (member.isChecked) {
                checked.add(member);
            }
        }
        Intent intent;
        if (mFlag == 0) {
            // Replaces the meeting's member list with the new choice, so unchecking someone
            // removes them.
            mMeetingItem.member = checked;
            intent = new Intent(this, EditMeetingActivity.class);
            intent.putExtra("meeting_item", mMeetingItem);
        } else {
            // Other flags pass the choice through BaseApp's static list instead of the intent.
            // Flag 2 opens scheduling, and any other value starts a meeting now.
            BaseApp.setSelectMember(checked);
            intent = new Intent(this, mFlag == 2 ? ScheduleMeetingActivity.class : StartMeetingActivity.class);
        }
        startActivity(intent);
        // Closing here means going back from the next screen skips this picker.
        finish();
    }

    /**
     * Asks the app server for the colleagues (action listMember) through OnlineService.post; the
     * list is filled on the UI thread.
     */
    private void getListMember() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "listMember");
            jsonObject.put("email", AppPreference.getStringValue("user_name"));
            OnlineService.post(jsonObject.toString(), new OnlineService.ResultCallback() {
                @Override
                public void onResult(ResultBean resultBean) {
                    List<Member> members = null;
                    // A null reply, a non-zero code or empty data all leave members null, which
                    // showResult reports as failure.
                    if (resultBean != null && resultBean.code == 0 && !TextUtils.isEmpty(resultBean.data)) {
                        members = JSON.parseArray(resultBean.data, Member.class);
                    }
                    showResult(members);
                }
            });
        } catch (Exception e) {
            LogUtils.e("qifa", e);
            // Failing to build the request ends like a failed reply, so the HUD still closes.
            showResult(null);
        }
    }

    /**
     * On the UI thread: fills the list (null means the request failed), checking the edited
     * meeting's members.
     */
    private void showResult(final List<Member> members) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replies that arrive after the screen has started closing are dropped.
                if (isFinishing()) {
                    return;
                }
                mKProgressHUD.dismiss();
                // On failure the toast reuses the schedule_fail text, and the list keeps what it
                // showed before.
                if (members == null) {
                    Toast.makeText(SelectPersonActivity.this, getString(R.string.schedule_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Checks each fetched member whose email matches one already in the edited
                // meeting. For start or schedule mMeetingItem is null, so nothing is pre-checked.
                for (Member member : members) {
                    if (mMeetingItem != null && mMeetingItem.member != null) {
                        for (Member old : mMeetingItem.member) {
                            if (TextUtils.equals(old.email, member.email)) {
                                member.isChecked = true;
                            }
                        }
                    }
                }
                // Cleared and refilled in place because the adapter was built around this same
                // list.
                mMembers.clear();
                mMembers.addAll(members);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mKProgressHUD != null) {
            mKProgressHUD.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
    }
}
