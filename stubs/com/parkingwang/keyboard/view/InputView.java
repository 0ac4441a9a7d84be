// Stand-in for the plate keyboard's (parkingwang) input view: a row of eight one-character fields.
package com.parkingwang.keyboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

public class InputView extends LinearLayout {
    private final TextView[] fields = new TextView[8];
    private int selected = -1;
    /** Told the index of each field selected (the keyboard shows itself for it). */
    public IntConsumer onFieldSelected;

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int h = (int) (44 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < fields.length; i++) {
            TextView f = fields[i] = new TextView(context);
            f.setGravity(Gravity.CENTER);
            f.setTextSize(18);
            int index = i;
            f.setOnClickListener(v -> select(index));
            LayoutParams lp = new LayoutParams(0, h, 1);
            lp.setMargins(2, 0, 2, 0);
            addView(f, lp);
        }
        select(-1);
    }

    public void performFirstFieldView() {
        select(0);
    }

    public void performNextFieldView() {
        select(getNumber().length());
    }

    /** Selects field i, never past the first empty one nor the last; -1 selects none. */
    public void select(int i) {
        selected = Math.min(Math.min(i, getNumber().length()), fields.length - 1);
        for (int j = 0; j < fields.length; j++) fields[j].setBackgroundColor(j == selected ? 0xffbcd6ff : 0xffeeeeee);
        if (selected >= 0 && onFieldSelected != null) onFieldSelected.accept(selected);
    }

    public int getSelected() {
        return selected;
    }

    public String getNumber() {
        StringBuilder sb = new StringBuilder();
        for (TextView f : fields) sb.append(f.getText());
        return sb.toString();
    }

    public void setNumber(String number) {
        for (int i = 0; i < fields.length; i++) fields[i].setText(i < number.length() ? number.substring(i, i + 1) : "");
    }
}
