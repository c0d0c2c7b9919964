/*
 * Wraps a MenuBuilder and MenuPopupHelper to show a popup menu from a resource, with icons always
 * shown. The menu callback forwards item selection to an optional click listener, and the popup's
 * dismiss event goes to an optional dismiss listener. Menu items are inflated in the constructor,
 * so the menu is complete before show is called.
 */
package com.service.common;

import androidx.appcompat.view.SupportMenuInflater;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

public class PopupMenuHelper {

    private final MenuBuilder menu;
    final MenuPopupHelper popup;
    private final Context context;
    PopupMenuHelper.DismissListener dismissListener;
    MenuItemClickListener itemClickListener;

    public PopupMenuHelper(Context context, View anchor, int menuRes, int gravity) {
        // Uses the appcompat popup menu style attribute and no style resource.
        this(context, anchor, menuRes, gravity, androidx.appcompat.R.attr.popupMenuStyle, 0);
    }

    public PopupMenuHelper(Context context, View anchor, int menuRes, int gravity, int defStyleAttr, int defStyleRes) {
        this.context = context;
        this.menu = new MenuBuilder(context);
        this.menu.setCallback(new MenuBuilder.Callback() {
            public void onMenuModeChange(MenuBuilder menu) {
            }

            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                // With no listener set, selection returns false, so the item counts as not
                // handled.
                return itemClickListener != null && itemClickListener.onMenuItemClick(item);
            }
        });
        this.popup = new MenuPopupHelper(context, this.menu, anchor, false, defStyleAttr, defStyleRes);
        this.popup.setGravity(gravity);
        this.popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // Does nothing unless a dismiss listener is set.
                if (dismissListener != null) {
                    dismissListener.onDismissed(PopupMenuHelper.this);
                }
            }
        });
        // Makes item icons appear, which a popup menu does not do by default.
        this.popup.setForceShowIcon(true);
        // Runs last, after the callback and popup are set up on the menu.
        this.getMenuInflater().inflate(menuRes, this.getMenu());
    }

    public Menu getMenu() {
        return this.menu;
    }

    public MenuInflater getMenuInflater() {
        // A new inflater is created on each call.
        return new SupportMenuInflater(this.context);
    }

    public void setOnMenuItemClickListener(PopupMenuHelper.MenuItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void show() {
        this.popup.show();
    }

    public interface DismissListener {
        void onDismissed(PopupMenuHelper popupMenuHelper);
    }

    public interface MenuItemClickListener {
        boolean onMenuItemClick(MenuItem menuItem);
    }
}
