package com.gardatia.plugins.google_tasks;

import com.gardatia.WidgetData;

import java.util.Calendar;
import java.util.Comparator;

public class ComparatorWidgetData implements Comparator<WidgetData> {
    ComparatorWidgetData() {
    }

    public int compare(WidgetData o1, WidgetData o2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(o1.data);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(o2.data);

        // Newest first: c2 is compared against c1, so the later timestamp sorts earlier.
        return c2.compareTo(c1);
    }
}
