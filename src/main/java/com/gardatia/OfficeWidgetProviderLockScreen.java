/*
 * Lock-screen widget provider; it inherits all behaviour and only supplies ComponentsNames index
 * 3.
 */
package com.gardatia;

import java.util.Arrays;

public class OfficeWidgetProviderLockScreen extends OfficeWidgetProvider {
    public static final int CompNamesIdx = Arrays.asList(OfficeWidgetProvider.ComponentsNamesStrings).indexOf("OfficeWidgetProviderLockScreen");
}
