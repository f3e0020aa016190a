/*
 * Callback that hands a name string to its listener.
 */
package com.qualelix.sgengage.LeadsManagement.Interfaces;

public interface NotifyUpload {
    void notifyUpload(String name);
}
