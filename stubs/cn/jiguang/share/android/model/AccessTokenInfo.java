// Stand-in for JShare's authorisation answer: token, lifetime, refresh token and the user's openid.
package cn.jiguang.share.android.model;

public class AccessTokenInfo extends BaseResponseInfo {
    private final String token, refreshToken, openid;
    private final long expiresIn;

    public AccessTokenInfo(String token, long expiresIn, String refreshToken, String openid) {
        this.token = token;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
        this.openid = openid;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getRefeshToken() {
        return refreshToken;
    }

    public String getOpenid() {
        return openid;
    }
}
