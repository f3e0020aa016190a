/*
 * Callback that passes the index of the newly selected page.
 */
package com.qualelix.sgengage.Interfaces;

public interface ViewPagerSelector {
    void onPageSelected(int position);
}
