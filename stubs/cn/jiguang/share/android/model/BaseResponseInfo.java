// Stand-in for JShare's base type of platform answers.
package cn.jiguang.share.android.model;

public class BaseResponseInfo {
}
