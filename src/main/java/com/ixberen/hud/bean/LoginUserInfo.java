package com.ixberen.hud.bean;

/**
 * Login reply: msg is the token, or "unionid" with data = the unionid of a WeChat account that is
 * not bound to a phone yet.
 */
public class LoginUserInfo extends Base<String> {
    private User user;

    public User getUser() {
        return user;
    }

    public static class User {
        private String unionid, avatar, nickname, mobile;

        public String getUnionid() {
            return unionid;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getNickname() {
            return nickname;
        }

        public String getMobile() {
            return mobile;
        }
    }
}
