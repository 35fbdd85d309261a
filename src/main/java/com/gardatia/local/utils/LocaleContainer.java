/*
 * Maps stored numeric language ids to Locale objects and applies the chosen locale to the
 * application's resources. setPluginLocale reads the id saved under "LANGUAGE" in the
 * "OfficeWidgetPrefsTest" preferences and passes it to setAppLocale. setAppLocale resolves the id
 * through get_widget_language and updates the application Resources configuration, which
 * getAppLocale reads back.
 */
package com.gardatia.local.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleContainer {

    /**
     * @brief returns Locale object of language with code
     *        = lang_id
     * @param lang_id
     */
    public static final Locale get_widget_language (int lang_id)
    {
        // Ids of 0 or less, and any id above 19, keep the default locale: 8 gives new
        // Locale("ru"), while 25 gives Locale.getDefault().
        Locale ret = Locale.getDefault();
        if (lang_id > 0)
        {
            switch (lang_id)
            {
            case 1: ret = Locale.ENGLISH; break;
            case 2: ret = Locale.GERMAN; break;
            case 3: ret = Locale.FRENCH; break;
            case 4: ret = Locale.ITALIAN; break;
            case 5: ret = Locale.JAPANESE; break;
            case 6: ret = Locale.KOREAN; break;
            case 7: ret = new Locale("pl"); break;
            case 8: ret = new Locale("ru"); break;
            case 9: ret = new Locale("uk"); break;
            case 10: ret = new Locale("he"); break;
            case 11: ret = new Locale("cs"); break;
            case 12: ret = new Locale("ar"); break;
            case 13: ret = new Locale("sl"); break;
            case 14: ret = new Locale("sr"); break;
            case 15: ret = new Locale("hr"); break;
            case 16: ret = Locale.CHINESE; break;
            case 17: ret = new Locale("pt"); break;
            case 18: ret = new Locale("es"); break;
            case 19: ret = new Locale("tr"); break;
            }
        }
        return ret;
    }
    
    /**
     * @brief sets the language for current application instance
     * @param context
     * @param lang_id
     */
    public static final void setAppLocale(Context context, int lang_id) {
        Locale new_locale = get_widget_language(lang_id);
        // The application context's resources are changed, so strings loaded through them
        // afterwards follow the new locale. The Configuration is modified in place before
        // updateConfiguration applies it.
        Resources resources = context.getApplicationContext().getResources();
        Configuration config = resources.getConfiguration();
        config.locale = new_locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
    
    public static Locale getAppLocale(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        return resources.getConfiguration().locale;
    }

    /**
     * @brief reads the pref LANGUAGE (widget language) and sets it to current instance
     * @param context
     */
    public static void setPluginLocale(Context context) {
        // change application locale
        int lang_id = context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE).getInt("LANGUAGE", 0);
        // A missing preference yields 0, which resolves to the default locale.
        setAppLocale(context, lang_id);
    }
    
}
