/*
 * Shows the app name and the installed version name, which is read from the package manager. The
 * cancel button closes the screen through finish, so the closing slide animation always plays.
 */
package com.dalvatro;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvatro.constans.Constants;
import com.dalvatro.liuhai.StatusBarUtil;
import com.dalvatro.utils.LogUtils;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);
        findViewById(R.id.txt_top_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.app_name)).setText(R.string.app_name);
        // Stays empty if the package lookup fails, so the version line still appears, holding an
        // empty value in the about_version format.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("AboutActivity", e);
        }
        ((TextView) findViewById(R.id.app_version)).setText(getString(R.string.about_version, version));
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the bottom_to_top animations replace the default exit; the
        // cancel button and the back key both pass through here.
        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
    }
}
