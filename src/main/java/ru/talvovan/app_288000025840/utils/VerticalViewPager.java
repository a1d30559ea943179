/*
 * Switches the given ViewPager2 to vertical paging; a null pager is left alone.
 */
package ru.talvovan.app_288000025840.utils;

import androidx.viewpager2.widget.ViewPager2;

/** Makes a ViewPager2 page vertically. */
public class VerticalViewPager {
    public static void setup(ViewPager2 pager) {
        if (pager != null)
            pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
    }
}
