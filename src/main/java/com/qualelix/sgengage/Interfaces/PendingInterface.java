/*
 * Callback that asks its holder to show or hide no-report text.
 */
package com.qualelix.sgengage.Interfaces;

public interface PendingInterface {
    void showNoReportText(boolean isEmpty);
}
