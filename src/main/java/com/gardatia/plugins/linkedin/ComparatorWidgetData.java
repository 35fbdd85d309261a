package com.gardatia.plugins.linkedin;

import com.gardatia.WidgetData;

import java.util.Calendar;
import java.util.Comparator;

public class ComparatorWidgetData implements Comparator<WidgetData> {

	/**
	 * Has no state, so this one shared instance can serve every sort.
	 */
	public static final ComparatorWidgetData instance = new ComparatorWidgetData();
	
	ComparatorWidgetData() {
	}
	
	@Override
	public int compare(WidgetData lhs, WidgetData rhs) {
        Calendar lhsCal = Calendar.getInstance();
        lhsCal.setTimeInMillis(lhs.data);
        Calendar rhsCal = Calendar.getInstance();
        rhsCal.setTimeInMillis(rhs.data);
		// Compares rhs to lhs, so later data timestamps (epoch millis) sort first.
		return (rhsCal.compareTo(lhsCal));
	}

}
