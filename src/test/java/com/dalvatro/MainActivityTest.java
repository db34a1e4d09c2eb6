/*
 * Robolectric tests that drive MainActivity through its sign-in redirect, its two tabs, the
 * first-run privacy dialog and notification taps. Each screen is built through main, which records
 * its controller so that closeScreens can take every screen down after the test. An OnlineService
 * a test starts is kept in mService for the same teardown. Tests set AppPreference values such as
 * first_run before launching, because the activity acts on them during setup. They then poll
 * preferences or the SDK's current meeting number with waitFor, since that work finishes
 * asynchronously.
 */
package com.dalvatro;

import android.content.Intent;
import android.text.Spanned;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.service.OnlineService;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.CustomURLSpan;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import us.zoom.sdk.ZoomSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * Controllers are added in launch order, so index 0 is the first screen a test opened;
     * notificationTapJoinsItsMeeting relies on that to reach its running screen.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();
    /**
     * Stays null unless a test builds the socket service, and teardown destroys it only when set.
     */
    private ServiceController<OnlineService> mService;

    /** Screens and the socket are closed, so that they leave EventBus and the server alone. */
    @After
    public void closeScreens() {
        for (ActivityController<?> c : mControllers) {
            // The calls follow the lifecycle order, pause before stop before destroy, for screens
            // that are still resumed.
            c.pause().stop().destroy();
        }
        if (mService != null) {
            mService.destroy();
        }
    }

    private MainActivity main(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the screen's launch work
        // (redirects, dialogs, tab setup) has already run when this returns.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mControllers.add(c);
        return c.get();
    }

    /**
     * Returns the first attached fragment that is an instance of type, or null when there is none;
     * the tabs are found by class, not by tag.
     */
    private static Fragment tab(MainActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }

    private static String opened(Intent intent) {
        // Callers pass only explicit intents; an intent with no component would make
        // getComponent() return null here.
        return intent.getComponent().getClassName();
    }

    @Test
    public void notSignedInOpensSignIn() {
        // No signIn precedes this launch, so the activity has no account and sends the user to
        // LoginActivity.
        MainActivity activity = main(intent(MainActivity.class));
        assertEquals(LoginActivity.class.getName(), opened(nextStarted()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInShowsTabsAndGoesOnline() throws Exception {
        signIn(ALICE);
        // With first_run false the privacy dialog is not shown, which the null lookup of the
        // "privacy" tag below confirms.
        AppPreference.setBoolean("first_run", false);
        MainActivity activity = main(intent(MainActivity.class).putExtra("isEnter", true));
        Fragment meeting = tab(activity, MeetingFragment.class);
        Fragment setting = tab(activity, SettingFragment.class);
        // The meeting tab is the one visible after launch, and the settings tab starts hidden.
        assertFalse(meeting.isHidden());
        assertTrue(setting.isHidden());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("privacy"));
        // The personal meeting number arrives asynchronously after launch, so the preference is
        // polled rather than read once.
        waitFor(() -> "8011000001".equals(AppPreference.getStringValue("user_meeting_number")));

        // Showing the settings tab loads the personal meeting again.
        AppPreference.setStringValue("user_meeting_number", "");
        // Because the preference was just cleared, a later match can only come from the load that
        // showing this tab triggers.
        activity.findViewById(R.id.tab_setting).performClick();
        waitFor(() -> "8011000001".equals(AppPreference.getStringValue("user_meeting_number")));
        assertTrue(meeting.isHidden());
        assertFalse(setting.isHidden());
        assertTrue(activity.findViewById(R.id.tab_setting).isSelected());
        assertFalse(activity.findViewById(R.id.tab_meeting).isSelected());

        // The socket's login greeting names the account.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The activity itself asked for OnlineService, and Robolectric only records that intent,
        // so the service is built here from that same intent.
        assertEquals(OnlineService.class.getName(), opened(service));
        // startCommand(0, 1) passes flags 0 and start id 1; keeping it in mService lets
        // closeScreens destroy it and its socket.
        mService = Robolectric.buildService(OnlineService.class, service).create().startCommand(0, 1);
        // The greeting comes over the socket on another thread, so the last name is polled; the
        // full and first names are checked once it is stored.
        waitFor(() -> "Wong".equals(AppPreference.getStringValue("user_last_name")));
        assertEquals("Alice Wong", AppPreference.getStringValue("service_user_name"));
        assertEquals("Alice", AppPreference.getStringValue("user_first_name"));
        // Shown again, the settings tab shows the names that the greeting brought.
        activity.findViewById(R.id.tab_meeting).performClick();
        activity.findViewById(R.id.tab_setting).performClick();
        settle();
        // The view puts the last name before the first with no separator: "Wong" followed by
        // "Alice" gives "WongAlice".
        assertEquals("WongAlice", ((TextView) setting.getView().findViewById(R.id.full_name)).getText().toString());
    }

    @Test
    public void privacyLinksOpenTheirPagesAndAcceptStays() throws Exception {
        signIn(ALICE);
        // first_run is not set in this test, so the privacy dialog is expected on launch under the
        // fragment tag "privacy".
        MainActivity activity = main(intent(MainActivity.class));
        DialogFragment privacy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("privacy");
        AlertDialog dialog = (AlertDialog) privacy.getDialog();
        assertTrue(dialog.isShowing());

        TextView content = dialog.findViewById(R.id.textViewContent);
        Spanned text = (Spanned) content.getText();
        // Exactly two CustomURLSpan links are expected, in text order: service terms first, then
        // the privacy policy, as the URL checks below assume.
        CustomURLSpan[] links = text.getSpans(0, text.length(), CustomURLSpan.class);
        assertEquals(2, links.length);
        List<String> urls = new ArrayList<>();
        for (CustomURLSpan link : links) {
            // Each click is expected to start PermissionActivity with the link's address in the
            // "url" extra; nextStarted is read right after it, so each intent pairs with its own
            // link.
            link.onClick(content);
            Intent page = nextStarted();
            assertEquals(PermissionActivity.class.getName(), opened(page));
            urls.add(page.getStringExtra("url"));
        }
        assertEquals("http://www.portal.example/service_terms.html", urls.get(0));
        assertEquals("http://www.portal.example/privacy_policy.html", urls.get(1));
        Intent terms = intent(PermissionActivity.class).putExtra("url", urls.get(0));
        // The terms page is launched on its own to check that PermissionActivity loads the extra's
        // address into its WebView.
        WebView web = launch(PermissionActivity.class, terms).findViewById(R.id.web_view);
        assertEquals(urls.get(0), shadowOf(web).getLastLoadedUrl());

        // Accepting closes the dialog, keeps the activity running and stores first_run as false.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // The default passed is true, so this passes only if false was actually stored.
        assertFalse(AppPreference.getBoolean("first_run", true));
        // A second MainActivity reads the stored flag and shows no dialog; it is closed by
        // closeScreens like the first.
        MainActivity again = main(intent(MainActivity.class));
        assertNull(again.getSupportFragmentManager().findFragmentByTag("privacy"));
    }

    @Test
    public void privacyDeclineClosesTheApp() throws Exception {
        signIn(ALICE);
        MainActivity activity = main(intent(MainActivity.class));
        DialogFragment privacy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("privacy");
        AlertDialog dialog = (AlertDialog) privacy.getDialog();
        // Back does not get past it; only its buttons close it.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        // The dialog still shows after a full down and up Back pair.
        assertTrue(dialog.isShowing());
        // Declining finishes the activity and leaves first_run unset, so the default true is read
        // back.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertTrue(AppPreference.getBoolean("first_run", true));
    }

    @Test
    public void notificationTapJoinsItsMeeting() throws Exception {
        signIn(ALICE);
        AppPreference.setBoolean("first_run", false);
        MeetingMemberBean own = new MeetingMemberBean();
        own.meeting_id = 8011000001L;
        // A "com.dalvatro.NOTIFICATION" intent with a MeetingMemberBean in "data" is what a
        // notification tap delivers, and launching with it makes the activity join that meeting.
        main(intent(MainActivity.class).setAction("com.dalvatro.NOTIFICATION").putExtra("data", own));
        waitFor(() -> ZoomSDK.getInstance().getMeetingService().getCurrentRtcMeetingNumber() == 8011000001L);

        // While the screen is open, the tap arrives as a new intent.
        MeetingMemberBean bobs = new MeetingMemberBean();
        bobs.meeting_id = 8011000002L;
        // mControllers.get(0) is the screen launched above, and newIntent hands the second tap to
        // that running activity instead of building another.
        mControllers.get(0).newIntent(new Intent("com.dalvatro.NOTIFICATION").putExtra("data", bobs));
        waitFor(() -> ZoomSDK.getInstance().getMeetingService().getCurrentRtcMeetingNumber() == 8011000002L);
    }
}
