/*
 * Holds integer option codes and integer id arrays shared by the package. Each option group starts
 * at 0 for its NONE value and counts up, so a value only means something together with its group.
 */
package com.service.common;

public final class ResourceIds
{
    public static final int ALIGN_NONE = 0;

    /**
     * Values repeat across groups, so DIVIDER_SHOW, GRAVITY_SHOW and INPUT_SHOW are all 1 and
     * can't tell one group from another.
     */
    public static final int DIVIDER_NONE = 0;
    public static final int DIVIDER_SHOW = 1;

    public static final int GRAVITY_NONE = 0;
    public static final int GRAVITY_SHOW = 1;

    public static final int INPUT_NONE = 0;
    public static final int INPUT_SHOW = 1;

    /**
     * The size codes rise one step at a time from SIZE_NONE at 0 to SIZE_XXLARGE at 5.
     */
    public static final int SIZE_NONE = 0;
    public static final int SIZE_SMALL = 1;
    public static final int SIZE_MEDIUM = 2;
    public static final int SIZE_LARGE = 3;
    public static final int SIZE_XLARGE = 4;
    public static final int SIZE_XXLARGE = 5;

    public static final int SCROLL_NONE = 0;
    public static final int SCROLL_VERTICAL = 1;
    public static final int SCROLL_HORIZONTAL = 2;

    /**
     * Code that reads these arrays by index depends on the order of the entries, so entries must
     * not be reordered.
     */
    public static final int[] ITEM_ATTRS =
    {
        2130903187
    };

    public static final int[] LIST_VIEW_ATTRS =
    {
        16843088,
        16843296
    };

    public static final int[] PREFERENCE_ATTRS =
    {
        2130903048,
        2130903051
    };

    public static final int[] CHECKABLE_ATTRS =
    {
        2130903049,
        2130903050
    };

    public static final int[] SPINNER_ATTRS =
    {
        2130903183,
        2130903184,
        2130903185,
        2130903186,
        2130903188,
        2130903189
    };

    public static final int[] SWITCH_ATTRS =
    {
        2130903243,
        2130903245,
        2130903341
    };
}
