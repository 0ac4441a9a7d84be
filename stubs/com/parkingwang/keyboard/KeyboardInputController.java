// Stand-in for the plate keyboard's (parkingwang) input controller: edits the number, tells listeners.
package com.parkingwang.keyboard;

import com.parkingwang.keyboard.engine.KeyboardEngine;
import com.parkingwang.keyboard.view.InputView;

import java.util.ArrayList;
import java.util.List;

public class KeyboardInputController {
    private final InputView inputView;
    private final List<OnInputChangedListener> listeners = new ArrayList<>();

    KeyboardInputController(InputView inputView) {
        this.inputView = inputView;
    }

    public KeyboardInputController addOnInputChangedListener(OnInputChangedListener listener) {
        listeners.add(listener);
        return this;
    }

    /** Checks switches between plate types; this keyboard has one type, so there is nothing to check. */
    public KeyboardInputController setSwitchVerify(boolean verify) {
        return this;
    }

    /** Puts the number into the fields without telling the listeners (the plate type is fixed here). */
    public void updateNumberLockType(String number, boolean lock) {
        inputView.setNumber(number);
    }

    /** Applies a key at the selected field: a character replaces it and moves on, delete removes it. */
    void input(String key) {
        String n = inputView.getNumber();
        int i = Math.max(inputView.getSelected(), 0);
        if (KeyboardEngine.OK.equals(key)) {
            if (n.length() >= 7) for (OnInputChangedListener l : listeners) l.onCompleted(n, false);
            return;
        }
        boolean delete = KeyboardEngine.DELETE.equals(key);
        if (delete) {
            i = i < n.length() ? i : n.length() - 1;
            if (i < 0) return;
            n = n.substring(0, i) + n.substring(i + 1);
        } else {
            n = i < n.length() ? n.substring(0, i) + key + n.substring(i + 1) : n + key;
            i++;
        }
        inputView.setNumber(n);
        n = inputView.getNumber();
        inputView.select(i);
        for (OnInputChangedListener l : listeners) l.onChanged(n, n.length() >= 7);
        if (!delete && n.length() >= 7) for (OnInputChangedListener l : listeners) l.onCompleted(n, false);
    }
}
