package ru.dalvanix.improve_my_life.Helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the language stored in SettingsUtils to contexts, so screens follow the app's chosen
 * language rather than the device one.
 */
public class LocaleManager {

    /**
     * Settings are read from the context given to each call.
     */
    public LocaleManager(Context context) {
    }

    /**
     * Returns a context whose resources use the stored language. The context's own resources are
     * updated too, for callers that keep the context they passed.
     */
    public Context onAttach(Context context) {
        return updateResources(context, SettingsUtils.getSelectedLocale(context));
    }

    /**
     * Stores the language code ("ru", "en", ...) and applies it to the context.
     */
    public Context changeLocale(Context context, String language) {
        SettingsUtils.setSelectedLocale(context, language);
        return updateResources(context, language);
    }

    private Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        return context.createConfigurationContext(config);
    }
}
