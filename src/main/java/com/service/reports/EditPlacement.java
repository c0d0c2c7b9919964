/*
 * A numeric counter widget with a captioned plus button, a minus button and a value shown either
 * in an editable field or, in read-only mode, in a mirrored text view. The value lives as text in
 * valueEdit, and every setter writes through setValue or clearValue so that both views stay in
 * step. Zero is shown as empty unless allowZero is set, and negative results are made positive or
 * cleared unless allowNegative is set. An optional previous value is drawn under the caption on
 * the plus button and can be saved to and restored from a Bundle. Button actions and text edits
 * are reported through two separate listeners.
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.CommonHelper;

import lib.common.util.StringUtils;

public class EditPlacement extends RelativeLayout {

    private EditText valueEdit;
    private ImageButton buttonMinus;
    private Button buttonPlus;
    private TextView valueView;
    private String caption;

    /**
     * This is set only by setTextReadonly. While it is true, setEnabled leaves the edit field
     * disabled.
     */
    private boolean readonly = false;

    /**
     * Both flags are public and checked on every value change. allowNegative may also be preset
     * from attribute index 0 in the constructor.
     */
    public boolean allowZero = false;
    public boolean allowNegative = false;

    private Context context;
    /**
     * A null value means no previous value. A non-null value is shown on the plus button and saved
     * under stateName plus "Prev".
     */
    private Integer previousValue = null;
    private OnButtonClickListener buttonClickListener = null;
    private OnPlacementChangeListener changeListener = null;

    public EditPlacement(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.placement_edit, this, true);
        this.context = context;

        // Find and initialize all child controls
        valueEdit = (EditText)findViewById(R.id.TxtValue);
        valueView = (TextView)findViewById(R.id.ViewValue);
        buttonPlus = (Button)findViewById(R.id.BtnPlus);
        buttonMinus = (ImageButton)findViewById(R.id.BtnMinus);

        // Routing the click through performClick shares the increment-and-notify logic with
        // programmatic clicks.
        buttonPlus.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { performClick(); }
        });
        // Normally a click on the minus button would just decrease the value
        buttonMinus.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // The button listener is told only when decrement actually changed the value.
                if (decrement()) { notifyButtonClick(); }
            }
        });
        // Long click of the plus button will add 10, long click of the minus button will clear the text
        buttonPlus.setOnLongClickListener(new OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // The value increases by 10, so 7 becomes 17. setValue still applies the zero and
                // negative rules.
                int value = getValue() + 10;
                setValue(value);
                // raise event directly
                notifyButtonClick();
                return true; // prevents raising click event
            }
        });
        buttonMinus.setOnLongClickListener(new OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // This empties both the edit field and the read-only view before the button
                // listener is told.
                clearValue();
                // raise event directly
                notifyButtonClick();
                return true; // prevents raising click event
            }
        });

        // Clicking on the read-only value shows a hint when the caption matches a specific text
        valueView.setOnClickListener (new OnClickListener() {
            @Override public void onClick(View v) {
                // The help dialog appears only when the plus button's current text equals that
                // string resource.
                if (buttonPlus.getText().equals(EditPlacement.this.context.getString(2131624527))) {
                    String message = StringUtils.joinResources(EditPlacement.this.context, 2131624627, 2131624628);
                    new AlertDialog.Builder(EditPlacement.this.context).setIcon(CommonHelper.resolveAttributeResourceId(EditPlacement.this.context, R.attr.com_ic_info))
                            .setTitle(buttonPlus.getText())
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });

        // Find the caption in passed attributes
        final TypedArray ta = context.obtainStyledAttributes(attrs, ThemeAttrs.THEME_ATTRS);
        // Attribute indices: 1 is the caption, 2 switches to read-only display, and 0 allows
        // negative values.
        caption = ta.getString(1);
        final boolean excuseMe = ta.getBoolean(2, false);
        allowNegative = ta.getBoolean(0, false);
        ta.recycle();
        // Read-only mode is applied before the caption is set, and it copies the current, still
        // empty, text into the view.
        if (excuseMe) {
            setTextReadonly(true);
        }
        buttonPlus.setText(caption);
    }

    // --- PRIVATE METHODS ---------------------------

    private void notifyButtonClick() {
        if (buttonClickListener != null) {
            buttonClickListener.onButtonClick(this);
        }
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.onPlacementChanged(this);
        }
        // Every change notification also removes any error shown on the plus button.
        setError(null);
    }

    // --- PUBLIC METHODS ---------------------------

    /** Simply clears the data. */
    public void clearValue() {
        valueEdit.getText().clear();
        valueView.setText(null);
    }

    /** Decrements a value by 1. */
    public boolean decrement() {
        return decrementBy(1);
    }

    /** Decrements a value by given amount; does nothing at zero or below when not allowed to be negative.
     * @return True if something happened. */
    public boolean decrementBy(int amount) {
        // Worked cases: with old 1, amount 1 and allowZero false, the result 0 clears the value
        // and returns true. With old 0 and allowNegative false, nothing changes and the method
        // returns false. With allowNegative true, 0 becomes -1.
        int old = getValue();
        if (old > 0 || allowNegative) {
            int value = old - amount;
            if (value != 0 || allowZero) {
                setValue(value);
            } else {
                // Zero is shown as empty unless allowed
                clearValue();
            }
            return true;
        }
        return false;
    }

    public void increment() {
        setValue(getValue() + 1);
    }

    public void adjustBy(int amount) {
        // An amount of zero leaves the value untouched. For example, value 2 with amount -5 gives
        // -3, which is cleared rather than passed to setValue, where it would become 3.
        if (amount != 0) {
            int value = getValue() + amount;
            if (value >= 0 || allowNegative) {
                setValue(value);
            } else {
                // It might be forbidden to enter a negative value:
                clearValue();
            }
        }
    }

    public Button getButtonPlus() {
        return buttonPlus;
    }

    /** Reads and parses integer value from edit box. */
    public int getValue() {
        // This parses the edit field, not the read-only view. The two stay equal only because
        // setValue and clearValue write both.
        return CommonHelper.parseIntField(valueEdit);
    }

    /** Clears the previous value and restores the caption of the plus button. */
    public void reset() {
        previousValue = null;
        // The plain caption replaces any previous-value line that setPreviousValue had drawn.
        buttonPlus.setText(caption);
    }

    public boolean isEmpty() {
        return StringUtils.isEmpty(valueEdit);
    }

    /** Adds previous value to an outgoing bundle. */
    public void saveState(Bundle outState, String stateName) {
        if (previousValue != null) {
            // Nothing is written when no previous value exists, so restoreState then finds no key
            // and leaves the widget unchanged.
            outState.putInt(stateName.concat("Prev"), previousValue);
        }
    }

    /** Restores state from a save bundle. */
    public void restoreState(Bundle outState, String stateName) {
        String stateName2 = stateName.concat("Prev");
        if (outState.containsKey(stateName2)) {
            // Restoring goes through setPreviousValue, so the plus button caption is redrawn as
            // well.
            setPreviousValue(outState.getInt(stateName2));
        }
    }

    /**
     * This is the plus button's click path: the value increases by one and the button listener is
     * told. True marks the click as handled.
     */
    @Override public boolean performClick() {
        increment();
        notifyButtonClick();
        return true;
    }

    // --- PUBLIC PROPERTIES: Caption[ResId], Enabled, Value[Int] ---------------------------

    public void setCaption(int resourceId) {
        // The caption is stored so that reset and setPreviousValue can rebuild the button text
        // from it.
        caption = context.getString(resourceId);
        buttonPlus.setText(resourceId);
    }

    public void setCaption(String value) {
        caption = value;
        buttonPlus.setText(value);
    }

    @Override public void setEnabled(boolean value) {
        buttonPlus.setEnabled(value);
        buttonMinus.setEnabled(value);
        valueView.setEnabled(value);
        // A read-only field stays disabled and unfocusable whatever the enabled state.
        if (!readonly) {
            valueEdit.setEnabled(value);
            if (value) {
                valueEdit.setFocusableInTouchMode(value);
            } else {
                valueEdit.setFocusable(value);
            }
        }
        // Change the images of the plus and minus buttons
        Drawable sign1 = context.getResources().getDrawable(R.drawable.com_ic_plus_grey_36dp);
        Drawable sign2 = context.getResources().getDrawable(R.drawable.ic_minus_grey_36dp);
        int color = R.color.com_ButtonCaption_grey;
        // When disabled, the caption gets the pressed-grey color and both sign drawables are
        // dimmed before they are attached.
        if (!value) {
            color = R.color.com_ButtonPressed_grey;
            CommonHelper.applyDisabledAlpha(sign1, false);
            CommonHelper.applyDisabledAlpha(sign2, false);
        }
        buttonPlus.setTextColor(context.getResources().getColor(color));
        buttonPlus.setCompoundDrawablesWithIntrinsicBounds(sign1, null, null, null);
        buttonMinus.setImageDrawable(sign2);
    }

    public void setError(CharSequence error) {
        buttonPlus.setError(error);
    }

    /**
     * These setters replace the listeners installed in the constructor, so the built-in increment,
     * decrement, add-ten and clear actions stop for that button.
     */
    public void setOnBtnMinusClickListener(OnClickListener listener) {
        buttonMinus.setOnClickListener(listener);
    }

    public void setOnBtnMinusLongClickListener(OnLongClickListener listener) {
        buttonMinus.setOnLongClickListener(listener);
    }

    public void setOnBtnPlusClickListener(OnClickListener listener) {
        buttonPlus.setOnClickListener(listener);
    }

    public void setOnBtnPlusLongClickListener(OnLongClickListener listener) {
        buttonPlus.setOnLongClickListener(listener);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        buttonClickListener = listener;
    }

    public void setOnChangeListener(OnPlacementChangeListener listener) {
        changeListener = listener;
        // Edits notify only once this is called. Each call adds another watcher, so every watcher
        // added calls notifyChanged for each edit.
        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {
                notifyChanged();
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    public void setPreviousValue(int value) {
        previousValue = value;
        String caption1 = caption;
        // The second line is a string resource formatted with the previous value and is drawn in
        // grey below the caption.
        String caption2 = this.context.getString(2131624766, previousValue);
        buttonPlus.setText(Html.fromHtml(caption1 + "<br></br><font color=\"#A9A9A9\">" + caption2 + "</font>"));
    }

    public void setTextReadonly(boolean value) {
        readonly = value;
        valueEdit.setEnabled(!value);
        if (value) {
            // The view shows the text the field holds at this moment. Later updates reach it
            // through setValue.
            valueView.setText(valueEdit.getText());
            valueEdit.setVisibility(GONE);
            valueView.setVisibility(VISIBLE);
        } else {
            valueEdit.setVisibility(VISIBLE);
            valueView.setVisibility(GONE);
        }
        valueEdit.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                Log.d("TAG", "onClick: ");
            }
        });
    }

    public void setValue(Integer value) {
        // Null, or zero when not allowed, empties the display. For example, -4 with allowNegative
        // false is written as "4".
        if (value == null || (value == 0 && !allowZero)) {
            // Null, or zero when not allowed, is shown as empty
            clearValue();
        } else {
            if (!allowNegative) {
                value = Math.abs(value);
            }
            valueEdit.setText(String.valueOf(value));
            // The read-only view is mirrored so that both display modes show the same number.
            valueView.setText(valueEdit.getText());
        }
    }

    public interface OnPlacementChangeListener {
        void onPlacementChanged(EditPlacement sender);
    }

    public interface OnButtonClickListener {
        void onButtonClick(View v);
    }
}
