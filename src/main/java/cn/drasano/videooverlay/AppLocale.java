package cn.drasano.videooverlay;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import app.util.AppUtils;

/** The app language stored by AppUtils.saveAppLocales, applied to a screen's base context. */
public final class AppLocale {
    private AppLocale() {}

    /** base with the stored app language applied; base itself when none is stored. */
    public static Context wrap(Context base) {
        String tags = AppUtils.loadAppLocales(base);
        if (tags == null || tags.isEmpty()) return base;
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(tags));
        return base.createConfigurationContext(config);
    }
}
