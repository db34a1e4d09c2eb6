/*
 * Tests MainActivity's settings tab and the screens it opens against AppServer: joining the
 * personal meeting by tapping its number, a stopped server, signing out, saving personal meeting
 * settings, join preferences and the about screen. settingsTab is the common entry: it signs Alice
 * in, builds MainActivity into mMain, opens the tab and waits until the personal number is shown
 * and editable. closeMain tears that activity down after each test. opens taps a row and checks
 * which screen the next started intent names.
 */
package com.dalvatro;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.dalvatro.bean.ResultBean;
import com.dalvatro.service.OnlineService;
import com.dalvatro.utils.AppPreference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;
import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.MeetingRecords;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingSettingsHelper;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingFragmentTest extends AppTestBase {

    /**
     * Set by settingsTab or directly by a test; it stays null when a test never builds
     * MainActivity, which closeMain allows for.
     */
    private ActivityController<MainActivity> mMain;

    /** The screen leaves EventBus, so that later tests' events do not reach it. */
    @After
    public void closeMain() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    /** Alice signed in, on the settings tab, once the personal meeting number has come in. */
    private MainActivity settingsTab() throws Exception {
        signIn(ALICE);
        AppPreference.setBoolean("first_run", false);
        mMain = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class)).setup();
        MainActivity activity = mMain.get();
        activity.findViewById(R.id.tab_setting).performClick();
        TextView number = activity.findViewById(R.id.tv_person_number);
        // The tab shows the stored number at once and asks again; the reply enables the edit entry.
        View edit = activity.findViewById(R.id.person_number_edit);
        // contentEquals compares against the CharSequence from getText without converting it to a
        // String.
        waitFor(() -> "8011000001".contentEquals(number.getText()) && edit.isEnabled());
        return activity;
    }

    /**
     * Returns the started intent so the caller can launch the target screen with the extras the
     * tab put in it.
     */
    private static Intent opens(MainActivity activity, int row, Class<?> screen) {
        activity.findViewById(row).performClick();
        Intent next = nextStarted();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void personalMeetingNumberJoinsOnTap() throws Exception {
        MainActivity activity = settingsTab();
        assertTrue(activity.findViewById(R.id.person_number_edit).isEnabled());
        activity.findViewById(R.id.person_number).performClick();
        MeetingService meetings = ZoomSDK.getInstance().getMeetingService();
        // Joining is awaited by polling the meeting status; the number joined must be the personal
        // meeting number shown on the tab.
        waitFor(() -> meetings.getMeetingStatus() == MeetingStatus.MEETING_STATUS_INMEETING);
        assertEquals(8011000001L, meetings.getCurrentRtcMeetingNumber());
        // Loading and joining went without errors (e.g. views touched off the main thread).
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("qifa")) {
            assertNull(String.valueOf(log.throwable), log.throwable);
        }
    }

    @Test
    public void serverDownShowsFailureAndNumberCannotBeTapped() throws Exception {
        // The server is stopped before MainActivity is built, so the personal meeting request
        // fails: a schedule_fail toast, and neither the number nor its edit entry can be clicked.
        AppServer.stop();
        signIn(ALICE);
        AppPreference.setBoolean("first_run", false);
        mMain = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class)).setup();
        MainActivity activity = mMain.get();
        waitFor(() -> activity.getString(R.string.schedule_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.findViewById(R.id.person_number).isClickable());
        assertFalse(activity.findViewById(R.id.person_number_edit).isClickable());
    }

    @Test
    public void signOutReturnsToSignInAndFailureIsShown() throws Exception {
        MainActivity activity = settingsTab();
        // Index 1 of the fragment manager's list is taken as the settings fragment once its tab
        // has been opened.
        SettingFragment settings = (SettingFragment) activity.getSupportFragmentManager().getFragments().get(1);
        // Calls the logout callback directly with error code 7; the toast must be logout_fail, a
        // space and the code, and the screen must stay open.
        settings.onZoomSDKLogoutResult(7);
        settle();
        assertEquals(activity.getString(R.string.logout_fail) + " 7", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A real logout signs the SDK out, starts the sign-in screen, stops OnlineService and
        // finishes MainActivity.
        activity.findViewById(R.id.logout).performClick();
        settle();
        assertFalse(ZoomSDK.getInstance().isLoggedIn());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(OnlineService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void personalMeetingSettingsAreSavedAndReloaded() throws Exception {
        // Launched without the personal meeting data, the screen finishes at once with
        // schedule_fail.
        PersonMeetingSettingActivity empty = launch(PersonMeetingSettingActivity.class, intent(PersonMeetingSettingActivity.class));
        assertTrue(empty.isFinishing());
        assertEquals(empty.getString(R.string.schedule_fail), ShadowToast.getTextOfLatestToast());

        MainActivity activity = settingsTab();
        Intent edit = opens(activity, R.id.person_number_edit, PersonMeetingSettingActivity.class);
        PersonMeetingSettingActivity screen = launch(PersonMeetingSettingActivity.class, edit);
        assertEquals("8011000001", ((TextView) screen.findViewById(R.id.person_meeting_number)).getText().toString());
        Switch joinBeforeHost = screen.findViewById(R.id.join_before_host_switch);
        assertFalse(joinBeforeHost.isChecked());
        ((EditText) screen.findViewById(R.id.password)).setText("1234");
        // performClick goes through the switch's click handling, unlike setChecked; join before
        // host goes from off to on.
        joinBeforeHost.performClick();

        // Refused by the server: the screen stays open and says so.
        AppPreference.setStringValue("user_name", "nobody@dalvatro.example");
        // AppServer answers updatePersonalMeeting with code 1 for an email that is not in
        // accounts.json, and the screen shows edit_fail.
        screen.findViewById(R.id.txt_top_finish).performClick();
        waitFor(() -> screen.getString(R.string.edit_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        AppPreference.setStringValue("user_name", ALICE);
        screen.findViewById(R.id.txt_top_finish).performClick();
        waitFor(screen::isFinishing);
        MeetingItem saved = MeetingRecords.personalMeeting(ALICE);
        // AppServer writes the update into MeetingRecords' personal meeting, which is read back
        // here.
        assertEquals("1234", saved.getPassword());
        assertTrue(saved.getCanJoinBeforeHost());
        // The settings tab reloads: the next edit starts from the saved values.
        waitFor(() -> {
            // Each retry taps the edit entry again and starts a new intent, until the reloaded tab
            // passes password 1234 and join_before_host 1, AppServer's 0/1 form of that flag.
            ResultBean bean = (ResultBean) opens(activity, R.id.person_number_edit, PersonMeetingSettingActivity.class)
                    .getSerializableExtra("key_person_meeting_data");
            return "1234".equals(bean.password) && bean.join_before_host == 1;
        });
    }

    @Test
    public void preferencesChangeJoinSettingsAndAboutShowsVersion() throws Exception {
        MeetingSettingsHelper helper = ZoomSDK.getInstance().getMeetingSettingsHelper();
        // Mute-on-join is set before the screens load, so the preference screen must show it
        // checked, with auto-connect audio on and video-off off.
        helper.setMuteMyMicrophoneWhenJoinMeeting(true);
        MainActivity activity = settingsTab();
        PreferenceActivity prefs = launch(PreferenceActivity.class, opens(activity, R.id.preference, PreferenceActivity.class));
        Switch audio = prefs.findViewById(R.id.auto_connect_audio_switch);
        Switch mic = prefs.findViewById(R.id.mute_mic_switch);
        Switch video = prefs.findViewById(R.id.turn_off_video_switch);
        assertTrue(audio.isChecked() && mic.isChecked() && !video.isChecked());
        // Each click flips its switch, and the helper must report the new value at once, with no
        // save step.
        audio.performClick();
        mic.performClick();
        video.performClick();
        assertFalse(helper.isAutoConnectVoIPWhenJoinMeetingEnabled());
        assertFalse(helper.isMuteMyMicrophoneWhenJoinMeetingEnabled());
        assertTrue(helper.isTurnOffMyVideoWhenJoinMeetingEnabled());

        AboutActivity about = launch(AboutActivity.class, opens(activity, R.id.about, AboutActivity.class));
        assertEquals("Dalvatro Meeting", ((TextView) about.findViewById(R.id.app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
    }
}
