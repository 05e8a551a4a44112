/*
 * Plain holder pairing a drawable resource id with a drawer label.
 */
package com.normetia.plexfit.navigation;

public class NavigationItem {
    public int iconResId;
    public String label;

    public NavigationItem(int iconResId, String label) {
        this.iconResId = iconResId;
        this.label = label;
    }
}
