// Stand-in for JVerification's generic result callback (init answers 8000 on success).
package cn.jiguang.verifysdk.api;

public interface RequestCallback<T> {
    void onResult(int code, T msg);
}
