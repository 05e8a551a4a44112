/*
 * Fixed, ordered list of drawer entries, where an entry's index is the position of its row in the
 * drawer.
 */
package com.normetia.plexfit.navigation;

import com.normetia.plexfit.R;

import java.util.ArrayList;
import java.util.List;

public class NavigationItems {
    /**
     * Filled by an anonymous ArrayList subclass initializer. The list is static, shared and still
     * mutable.
     */
    public static final List<NavigationItem> items = new ArrayList<NavigationItem>(){{
        add(new NavigationItem(R.drawable.ic_action_download, "Install Watch App"));
        add(new NavigationItem(R.drawable.ic_action_settings, "Settings"));
        add(new NavigationItem(R.drawable.ic_action_accounts, "License"));
        add(new NavigationItem(R.drawable.ic_action_help, "Common FAQs"));
        add(new NavigationItem(R.drawable.ic_action_email, "Report Bugs"));
    }};
}
