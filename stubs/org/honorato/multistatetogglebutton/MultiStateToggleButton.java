/*
 * Stand-in for the multi-state toggle button library (see ToggleButton): a row of buttons with the
 * labels the layout gives it (app:values, a string array), one of them selected, that tells its
 * listener the index chosen.
 */
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import de.zallarex.video.tv.cast.browser.dlna.R;

public class MultiStateToggleButton extends ToggleButton {
    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MultiStateToggleButton);
        CharSequence[] labels = array.getTextArray(R.styleable.MultiStateToggleButton_values);
        array.recycle();
        for (int i = 0; labels != null && i < labels.length; i++) {
            final int index = i;
            Button button = new Button(context);
            button.setText(labels[i]);
            button.setOnClickListener(view -> {
                setValue(index);
                if (listener != null) {
                    listener.onValueChanged(index);
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setValue(int value) {
        for (int i = 0; i < getChildCount(); i++) {
            Button button = (Button) getChildAt(i);
            button.setSelected(i == value);
            // Colours are fixed here; the library lets the layout set pressed and unpressed
            // colours.
            button.setBackgroundColor(i == value ? Color.parseColor("#00beff") : Color.LTGRAY);
            button.setTextColor(i == value ? Color.WHITE : Color.BLACK);
        }
    }
}
