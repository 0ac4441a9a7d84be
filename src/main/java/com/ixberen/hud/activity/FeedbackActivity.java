/*
 * Checks the trimmed text locally, so blank input is never sent. The request is tied to the
 * screen's life subject, and the screen closes only after the backend answers.
 */
package com.ixberen.hud.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.blankj.utilcode.util.ToastUtils;
import com.ixberen.hud.R;
import com.ixberen.hud.http.RxSubscriber;
import com.ixberen.hud.http.UserInfoLoader;

/**
 * Sends the user's feedback text to the backend.
 */
public class FeedbackActivity extends UpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        UserInfoLoader userInfoLoader = new UserInfoLoader(getLifeSubject());
        EditText etContent = findViewById(R.id.et_content);
        findViewById(R.id.btn_commit).setOnClickListener(v -> {
            // The text is trimmed first, so a message made only of spaces counts as empty.
            String content = etContent.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                ToastUtils.showShort("请输入反馈内容");
                return;
            }
            // Only onNext is overridden here, so the screen stays open with the text until a
            // success reply arrives.
            userInfoLoader.feedback(content).subscribe(new RxSubscriber<String>(this, "提交中") {
                @Override
                public void onNext(String s) {
                    ToastUtils.showShort("提交成功");
                    finish();
                }
            });
        });
    }
}
