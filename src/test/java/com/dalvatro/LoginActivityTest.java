package com.dalvatro;

import android.widget.EditText;

import com.dalvatro.utils.AppPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTestBase {

    private LoginActivity signInWith(String email, String password) throws Exception {
        LoginActivity activity = launch(LoginActivity.class, intent(LoginActivity.class));
        ((EditText) activity.findViewById(R.id.userName)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        settle();
        return activity;
    }

    @Test
    public void goodPasswordStoresAccountAndOpensMain() throws Exception {
        LoginActivity activity = signInWith(ALICE, "alice-pass");
        waitFor(() -> !AppPreference.getStringValue("user_meeting_number").isEmpty());
        assertEquals(ALICE, AppPreference.getStringValue("user_name"));
        assertEquals("8011000001", AppPreference.getStringValue("user_meeting_number"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
