/*
 * Mutable holder for one field's bytes, their length and whether it is set.
 */
package com.tormerix.define;

public class FieldInfo {
    public byte[] content = null;
    public int contentLen = 0;
    public boolean isSet = false;
}
