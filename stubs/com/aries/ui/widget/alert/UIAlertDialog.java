// Stand-in for UIWidget's UIAlertDialog (iOS-style alert): an AlertDialog whose title and message
// are TextViews built by DividerIOSBuilder; getMessage() returns the message view before show().
package com.aries.ui.widget.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

public class UIAlertDialog extends AlertDialog {
    private TextView message;

    protected UIAlertDialog(Context context) {
        super(context);
    }

    public TextView getMessage() {
        return message;
    }

    public static class DividerIOSBuilder {
        private final Context context;
        private CharSequence title, msg;
        private float titleSize = 18;
        private int titleColor = 0xff000000;
        private Integer neutralColor;
        private boolean cancelable = true, outside = true;
        private final CharSequence[] texts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] clicks = new DialogInterface.OnClickListener[3];

        public DividerIOSBuilder(Context context) {
            this.context = context;
        }

        public DividerIOSBuilder setTitle(CharSequence text) {
            title = text;
            return this;
        }

        public DividerIOSBuilder setTitleTextSize(float sp) {
            titleSize = sp;
            return this;
        }

        public DividerIOSBuilder setTitleTextColor(int color) {
            titleColor = color;
            return this;
        }

        public DividerIOSBuilder setNeutralButtonTextColor(int color) {
            neutralColor = color;
            return this;
        }

        public DividerIOSBuilder setCanceledOnTouchOutside(boolean b) {
            outside = b;
            return this;
        }

        public DividerIOSBuilder setCancelable(boolean b) {
            cancelable = b;
            return this;
        }

        public DividerIOSBuilder setMessage(CharSequence text) {
            msg = text;
            return this;
        }

        private DividerIOSBuilder button(int i, CharSequence text, DialogInterface.OnClickListener l) {
            texts[i] = text;
            clicks[i] = l;
            return this;
        }

        public DividerIOSBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) {
            return button(0, text, l);
        }

        public DividerIOSBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) {
            return button(1, text, l);
        }

        public DividerIOSBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener l) {
            return button(2, text, l);
        }

        public UIAlertDialog create() {
            UIAlertDialog d = new UIAlertDialog(context);
            int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
            if (title != null) {
                TextView t = new TextView(context);
                t.setText(title);
                t.setTextSize(titleSize);
                t.setTextColor(titleColor);
                t.setGravity(Gravity.CENTER);
                t.setPadding(pad, pad, pad, 0);
                d.setCustomTitle(t);
            }
            d.message = new TextView(context);
            d.message.setText(msg);
            d.message.setPadding(pad, pad / 2, pad, pad / 2);
            ScrollView scroll = new ScrollView(context);
            scroll.addView(d.message);
            d.setView(scroll);
            int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) if (texts[i] != null) d.setButton(which[i], texts[i], clicks[i]);
            d.setCancelable(cancelable);
            d.setCanceledOnTouchOutside(outside);
            d.setOnShowListener(x -> {
                Button b = d.getButton(BUTTON_NEUTRAL);
                if (neutralColor != null && b != null) b.setTextColor(neutralColor);
            });
            return d;
        }
    }
}
