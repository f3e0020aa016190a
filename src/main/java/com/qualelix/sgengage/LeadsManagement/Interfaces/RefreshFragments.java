/*
 * Callback contract with one hook to refresh a fragment and one for cancellation.
 */
package com.qualelix.sgengage.LeadsManagement.Interfaces;

public interface RefreshFragments {
    void refreshFragment();
    void cancleCalled();
}
