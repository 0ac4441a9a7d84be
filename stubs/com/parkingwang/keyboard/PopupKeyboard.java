// Stand-in for the plate keyboard (parkingwang): a key panel at the bottom of the activity's content.
package com.parkingwang.keyboard;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.parkingwang.keyboard.engine.KeyboardEngine;
import com.parkingwang.keyboard.view.InputView;

import java.util.List;

public class PopupKeyboard {
    private final Context context;
    private final KeyboardEngine engine = new KeyboardEngine();
    private KeyboardInputController controller;
    private LinearLayout panel;

    public PopupKeyboard(Context context) {
        this.context = context;
    }

    /** Selecting a field of the input view fills the panel with that field's keys and shows it. */
    public void attach(InputView inputView, Activity activity) {
        controller = new KeyboardInputController(inputView);
        inputView.onFieldSelected = field -> {
            fill(field, activity);
            show(activity);
        };
    }

    public KeyboardInputController getController() {
        return controller;
    }

    public KeyboardEngine getKeyboardEngine() {
        return engine;
    }

    public boolean isShown() {
        return panel != null && panel.getParent() != null;
    }

    private void show(Activity activity) {
        if (panel.getParent() == null) ((ViewGroup) activity.findViewById(android.R.id.content)).addView(panel,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void dismiss(Activity activity) {
        if (isShown()) ((ViewGroup) panel.getParent()).removeView(panel);
    }

    /** Puts the engine's keys for the field in rows of ten. */
    private void fill(int field, Activity activity) {
        if (panel == null) {
            panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setBackgroundColor(0xffd0d3d8);
        }
        panel.removeAllViews();
        LinearLayout row = null;
        // Every field after the first gets all digits and letters in this stub, while the
        // parkingwang keyboard picks the keys by plate type and position.
        List<String> keys = engine.keys(field);
        for (int i = 0; i < keys.size(); i++) {
            if (i % 10 == 0) panel.addView(row = new LinearLayout(context));
            String key = keys.get(i);
            Button b = new Button(context);
            b.setText(key);
            b.setMinWidth(0);
            b.setMinimumWidth(0);
            b.setPadding(0, 0, 0, 0);
            b.setOnClickListener(v -> {
                controller.input(key);
                if (KeyboardEngine.OK.equals(key)) dismiss(activity);
            });
            row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
