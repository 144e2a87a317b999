package com.ralvatec.wifitrack;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.abi.wifitrack.R;

/**
 * The About screen opened from the main menu: the app's name and version. Up and Back close it.
 */
public class Activity_About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
