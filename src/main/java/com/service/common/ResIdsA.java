/*
 * Two int resource identifiers held as compile-time constants.
 */
package com.service.common;

/**
 * Resource identifiers.
 */
public final class ResIdsA {
  public static final int resIdSmallA = 2131427333;
  public static final int resIdSmallB = 2131427334;
}
