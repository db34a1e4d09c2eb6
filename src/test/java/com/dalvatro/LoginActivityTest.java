/*
 * Tests LoginActivity's sign-in through the meeting SDK: a good email and password stores the
 * account and meeting number and opens MainActivity, while a missing password, a wrong password or
 * a locked account each show their own snackbar text and leave nothing stored. Messages are found
 * by walking the window's view tree for matching text.
 */
package com.dalvatro;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvatro.utils.AppPreference;

import org.junit.Test;

import java.time.Duration;

import us.zoom.sdk.ZoomSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {

    private LoginActivity signInWith(String email, String password) throws Exception {
        // Each call launches a fresh screen before typing.
        LoginActivity activity = launch(LoginActivity.class, intent(LoginActivity.class));
        type(activity, email, password);
        return activity;
    }

    private static void type(LoginActivity activity, String email, String password) throws Exception {
        // The message of the try before is gone by then, as when a user types anew.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ((EditText) activity.findViewById(R.id.userName)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The settle afterwards lets the sign-in reply and posted UI work run before the test
        // checks.
        activity.findViewById(R.id.btnLogin).performClick();
        settle();
    }

    /** True when a view under root shows exactly this text (the screen's snackbar messages). */
    private static boolean shows(View root, String text) {
        // contentEquals compares the text as a CharSequence, so styled text matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return true;
        }
        // Depth-first search over every child; the first match ends it.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void goodPasswordStoresAccountAndOpensMain() throws Exception {
        LoginActivity activity = signInWith(ALICE, "alice-pass");
        // Waits for the meeting number to be stored; then the account, the number, the next screen
        // and the finish are checked.
        waitFor(() -> !AppPreference.getStringValue("user_meeting_number").isEmpty());
        assertEquals(ALICE, AppPreference.getStringValue("user_name"));
        assertEquals("8011000001", AppPreference.getStringValue("user_meeting_number"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rejectedSignInsSayWhyAndStayOnScreen() throws Exception {
        // An empty password is refused on the screen with the prompt to enter both fields.
        LoginActivity activity = signInWith(ALICE, "");
        View root = activity.getWindow().getDecorView();
        assertTrue(shows(root, activity.getString(R.string.input_email_pwd)));

        type(activity, ALICE, "wrong-pass");
        assertTrue(shows(root, activity.getString(R.string.name_pwd_error)));

        // This account is one the server reports as locked.
        type(activity, "erin@dalvatro.example", "erin-pass");
        assertTrue(shows(root, activity.getString(R.string.account_is_locked)));

        // None of the three tries signed in or stored a user name.
        assertFalse(ZoomSDK.getInstance().isLoggedIn());
        assertEquals("", AppPreference.getStringValue("user_name"));
        assertNull(nextStarted());
        assertFalse(activity.isFinishing());

        // After the failures the button still works.
        type(activity, ALICE, "alice-pass");
        waitFor(() -> ZoomSDK.getInstance().isLoggedIn());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
