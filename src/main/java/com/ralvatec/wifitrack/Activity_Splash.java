/*
 * Shows the splash screen for a short delay, then opens either the intro or the main screen and
 * finishes itself. onCreate initializes Firebase, reads the intro flag from a preferences file
 * whose name comes from Remote Config, starts the logo, profile and text animations and posts the
 * navigation on a Handler; onDestroy cancels that posted work.
 */
package com.ralvatec.wifitrack;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.abi.wifitrack.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class Activity_Splash extends AppCompatActivity {
    boolean showIntro;
    private static SharedPreferences prefs;

    Animation aniSlide, aniSlide3;
    ImageView imgView, imgView2;
    TextView txtView;
    Handler handler;

    /**
     * Delay in milliseconds before navigation; onCreate raises it to 850 when the intro will be
     * shown.
     */
    int mSplashTime = 750;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Initialize Firebase.
        FirebaseApp.initializeApp(this);


        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        prefs = getSharedPreferences(mFirebaseRemoteConfig.getString("pre_base"), MODE_PRIVATE);

        // A missing key reads as true, so a first run waits 850 ms and then opens the intro.
        showIntro = prefs.getBoolean("intro", true);
        if (showIntro)
            mSplashTime = 850;

        aniSlide = AnimationUtils.loadAnimation(this, R.anim.splash_from_bottom);
        AnimationUtils.loadAnimation(this, R.anim.splash_from_top);
        aniSlide3 = AnimationUtils.loadAnimation(this, R.anim.splash_scale);

        imgView = findViewById(R.id.splash_logo);
        imgView2 = findViewById(R.id.splash_profile);
        txtView = findViewById(R.id.splash_text);

        imgView.setAnimation(aniSlide3);
        imgView2.setAnimation(aniSlide);
        txtView.setAnimation(aniSlide);

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                final Activity activity = Activity_Splash.this;
                if (showIntro)
                    activity.startActivity(new Intent(activity, Activity_Intro.class));
                else
                    activity.startActivity(new Intent(activity, Activity_Main.class));
                // Called right after startActivity so the fade animations apply to this
                // transition.
                Activity_Splash.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                // Finishing removes the splash from the back stack, so Back does not return to it.
                activity.finish();
            }
        }, mSplashTime);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending navigation so it cannot start a screen after the splash is gone, for
        // example when the user leaves during the delay.
        handler.removeCallbacksAndMessages(null);
    }

}
