/*
 * Case-insensitive prefix test.
 */
package com.gardatia.local.utils.lists.indexable;

public class StringMatcher {
    /**
     * True when value starts with keyword, ignoring case.
     */
    public static boolean match(String value, String keyword) {
        // regionMatches is false when keyword is longer than value; an empty keyword always
        // matches.
        return value.regionMatches(true, 0, keyword, 0, keyword.length());
    }
}
