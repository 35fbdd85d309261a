package com.gardatia.plugins.gmail;

import com.gardatia.WidgetData;

import java.util.Calendar;
import java.util.Comparator;

/**
 * Class for sorting {@link WidgetData} by time of generation from newer to earlier
 */
public class ComparatorWidgetData implements Comparator<WidgetData> {
    /**
     * Default constructor
     */
    ComparatorWidgetData() {

    }

    /**
     * Compare to {@link WidgetData} by time of generation
     * @param widgetData1   {@link WidgetData} to compare with widgetData2
     * @param widgetData2   {@link WidgetData} to compare with widgetData1
     * @return              result of compare (>0 - widgetData1 generated earlier than widgetData2,
     *                      0 - they were generated at the same time,
     *                      <0 - widgetData2 generated earlier than widgetData1)
     */
    @Override
    public int compare(WidgetData widgetData1, WidgetData widgetData2) {
        // Both Calendars hold only the millisecond value from data, so comparing them compares
        // those times.
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(widgetData1.data);

        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(widgetData2.data);

        // The operands are reversed so the newest comes first: data 2000 against 1000 gives a
        // negative result.
        return c2.compareTo(c1);
    }
}
