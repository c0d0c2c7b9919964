package com.service.common.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.service.common.DateUtils;
import com.service.common.R;

/**
 * Text field for a time of day. Typed text such as "930" becomes "09:30" when the field loses
 * focus; an empty field is allowed.
 */
public class EditTextHour extends AppCompatEditText {

  public EditTextHour(Context context, AttributeSet attrs) {
    super(context, attrs);
    setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
    setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          validate(false);
        }
      }
    });
  }

  public boolean isEmpty() {
    return getText() == null || getText().toString().trim().length() == 0;
  }

  public void setToNow() {
    setText(DateUtils.formatCurrentTime(getContext()));
    setError(null);
  }

  /**
   * Rewrites a valid time as "HH:mm". An invalid one gets an error and, with focusOnError, the
   * focus.
   */
  public boolean validate(boolean focusOnError) {
    if (isEmpty()) {
      setError(null);
      return true;
    }
    String time = DateUtils.parseTime(getText().toString().trim(), getContext());
    if (time == null) {
      setError(getContext().getString(R.string.com_Invalid));
      if (focusOnError) {
        requestFocus();
      }
      return false;
    }
    if (!time.equals(getText().toString())) {
      setText(time);
    }
    setError(null);
    return true;
  }
}
