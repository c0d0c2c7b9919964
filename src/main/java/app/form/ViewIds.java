/*
 * Exposes the view ids used by the size input dialog.
 */
package app.form;

import com.service.reports.R;

public final class ViewIds {
  public static final int editTextId = R.id.editTextId;
  public static final int checkBoxId = R.id.checkBoxId;

}
