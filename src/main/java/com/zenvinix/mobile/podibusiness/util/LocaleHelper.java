/*
 * Switches the app's language in three places at once: the process default locale, the
 * configuration of the given context's resources, and a new configuration context that is
 * returned. The one-argument form reads the stored choice first, and wrapContext is the same call.
 * Strings come out in the chosen language only through the returned context.
 */
package com.zenvinix.mobile.podibusiness.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the language chosen in the app (preference SELECTED_LANGUAGE: 15 English, 16 Sinhala,
 * any other Tamil; English when nothing is stored) instead of the device language.
 */
public class LocaleHelper {

    /**
     * The context argument is not kept, and the instance holds no state.
     */
    public LocaleHelper(Context context) {
    }

    /** Applies the stored language and returns a context that uses it. */
    public Context setLocale(Context context) {
        return setLocale(context, context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE)
                .getInt("SELECTED_LANGUAGE", 15));
    }

    /** Applies the given language code and returns a context that uses it. */
    public Context setLocale(Context context, int language) {
        Locale locale = new Locale(language == 15 ? "en" : language == 16 ? "si" : "ta");
        // setDefault changes the default for the whole process, so formatting elsewhere that uses
        // the default locale also switches.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // The configuration is copied so the resources' current object is not changed in place
        // before updateConfiguration applies it.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }

    public Context wrapContext(Context context) {
        return setLocale(context);
    }
}
