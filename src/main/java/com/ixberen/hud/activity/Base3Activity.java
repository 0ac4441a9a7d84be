package com.ixberen.hud.activity;

import android.os.Bundle;

/**
 * Base of the full-screen entry screens: a BaseActivity without the action bar.
 */
public class Base3Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
    }
}
