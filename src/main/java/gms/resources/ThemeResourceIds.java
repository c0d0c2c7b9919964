/*
 * Holds one public final integer resource id constant.
 */
package gms.resources;

public final class ThemeResourceIds {
  public static final int THEME_RES_ID =
    2131165345;
}
