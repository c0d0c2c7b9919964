/*
 * Holds a single dimension id, CUTOUT_RADIUS, in a class with a private constructor.
 */
package com.service.common;

/**
 * Dimension resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class DimenRes {

    private DimenRes() {
    }

    public static final int CUTOUT_RADIUS = R.dimen.com_cutout_radius;
}
