// Stand-in for Android-PickerView's options picker: a dialog with a single-choice list; choosing an
// item closes it and passes its index as options1.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.List;

public class OptionsPickerView<T> {
    private final OptionsPickerBuilder b;
    private List<T> items;
    private int selected;

    public OptionsPickerView(OptionsPickerBuilder builder) {
        b = builder;
    }

    public void setPicker(List<T> options) {
        items = options;
    }

    public void setSelectOptions(int option1) {
        selected = option1;
    }

    public void show() {
        ArrayAdapter<T> adapter = new ArrayAdapter<T>(b.context, android.R.layout.simple_list_item_single_choice, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextSize(b.textSize);
                tv.setLineSpacing(0, b.lineSpacing);
                return tv;
            }
        };
        new AlertDialog.Builder(b.context).setTitle(b.title).setSingleChoiceItems(adapter, selected, (dialog, which) -> {
            selected = which;
            dialog.dismiss();
            // Fires as soon as an item is tapped and passes 0 for options2 and options3 and null
            // for the view. Android-PickerView's picker instead reports the wheel positions and
            // the clicked view when its confirm button is pressed.
            b.listener.onOptionsSelect(which, 0, 0, null);
        }).show();
    }
}
