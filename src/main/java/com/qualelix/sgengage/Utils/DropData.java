/*
 * One drop reason, with its display text and its identifier string.
 */
package com.qualelix.sgengage.Utils;

public class DropData {
    public String Reason;
    public String ID;
}
