package com.service.common.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.R;

/**
 * Date field: typed text is read with the user's date order (DateUtils.CalendarDate) and rewritten
 * in the date format when the field loses focus; the button opens the date picker. Bundles use
 * the keys of CalendarDate.saveToBundle ("Year", "Month", "Day" plus a suffix).
 */
public class EditTextDate extends LinearLayout {
  private final EditText editText;
  private final ImageButton pickButton;
  private CommonHelper.ViewBinder changedListener;

  public EditTextDate(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);

    editText = new AppCompatEditText(context);
    editText.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
    addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    editText.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && !isEmpty()) {
          CalendarDate date = getDate();
          if (!date.isUnset()) {
            setDate(date);
          }
        }
      }
    });

    pickButton = new AppCompatImageButton(context);
    pickButton.setImageResource(android.R.drawable.ic_menu_my_calendar);
    pickButton.setContentDescription(context.getString(R.string.com_date));
    addView(pickButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    pickButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        CalendarDate selection = getDate();
        DateUtils.showDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            setDate(new CalendarDate(year, month, dayOfMonth));
          }
        }, selection.isUnset() ? DateUtils.today() : selection);
      }
    });
  }

  /**
   * An empty or unreadable text gives an unset date.
   */
  public CalendarDate getDate() {
    return new CalendarDate(editText.getText().toString(), getContext());
  }

  public CalendarDate getCalendar() {
    return getDate();
  }

  public void setDate(CalendarDate date) {
    editText.setText(date == null || date.isUnset() ? "" : date.formatDate(getContext()));
    editText.setError(null);
    if (changedListener != null) {
      changedListener.bindView(this);
    }
  }

  public void setDate(Bundle source) {
    setDate(new CalendarDate(source));
  }

  public void loadDate(Bundle source, String suffix) {
    setDate(new CalendarDate(source, suffix));
  }

  public void restoreFromBundle(Bundle source, String suffix) {
    loadDate(source, suffix);
  }

  public void saveToBundle(Bundle destination) {
    saveToBundle(destination, "");
  }

  public void saveToBundle(Bundle destination, String suffix) {
    getDate().saveToBundle(destination, suffix);
  }

  public void saveDate(Bundle destination, String suffix) {
    saveToBundle(destination, suffix);
  }

  public void saveState(Bundle destination) {
    saveToBundle(destination);
  }

  public void setToday() {
    setDate(DateUtils.today());
  }

  /**
   * Resets the field to its default, today's date: a new record's form starts valid, and the
   * caller then defaults the hour to now (ReturnVisitSaveFragment).
   */
  public void clear() {
    setToday();
  }

  public boolean isEmpty() {
    return editText.getText().toString().trim().length() == 0;
  }

  public void setOnChangedListener(CommonHelper.ViewBinder listener) {
    changedListener = listener;
  }

  public void requestInputFocus() {
    editText.requestFocus();
  }

  public void setError(CharSequence error) {
    editText.setError(error);
  }

  /**
   * A typed text must be a date; with required an empty field fails too. On failure the field
   * shows the error, and takes the focus when focusOnError is set (the first failing field of a
   * form).
   */
  public boolean validate(boolean focusOnError, boolean required) {
    int error = 0;
    if (isEmpty()) {
      if (required) {
        error = R.string.com_Required;
      }
    } else if (getDate().isUnset()) {
      error = R.string.com_Invalid;
    }
    if (error != 0) {
      setError(getContext().getString(error));
      if (focusOnError) {
        requestInputFocus();
      }
      return false;
    }
    setError(null);
    return true;
  }

  /**
   * For an optional date: only a typed text is checked.
   */
  public boolean checkRequired(boolean focusOnError) {
    return validate(focusOnError, false);
  }

  /**
   * The text as shown, e.g. for a message naming the date.
   */
  @Override
  public String toString() {
    return editText.getText().toString();
  }
}
