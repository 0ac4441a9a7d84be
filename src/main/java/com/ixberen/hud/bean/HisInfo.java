package com.ixberen.hud.bean;

/** History data; only the type is used (App.hisData). */
public class HisInfo {
    public static class PageData {
        public static class ListData {
        }
    }
}
