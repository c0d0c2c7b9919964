package com.service.common.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text field for whole numbers. A layout's own android:inputType is kept.
 */
public class EditTextNumber extends AppCompatEditText {

  public EditTextNumber(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "inputType") == null) {
      setInputType(InputType.TYPE_CLASS_NUMBER);
    }
  }
}
