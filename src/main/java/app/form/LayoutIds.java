package app.form;

/**
 * Layout inflated by SettingsPrefs for the size input dialog.
 */
public final class LayoutIds {
  public static final int customDialog = R.layout.custom_dialog;
}
