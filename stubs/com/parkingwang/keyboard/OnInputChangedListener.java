// Stand-in for the plate keyboard's (parkingwang) input listener.
package com.parkingwang.keyboard;

public interface OnInputChangedListener {
    /** Every change: the whole number and whether it has 7 or more characters. */
    void onChanged(String number, boolean isCompleted);

    /** A key press (or OK) that leaves 7 or more characters. */
    void onCompleted(String number, boolean isAutoCompleted);
}
