/*
 * A counter-style goal entry that pairs a day checkbox with a numeric hours field and keeps the
 * two consistent. Typing any hours ticks the box, and unticking the box empties the hours. Every
 * change to the hours text is reported to the single registered OnChangeListener. Callers load the
 * widget with setValues and read it back through getChecked and getHours.
 */
package com.service.reports;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.service.common.CommonHelper;
import com.service.common.widgets.EditTextNumber;

import lib.common.util.StringUtils;

public class EditGoal extends RelativeLayout {

    private CheckBox dayCheckBox;
    private EditTextNumber hoursEdit;
    private OnChangeListener changeListener = null;

    public EditGoal(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.goal_edit, this, true);

        dayCheckBox = (CheckBox)findViewById(R.id.chkDay);
        hoursEdit = (EditTextNumber) findViewById(R.id.editHours);

        // Find the caption in passed attributes
        TypedArray ta = context.obtainStyledAttributes(attrs, ThemeAttrs.THEME_ATTRS);
        // The caption comes from index 1 of ThemeAttrs.THEME_ATTRS, so the checkbox has no text
        // when the layout does not set that attribute.
        final String caption = ta.getString(1);
        ta.recycle();
        dayCheckBox.setText(caption);

        dayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Emptying the field runs afterTextChanged with empty text. The listener is then
                // notified, but the box is not ticked again.
                if (!isChecked) {
                    hoursEdit.setText(null);
                }
            }
        });

        hoursEdit.addTextChangedListener(new TextWatcher() {

            @Override public void afterTextChanged(Editable s) {
                // Only non-empty text forces the tick. Clearing focus keeps the focus out of the
                // checkbox while the user is typing hours.
                if (s.length() > 0) {
                    dayCheckBox.setChecked(true);
                    dayCheckBox.clearFocus();
                }
                // This fires on every text change, including those made by setValues and by
                // unticking the box.
                if (changeListener != null) {
                    changeListener.onGoalChanged(EditGoal.this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    public boolean hasHours() {
        return !StringUtils.isEmpty(hoursEdit);
    }

    public boolean isDayChecked() {
        return dayCheckBox.isChecked();
    }

    /**
     * The checkbox is set before the hours, so the text watcher runs last. For example,
     * setValues(0, 3f) unticks the box and then writes "3.0", which ticks it again. setValues(1,
     * 0f) ticks the box and leaves the hours empty.
     */
    public void setValues(int checked, float hours) {
        dayCheckBox.setChecked(CommonHelper.isOne(checked));
        hoursEdit.setText(hours == 0 ? null : String.valueOf(hours));
    }

    public int getChecked() {
        return CommonHelper.checkboxToInt(dayCheckBox);
    }

    public float getHours() {
        return CommonHelper.parseFloatField(hoursEdit);
    }

    public void setChecked(boolean value) {
        dayCheckBox.setChecked(value);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Long clicks are routed to the checkbox rather than to the layout itself.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        dayCheckBox.setOnLongClickListener(listener);
    }

    public interface OnChangeListener {
        void onGoalChanged(EditGoal goal);
    }

}
