// Stand-in for the plate keyboard's (parkingwang) engine: which keys the keyboard shows for a field.
package com.parkingwang.keyboard.engine;

import java.util.ArrayList;
import java.util.List;

public class KeyboardEngine {
    public static final String DELETE = "删除", OK = "确定";
    private static final String PROVINCES = "京沪津渝冀晋蒙辽吉黑苏浙皖闽赣鲁豫鄂湘粤桂琼川贵云藏陕甘青宁新";
    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private boolean hideOKKey;

    public void setHideOKKey(boolean hide) {
        hideOKKey = hide;
    }

    /** Provinces for the first field, digits and letters for the others; then delete and (unless hidden) OK. */
    public List<String> keys(int field) {
        List<String> keys = new ArrayList<>();
        for (char c : (field == 0 ? PROVINCES : CHARS).toCharArray()) keys.add(String.valueOf(c));
        keys.add(DELETE);
        if (!hideOKKey) keys.add(OK);
        return keys;
    }
}
