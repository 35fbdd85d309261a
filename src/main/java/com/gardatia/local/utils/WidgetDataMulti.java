/*
 * A widget data entry that adds multi-line text, a UID and a serializable click intent to
 * WidgetData, with equality based on the content it displays.
 */
package com.gardatia.local.utils;

import com.gardatia.WidgetData;

import java.util.Arrays;

public class WidgetDataMulti extends WidgetData{
	
	private static final long serialVersionUID = 1L;
	
	public WidgetDataMulti() {
		// data = -1 is the marker Utils.isEmptyData looks for, so a fresh instance reads as no
		// data.
		this.data = -1;
		this.date_end = -1;
		this.icon = null;
		this.res_str = null;
		this.show_time = 1;
		this.error_code = 0;
		this.multiline_res_str = null;
		this.UID = null;
		this.onClickIntent = null;
	}
	
	public String[] multiline_res_str;
	public String UID;
	public SerializableIntent onClickIntent; 
	
	@Override
	public boolean equals (Object obj) {
		boolean res = false;
		if ((obj!=null) && (obj instanceof WidgetDataMulti))
		{
			WidgetDataMulti entry = (WidgetDataMulti) obj;
            // date_end, res_str and onClickIntent are not compared; the arrays are compared
            // element by element, and UID is compared null-safely.
            res = ((entry.data == data) && 
				 Arrays.equals(entry.multiline_res_str, multiline_res_str) &&
				 Arrays.equals(entry.icon, icon) &&
				 (entry.show_time == show_time) &&
				 (entry.error_code == error_code)) 							&&
				 (entry.UID == null ? UID == null : entry.UID.equals(UID))	;
		}
		return res;
	}
}
