/*
 * 4x2 widget provider; it inherits all behaviour and only supplies ComponentsNames index 2.
 */
package com.gardatia;

import java.util.Arrays;

public class OfficeWidgetProvider_4x2 extends OfficeWidgetProvider {
    public static final int CompNamesIdx = Arrays.asList(OfficeWidgetProvider.ComponentsNamesStrings).indexOf("OfficeWidgetProvider_4x2");
}
