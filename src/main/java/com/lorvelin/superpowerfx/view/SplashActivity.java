/*
 * Starts HomeActivity as soon as it is created, then finishes itself, so it does not stay on the
 * back stack.
 */
package com.lorvelin.superpowerfx.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvelin.superpowerfx.util.IntentHelper;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(IntentHelper.newIntent(this, HomeActivity.class));
        finish();
    }
}
