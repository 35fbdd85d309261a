/*
 * Orders widget entries newest first by their data timestamp, and falls back to alphabetical
 * res_str order only when both entries carry Long.MAX_VALUE.
 */
package com.gardatia.plugins.telegram;

import com.gardatia.WidgetData;

import java.util.Comparator;
import java.util.Date;

public class ComparatorWidgetData implements Comparator<WidgetData>{

	ComparatorWidgetData() {
	}

	@Override
	public int compare(WidgetData lhs, WidgetData rhs) {
		int result;
		if (Long.MAX_VALUE == lhs.data &&
			   Long.MAX_VALUE == rhs.data) {
			result = lhs.res_str.compareTo(rhs.res_str);
		} else {
			Date lhsDate = new Date(lhs.data);
			Date rhsDate = new Date(rhs.data);
			// The arguments are swapped so that later dates sort earlier.
			result = rhsDate.compareTo(lhsDate);
		}
		return result;
	}

}
