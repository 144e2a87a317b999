package com.ralvatec.wifitrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.abi.wifitrack.R;

/**
 * Shown by Activity_Splash on the first start. Its button goes on to Activity_Main, which clears
 * the "intro" preference.
 */
public class Activity_Intro extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        findViewById(R.id.intro_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Activity_Intro.this, Activity_Main.class));
                finish();
            }
        });
    }
}
