/*
 * Shows a check icon while the item is checked and hides it otherwise, on top of the inherited
 * checked state.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.service.common.IdRes;

public class ListItemWithCheckIcon extends ListItemClickable {
  private ImageView checkIcon = null;

  public ListItemWithCheckIcon(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setChecked(boolean checked) {
    super.setChecked(checked);
    // The icon is found on first use; if the layout has no such child, only the superclass state
    // changes.
    if (checkIcon == null) {
      checkIcon = (ImageView) findViewById(IdRes.checkIcon);
      if (checkIcon == null)
        return;
    }
    checkIcon.setVisibility(checked ? VISIBLE : GONE);
  }

}
