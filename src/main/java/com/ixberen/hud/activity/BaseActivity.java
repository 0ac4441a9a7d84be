package com.ixberen.hud.activity;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.subjects.PublishSubject;

/**
 * Base of the app's screens. The life subject fires once when the activity is destroyed, and the
 * loaders end their requests on it.
 */
public class BaseActivity extends AppCompatActivity {

    private final PublishSubject<Object> lifeSubject = PublishSubject.create();

    public PublishSubject<Object> getLifeSubject() {
        return lifeSubject;
    }

    @Override
    protected void onDestroy() {
        lifeSubject.onNext(this);
        super.onDestroy();
    }
}
