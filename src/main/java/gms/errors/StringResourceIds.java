/*
 * Holds the integer resource id that getErrorDialog uses as its default message.
 */
package gms.errors;

public final class StringResourceIds {
  public static final int STRING_RES_ID =
    2131624371;
}
