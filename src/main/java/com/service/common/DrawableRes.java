/*
 * Holds two drawable ids, a contact placeholder and a share icon, in a class that is never
 * instantiated.
 */
package com.service.common;

/**
 * Drawable resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class DrawableRes {

    private DrawableRes() {
    }

    public static final int contactPlaceholder = R.drawable.com_contact_placeholder;
    public static final int shareIcon = R.drawable.com_ic_share;
}
