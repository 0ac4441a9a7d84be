package com.ixberen.hud.bean;

/** The latest app version on the backend. */
public class VersionInfo {
    private ApkVersionData apkVersion;

    public ApkVersionData getApkVersion() {
        return apkVersion;
    }

    public static class ApkVersionData {
        private int versionCode;
        private String versionName, url;

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        /** Where the apk is downloaded from, absolute or relative to the base URL. */
        public String getUrl() {
            return url;
        }
    }
}
