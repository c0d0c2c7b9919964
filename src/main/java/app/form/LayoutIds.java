/*
 * Exposes the dialog layout resource id as a constant.
 */
package app.form;

import com.service.reports.R;

public final class LayoutIds {
  public static final int customDialog = R.layout.custom_dialog;
}
