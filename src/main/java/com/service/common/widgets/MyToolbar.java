package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * Toolbar whose title and subtitle can be hidden and shown again, keeping the texts set meanwhile.
 */
public class MyToolbar extends Toolbar {
  private boolean titleHidden = false;
  private CharSequence title;
  private CharSequence subtitle;

  public MyToolbar(Context context) {
    super(context);
  }

  public MyToolbar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MyToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setDisplayShowTitleEnabled(boolean enabled) {
    titleHidden = !enabled;
    super.setTitle(titleHidden ? null : title);
    super.setSubtitle(titleHidden ? null : subtitle);
  }

  @Override
  public void setTitle(CharSequence title) {
    this.title = title;
    super.setTitle(titleHidden ? null : title);
  }

  @Override
  public void setSubtitle(CharSequence subtitle) {
    this.subtitle = subtitle;
    super.setSubtitle(titleHidden ? null : subtitle);
  }
}
