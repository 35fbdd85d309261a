/*
 * Serializable holder for one plugin result, with -1 marking unset times. converToMulti copies
 * every field into a WidgetDataMulti, and the icon array is shared by reference, not copied.
 */
package com.gardatia;

import com.gardatia.local.utils.WidgetDataMulti;

import java.io.Serializable;

public class WidgetData implements Serializable {
    private static final long serialVersionUID = 1L;
    public long data = -1, date_end = -1;
    public byte[] icon = null;
    public String res_str = null;
    public int show_time = 1;
    public int error_code = 0;
    public String iconResourceName = null;

    public WidgetDataMulti converToMulti() {
        WidgetDataMulti newWdm = new WidgetDataMulti();
        newWdm.data = data;
        newWdm.date_end = date_end;
        newWdm.error_code = error_code;
        newWdm.res_str = res_str;
        newWdm.show_time = show_time;
        newWdm.icon = icon;
        newWdm.iconResourceName = this.iconResourceName;
        return newWdm;
    }
}
