/*
 * Shows the activity_rooted_device layout and nothing else, with no input handling or navigation
 * of its own.
 */
package com.zenvinix.mobile.podibusiness.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvinix.mobile.podibusiness.R;

public class RootedDeviceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rooted_device);
    }
}
