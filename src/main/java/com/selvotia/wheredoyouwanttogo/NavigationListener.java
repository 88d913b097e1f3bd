/*
 * Navigation contract the main activity implements: push or pop fragments, set toolbar title.
 */
package com.selvotia.wheredoyouwanttogo;

import android.support.v4.app.Fragment;

public interface NavigationListener {
    public void pushFragment(Fragment fragment);
    public void popFragment();
    public void setToolbarTitle(String title);
}
