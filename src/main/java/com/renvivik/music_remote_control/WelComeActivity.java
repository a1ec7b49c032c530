/*
 * Decides at launch whether to show a welcome screen or go straight to MusicActivity, by comparing
 * the app's version code with one saved in this activity's private preferences. Pressing the start
 * button saves the current code, so the screen shows once per version change.
 */
package com.renvivik.music_remote_control;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import util.Util;

public class WelComeActivity extends Activity {
    private SharedPreferences mPreferences;
    private static final String PREF_CODE = "version_code";
    private static final int DEFAULT_CODE = 10;
    private int mCurrentCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = getPreferences(MODE_PRIVATE);
        // With nothing stored, the default 10 is used, so a first launch with version code 10
        // skips the welcome screen.
        int oldCode = mPreferences.getInt(PREF_CODE, DEFAULT_CODE);
        try {
            // If this fails, mCurrentCode stays 0, which differs from any stored code other than
            // 0, so the welcome screen shows.
            mCurrentCode = Util.getVersionCode(this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (mCurrentCode != oldCode) {
            // 如果版本号变了，显示欢迎界面，不变的话直接进入MusicActivity
            showWelcomeUI();
        } else {
            startMusicActivity();
        }
    }

    private void showWelcomeUI() {
        setContentView(R.layout.welcome);
    }

    private void startMusicActivity() {
        Intent intent = new Intent(this, MusicActivity.class);
        startActivity(intent);
        finish();
        // Called after finish() with 0, 0 so that the switch has no animation.
        overridePendingTransition(0, 0);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btn_start) {
            // 记录当前版本号，下次不显示该Activity
            mPreferences.edit().putInt(PREF_CODE, mCurrentCode).commit();
            startMusicActivity();
        }
    }
}
