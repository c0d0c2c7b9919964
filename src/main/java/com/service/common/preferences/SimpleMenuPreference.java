/*
 * A preference row that shows a PopupMenu anchored to its own row view. The menu is created only
 * when first needed, and it is dropped whenever the row is bound to a different view. It is then
 * rebuilt on the current view with the stored click listener. Callers fill the menu through
 * getSimpleMenu and then call showSimpleMenu.
 */
package com.service.common.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * A preference whose choices are the items of a popup menu, shown anchored on its row.
 */
@SuppressWarnings("deprecation")
public class SimpleMenuPreference extends android.preference.Preference {
    private View anchor;
    private PopupMenu popupMenu;
    private PopupMenu.OnMenuItemClickListener menuItemClickListener;

    public SimpleMenuPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Rows can be bound to new views, and the old popup would stay anchored to the earlier
        // view.
        if (anchor != view) {
            anchor = view;
            popupMenu = null;
        }
    }

    private PopupMenu getPopupMenu() {
        if (popupMenu == null) {
            // Before the row is bound, anchor is null, and a new unattached View is used as the
            // anchor.
            popupMenu = new PopupMenu(getContext(), anchor != null ? anchor : new View(getContext()), Gravity.END);
            popupMenu.setOnMenuItemClickListener(menuItemClickListener);
        }
        return popupMenu;
    }

    /**
     * The menu of the choices, emptied: the caller adds them again each time it is shown.
     */
    public Menu getSimpleMenu() {
        Menu menu = getPopupMenu().getMenu();
        menu.clear();
        return menu;
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
        // The listener is stored so that a popup built later also gets it; an existing popup is
        // updated at once.
        menuItemClickListener = listener;
        if (popupMenu != null) {
            popupMenu.setOnMenuItemClickListener(listener);
        }
    }

    public void showSimpleMenu() {
        getPopupMenu().show();
    }
}
