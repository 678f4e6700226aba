/*
 * Compares two strings ignoring case and returns a negative, zero or positive int as
 * String.compareToIgnoreCase does.
 */
package com.braletec.android.rmengineport.basics;

import com.braletec.shared.ScriptExposed;

/**
 * UnicodeString.java
 */

@ScriptExposed
public class UnicodeString {

    @ScriptExposed
    public static int icmp(String s1, String s2) {
        return s1.compareToIgnoreCase(s2);
    }

}
