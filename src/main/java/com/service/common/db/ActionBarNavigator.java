/*
 * Adds a Spinner to the activity's toolbar and serves as its adapter, so the user can pick one
 * GroupFilter from a list. Each setData method loads a list and selects the id remembered for a
 * tab. That id is stored in SharedPreferences under "id" plus the tabId that TabPagerAdapter maps
 * from a tab position, or "id0" without one. A selection made in code through setSelectedPosition
 * with notify true reaches the OnNavigationListener as fromRestore and is not stored, while other
 * selections are saved for the current tab. The toolbar title is shown only while no list is
 * loaded.
 */
package com.service.common.db;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.service.common.AttrRes;
import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupFilter;
import com.service.common.IdRes;
import com.service.common.LayoutRes;
import com.service.common.widgets.MyToolbar;

import java.util.List;

import lib.common.util.StringUtils;

/*
 * Spinner in the toolbar for choosing a group; the chosen id is
 * remembered per tab of an optional TabPagerAdapter.
 */
public class ActionBarNavigator
        extends ArrayAdapter<GroupFilter> {
    /**
     * Maps tab positions to tabIds and supplies the current tab; while null, every read and write
     * uses the single key "id0".
     */
    private TabPagerAdapter tabAdapter = null;
    private Activity activity;
    private Context context;
    /**
     * The list last given to setItemsAndSelect; the spinner listener, item views and title lookups
     * index into it by spinner position, and null means no list is loaded.
     */
    private List<GroupFilter> items;
    private CharSequence title = null;
    private CharSequence subtitle = null;
    /**
     * When titleSet or subtitleSet is true, every item view shows the fixed text on that line
     * instead of the item's full name.
     */
    private boolean titleSet = false;
    private boolean subtitleSet = false;
    private ActionBar actionBar;
    private MyToolbar toolbar;
    private Spinner spinner;
    /**
     * Returned by loadSavedId when nothing is stored for a key; the constructors taking a prefs
     * name pass -2.
     */
    private long defaultId;

    /**
     * Set by setSelectedPosition and used up by the next onItemSelected, which then passes true as
     * fromRestore and skips saving the id.
     */
    private boolean suppressCallback = false;

    private OnNavigationListener navListener;

    private String prefsName = "";

    private ActionBarNavigator(
            Activity act,
            ActionBar bar,
            TabPagerAdapter adapter,
            long defId,
            String prefs) {
        // Item views are built from the action bar's themed context, and text1 is the TextView
        // that ArrayAdapter fills with each item's toString.
        super(bar.getThemedContext(), LayoutRes.navigationItem,
                android.R.id.text1);
        actionBar = bar;
        // Stays hidden until setItemsAndSelect decides through setTitleVisible whether a list
        // replaces the title.
        bar.setDisplayShowTitleEnabled(false);

        // The toolbar must carry the id IdRes.toolbar, because the spinner is added to it.
        initSpinner(act, (MyToolbar)act.findViewById(IdRes.toolbar), adapter, defId, prefs);
    }

    public ActionBarNavigator(AppCompatActivity activity) {
        this(activity, "");
    }

    public ActionBarNavigator(AppCompatActivity activity, TabPagerAdapter adapter) {
        this(activity, adapter, "");
    }

    public ActionBarNavigator(AppCompatActivity activity, TabPagerAdapter adapter, long defId) {
        this(
                activity,
                activity.getSupportActionBar(),
                adapter,
                defId,
                "");
    }

    public ActionBarNavigator(AppCompatActivity activity, TabPagerAdapter adapter, String prefs) {
        // With -2 as the default, a tab with nothing stored selects an item whose id is -2 if the
        // list has one, otherwise the first item.
        this(activity, activity.getSupportActionBar(), adapter, -2L, prefs);
    }

    public ActionBarNavigator(AppCompatActivity activity, String prefs) {
        this(activity, null, prefs);
    }

    private void refreshItems(List<GroupFilter> filters) {
        int pos = tabAdapter != null ? tabAdapter.getCurrentTab() : 0;
        reloadItems(filters, pos);
    }

    private void reloadItems(List<GroupFilter> filters, int pos) {
        setItemsAndSelect(filters, getSavedIdAt(pos));
    }

    /**
     * Finds the index of selId while refilling the adapter. For example, with ids 5, 7, 9 and
     * selId 7, index 1 is selected with notify true, so the event counts as a restore. With selId
     * 4 nothing matches, so index 0 is selected with notify false, and the event is saved as if
     * the user had chosen it.
     */
    private void setItemsAndSelect(List<GroupFilter> filters, long selId) {
        items = filters;
        boolean selected = false;
        int selectedIndex = 0;
        clear();
        int currentIndex = 0;
        if (items != null) {
            for (GroupFilter f : items) {
                add(f);
                if (f.id == selId) {
                    selectedIndex = currentIndex;
                    selected = true;
                }
                ++currentIndex;
            }
        }
        setSelectedPosition(selectedIndex, selected);
        // Only a null list shows the title again; an empty list still hides it.
        setTitleVisible(items == null);
    }

    /**
     * Caches the two TextViews of a recycled header view so getView skips findViewById on reuse.
     */
    private static class ItemViewHolder {
        private TextView titleView;
        private TextView subtitleView;
    }

    /**
     * Inflates the navigationHeader layout and gives it the same state drawable background that
     * applyBackground uses everywhere.
     */
    public static View inflateItemView(Context context) {
        View view = View.inflate(context, LayoutRes.navigationHeader, null);
        applyBackground(view, context);
        return view;
    }

    @TargetApi(16)
    private void updateSpinnerBackground() {
        // From API 16 the spinner loses its background; older versions get the colour resolved
        // from the navigationBackground attribute.
        if (CommonHelper.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            spinner.setBackground(null);
        } else {
            spinner.setBackgroundColor(
                    CommonHelper.resolveAttributeData(context, AttrRes.navigationBackground)
            );
        }
    }

    private void initSpinner(Activity act, MyToolbar bar, TabPagerAdapter adapter, long defId, String prefs) {
        // context for resources
        activity = act;
        // context must be assigned before updateSpinnerBackground, whose pre-16 branch reads it.
        context = act;

        // custom spinner for the toolbar
        spinner = new Spinner(act);
        updateSpinnerBackground();
        spinner.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        spinner.setPadding(0, 0, 0, 0);
        // Keeps the spinner at least 128 dp wide, rounded to whole pixels, so short names don't
        // make it too small to tap.
        spinner.setMinimumWidth(CommonHelper.dpToPxRounded(act, 128));
        // trigger on item click
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent, View view, int position, long id) {
                        // navListener is called without a null check, so setNavigationListener
                        // must run before the first selection event.
                        GroupFilter item = items.get(position);
                        long groupId = item.id;
                        navListener.onItemChosen(position, groupId, suppressCallback);
                        // A restore event only clears the flag; any other event stores the id for
                        // the current tab.
                        if (suppressCallback) {
                            suppressCallback = false;
                        } else {
                            saveSelectedId(groupId);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // do nothing
                    }
                }
        );

        toolbar = bar;
        // add the spinner to the toolbar
        toolbar.addView(spinner);

        // The navigator itself is the adapter, so the entries added in setItemsAndSelect are what
        // the spinner shows.
        spinner.setAdapter(this);

        tabAdapter = adapter;
        defaultId = defId;

        // With no name given, the preferences file is the activity's class name plus "2", so each
        // activity class keeps its own saved ids.
        if (StringUtils.isEmpty(prefs)) {
            prefsName = act.getClass().getName() + "2";
        } else {
            prefsName = prefs;
        }
    }

    private String getItemTitle(int position) {
        GroupFilter item = items.get(position);
        return item.getFullName();
    }

    /**
     * Returns the first index whose id matches, or -1 when the id is absent or no list is loaded.
     */
    private int findPositionOfId(long itemId) {
        if (items != null) {
            int index = 0;
            for (GroupFilter item : items) {
                if (item.id == itemId) {
                    return index;
                }
                ++index;
            }
        }
        return -1;
    }

    private SharedPreferences getPrefs() {
        return activity.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE
        );
    }

    @TargetApi(16)
    private static void applyBackground(View view, Context context) {
        int sdkVersion = CommonHelper.getSdkVersion();
        StateListDrawable drawable = CommonHelper.createStateDrawable(context);
        // setBackground exists from API 16; older versions use setBackgroundDrawable with the same
        // drawable.
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    private void setTitleVisible(boolean visible) {
        // Prefers the support action bar and falls back to the toolbar.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(visible);
        } else {
            toolbar.setDisplayShowTitleEnabled(visible);
        }
    }

    /**
     * setSubtitle ends with notifyDataSetChanged, which redraws the item views with both new
     * texts; with no list loaded, the texts are also written to the toolbar itself.
     */
    private void setTitleAndSubtitle(CharSequence title, CharSequence subtitle) {
        titleSet = true;
        this.title = title;
        setSubtitle(subtitle);
        if (items == null) {
            toolbar.setTitle(title);
            toolbar.setSubtitle(subtitle);
        }
    }

    public interface OnNavigationListener {
        /**
         * fromRestore is true when the selection came from setSelectedPosition with notify true,
         * so listeners can tell it from a user choice.
         */
        void onItemChosen(int position, long id, boolean fromRestore);
    }

    public void setNavigationListener(OnNavigationListener listener) {
        navListener = listener;
    }

    public void selectId(long id) {
        selectIdWithNotify(id, true);
    }

    /**
     * Ids not in the list are ignored and the current selection stays.
     */
    public void selectIdWithNotify(long id, boolean notify) {
        int index = findPositionOfId(id);
        if (index != -1) {
            setSelectedPosition(index, notify);
        }
    }

    public void selectPosition(int position) {
        setSelectedPosition(position, true);
    }

    /**
     * The flag is set only when the position changes, and the next onItemSelected clears it, so
     * notify true makes that event a restore that is not saved.
     */
    public void setSelectedPosition(int position, boolean notify) {
        if (getSelectedPosition() != position) {
            suppressCallback = notify;
            spinner.setSelection(position);
        }
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
        subtitleSet = true;
        // Redraws the item views so the new line text appears at once.
        notifyDataSetChanged();
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        titleSet = true;
        notifyDataSetChanged();
    }

    public void setNavigationVisible(boolean visible) {
        // The spinner and the plain title are shown in turn, never both.
        spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
        setTitleVisible(!visible);
    }

    public void setNavigationVisibleWithSubtitle(boolean visible, String subtitle) {
        setNavigationVisible(visible);
        setSubtitleText(subtitle);
    }

    public long loadSavedId(int position) {
        // For example, tabId 3 reads the key "id3" and falls back to defaultId when it is missing.
        return getPrefs().getLong("id" + position, defaultId);
    }

    public GroupFilter getSelectedItem() {
        // Needs a loaded list and a selected position, since the index is used directly.
        return items.get(getSelectedPosition());
    }

    public long getSelectedId() {
        int position = getSelectedPosition();
        if (items == null || position < 0 || position >= items.size()) {
            // Before the items arrive, the id saved for the current tab is the one that
            // setItemsAndSelect will select.
            return getSavedIdAt(tabAdapter != null ? tabAdapter.getCurrentTab() : 0);
        }
        return items.get(position).id;
    }

    public long getSavedId() {
        return getSavedIdAt(0);
    }

    /**
     * position is a visible tab position that is mapped to a tabId. For example, with visible tabs
     * of ids 10 and 20, position 1 reads "id20".
     */
    public long getSavedIdAt(int position) {
        int tabId = 0;
        if (tabAdapter != null) {
            tabId = tabAdapter.getIdAtPosition(position);
        }
        return loadSavedId(tabId);
    }

    /**
     * tabIndex becomes the key suffix; saveSelectedId passes the current tab's tabId, which
     * matches what getSavedIdAt reads.
     */
    public void saveId(int tabIndex, long id) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("id" + tabIndex, id);
        editor.apply();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // The marker is shown only on disabled entries in the open drop-down list.
        view.findViewById(IdRes.dropDownMarker)
                .setVisibility(items.get(position).isDisabled() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View view;
        ItemViewHolder holder;
        if (convertView == null) {
            view = inflateItemView(getContext());
            holder = new ItemViewHolder();
            holder.titleView = view.findViewById(IdRes.navTitle);
            holder.subtitleView = view.findViewById(IdRes.navSubtitle);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ItemViewHolder) view.getTag();
        }
        // A fixed title or subtitle wins over the item's full name on that line.
        if (holder.titleView != null) {
            holder.titleView.setText(
                    titleSet ? title : getItemTitle(position));
        }
        if (holder.subtitleView != null) {
            holder.subtitleView.setText(
                    subtitleSet ? subtitle : getItemTitle(position));
        }
        // The filled view is passed as convertView, so ArrayAdapter reuses it instead of inflating
        // the navigationItem layout.
        return super.getView(position, view, parent);
    }

    public void saveSelectedId(long id) {
        saveId(tabAdapter != null ? tabAdapter.getCurrentId() : 0, id);
    }

    public int getSpinnerCount() {
        return spinner.getCount();
    }

    public int getSelectedPosition() {
        return spinner.getSelectedItemPosition();
    }

    public CharSequence getDisplaySubtitle() {
        if (subtitleSet) {
            return subtitle;
        } else {
            // Falls back to the selected item's full name, which needs a loaded list and a valid
            // selection.
            return getItemTitle(getSelectedPosition());
        }
    }

    public CharSequence getDisplayTitle() {
        if (titleSet) {
            return title;
        } else {
            return getItemTitle(getSelectedPosition());
        }
    }

    /**
     * Writes straight to the bar, unlike setSubtitle, which only changes the text inside the
     * spinner's item views.
     */
    public void setSubtitleText(String subtitle) {
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        } else {
            toolbar.setSubtitle(subtitle);
        }
    }

    public void setDataWithTitle(CharSequence title, CharSequence subtitle, List<GroupFilter> filters) {
        // Loads the list for the current tab before fixing both texts.
        refreshItems(filters);
        setTitleAndSubtitle(title, subtitle);
    }

    public void setData(CharSequence title, List<GroupFilter> filters) {
        refreshItems(filters);
        // Clearing subtitleSet makes the subtitle line show each item's full name, while setTitle
        // fixes the first line.
        subtitleSet = false;
        setTitle(title);
    }

    public void setDataAtPosition(CharSequence title, List<GroupFilter> filters, int position) {
        // Selects the id saved for the given tab position instead of the current tab.
        reloadItems(filters, position);

        subtitleSet = false;
        setTitle(title);
    }
}
