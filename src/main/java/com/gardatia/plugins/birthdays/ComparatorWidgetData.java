/*
 * Orders rows by their data timestamp; Long.compare avoids the overflow that subtracting two longs
 * could give.
 */
package com.gardatia.plugins.birthdays;

import com.gardatia.WidgetData;

import java.util.Comparator;

/**
 * Sorts {@link WidgetData} by data ascending, so the soonest date comes first.
 */
public class ComparatorWidgetData implements Comparator<WidgetData> {
    @Override
    public int compare(WidgetData widgetData1, WidgetData widgetData2) {
        return Long.compare(widgetData1.data, widgetData2.data);
    }
}
