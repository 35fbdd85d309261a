/*
 * Declares one callback, checkOptions, that takes no arguments and returns nothing.
 */
package com.gardatia;

public interface ICheckOption {
    void checkOptions();
}
