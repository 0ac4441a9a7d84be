// Stand-in for JVerification's auth page settings: keeps the settings and the custom views it is given.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JVerifyUIConfig {
    final Map<String, Object> settings = new HashMap<>();
    /** {View, Boolean finishFlag, CustomViewClickListener} in the order added. */
    final List<Object[]> customViews = new ArrayList<>();

    public interface CustomViewClickListener {
        void onClicked(Context context, View view);
    }

    Object get(String key, Object def) {
        Object v = settings.get(key);
        return v == null ? def : v;
    }

    public static class Builder {
        private final JVerifyUIConfig config = new JVerifyUIConfig();

        private Builder put(String key, Object value) {
            config.settings.put(key, value);
            return this;
        }

        public Builder addCustomView(View view, boolean finishFlag, CustomViewClickListener listener) {
            config.customViews.add(new Object[]{view, finishFlag, listener});
            return this;
        }

        /**
         * These setters only store values; the stub's page reads only the nav color and return
         * image, number color, login button and logo settings, and ignores the nav text, status
         * bar, virtual button and privacy ones, which the SDK applies.
         */
        public Builder setNavColor(int c) { return put("navColor", c); }
        public Builder setNumberColor(int c) { return put("numberColor", c); }
        public Builder setStatusBarColorWithNav(boolean b) { return put("statusBarColorWithNav", b); }
        public Builder setVirtualButtonTransparent(boolean b) { return put("virtualButtonTransparent", b); }
        public Builder setLogBtnImgPath(String s) { return put("logBtnImgPath", s); }
        public Builder setNavTextColor(int c) { return put("navTextColor", c); }
        public Builder setLogBtnTextColor(int c) { return put("logBtnTextColor", c); }
        public Builder setNavReturnImgPath(String s) { return put("navReturnImgPath", s); }
        public Builder setNavTextBold(boolean b) { return put("navTextBold", b); }
        public Builder setLogBtnTextBold(boolean b) { return put("logBtnTextBold", b); }
        public Builder setPrivacyUnderlineText(boolean b) { return put("privacyUnderlineText", b); }
        public Builder setPrivacyStatusBarColorWithNav(boolean b) { return put("privacyStatusBarColorWithNav", b); }
        public Builder setPrivacyNavTitleTextBold(boolean b) { return put("privacyNavTitleTextBold", b); }
        public Builder setPrivacyTextBold(boolean b) { return put("privacyTextBold", b); }
        public Builder setPrivacyWithBookTitleMark(boolean b) { return put("privacyWithBookTitleMark", b); }
        public Builder setPrivacyCheckboxSize(int dp) { return put("privacyCheckboxSize", dp); }
        public Builder setPrivacyTextSize(int sp) { return put("privacyTextSize", sp); }
        public Builder setPrivacyState(boolean b) { return put("privacyState", b); }
        public Builder setLogoWidth(int dp) { return put("logoWidth", dp); }
        public Builder setLogoHeight(int dp) { return put("logoHeight", dp); }
        public Builder setLogoImgPath(String s) { return put("logoImgPath", s); }

        public JVerifyUIConfig build() {
            return config;
        }
    }
}
