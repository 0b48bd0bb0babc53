/*
 * A NumberPicker whose EditText children are shown at 18 sp in white. NumberPicker adds its child
 * views itself, so each addView overload is overridden to style an EditText as soon as it is
 * attached, whichever overload is used.
 */
package kaz.aircleaner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

public class AdjustableNumberPicker extends NumberPicker {

    public AdjustableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * setTextSize(float) is in scaled pixels. Views that are not EditText are left untouched.
     */
    private void styleEditText(View v) {
        if(v instanceof EditText) {
            EditText text = (EditText)v;
            text.setTextSize(18);
            text.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void addView(View v, int index, android.view.ViewGroup.LayoutParams params) {
        // Styling runs after the super call so that it applies to the view as attached.
        super.addView(v, index, params);
        styleEditText(v);
    }

    @Override
    public void addView (View v) {
        super.addView(v);
        styleEditText(v);
    }

    @Override
    public void addView (View v, android.view.ViewGroup.LayoutParams params) {
        super.addView(v, params);
        styleEditText(v);
    }
}
