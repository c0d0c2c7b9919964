package com.service.common.widgets;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatImageButton;

import com.service.common.R;

/**
 * Text field with suggestions and a search button at its end. Subclasses fill the suggestions
 * and wire the button.
 */
public class EditTextAutoComplete extends LinearLayout {
  protected AutoCompleteTextView editText;
  protected Context context;
  private ImageButton searchButton;

  public EditTextAutoComplete(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);

    editText = new AppCompatAutoCompleteTextView(context);
    editText.setThreshold(1);
    addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

    searchButton = new AppCompatImageButton(context);
    searchButton.setImageResource(android.R.drawable.ic_menu_search);
    searchButton.setContentDescription(context.getString(R.string.com_contact));
    addView(searchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
  }

  public EditText getTextView() {
    return editText;
  }

  public void setOnClickSearchListener(View.OnClickListener listener) {
    searchButton.setOnClickListener(listener);
  }

  public void setOnLongClickSearchListener(View.OnLongClickListener listener) {
    searchButton.setOnLongClickListener(listener);
  }

  public void disableSearch() {
    searchButton.setVisibility(View.GONE);
  }

  public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
    editText.setAdapter(adapter);
  }

  /**
   * A null from the validator's fixText keeps the text as it is.
   */
  public void setValidator(final AutoCompleteTextView.Validator validator) {
    editText.setValidator(new AutoCompleteTextView.Validator() {
      @Override
      public boolean isValid(CharSequence text) {
        return validator.isValid(text);
      }

      @Override
      public CharSequence fixText(CharSequence text) {
        CharSequence fixed = validator.fixText(text);
        return fixed != null ? fixed : text;
      }
    });
  }

  public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    editText.setOnItemClickListener(listener);
  }

  public void setText(String text) {
    editText.setText(text);
  }

  public Editable getText() {
    return editText.getText();
  }

  /**
   * After the text was set from outside: the cursor goes to its end and no suggestion list stays
   * open over it.
   */
  public void refresh() {
    editText.setSelection(editText.length());
    editText.dismissDropDown();
  }

  /**
   * Empty text is never valid; otherwise the validator set through setValidator decides.
   */
  public boolean hasValidText() {
    String text = getText().toString().trim();
    if (text.length() == 0) {
      return false;
    }
    AutoCompleteTextView.Validator validator = editText.getValidator();
    return validator == null || validator.isValid(text);
  }

  /**
   * A suggestion already picked (itemId not 0) is valid whatever the text.
   */
  public boolean validate(boolean focusOnError, long itemId) {
    boolean valid = itemId != 0 || hasValidText();
    editText.setError(valid ? null : context.getString(R.string.com_Invalid));
    if (!valid && focusOnError) {
      editText.requestFocus();
    }
    return valid;
  }
}
