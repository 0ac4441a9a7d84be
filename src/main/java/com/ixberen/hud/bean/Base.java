package com.ixberen.hud.bean;

/**
 * Every backend reply: code 0 is success, msg the message (after login the token), data the payload.
 */
public class Base<T> {
    public int code;
    public String msg;
    public T data;

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
