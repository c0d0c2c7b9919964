/*
 * Int resource identifiers held as constants; the last one points at a plurals resource through
 * the generated R class, not at a literal.
 */
package com.service.common;

/**
 * Resource identifiers.
 */
public final class ResIdsB {
  public static final int resIdSmallA = 2131558403;
  public static final int resIdSmallB = 2131558405;
  public static final int resIdSmallC = 2131558406;
  public static final int file_attachement_count_failed = R.plurals.com_file_attachment_count_failed;
}
