// Stand-in for JVerification's login result callback (code 6000 = token, 6002 = page closed).
package cn.jiguang.verifysdk.api;

public interface VerifyListener {
    void onResult(int code, String content, String operator);
}
