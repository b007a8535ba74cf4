package com.google.android.material.datepicker;

import android.os.LocaleList;

import java.util.Locale;

/** First locale of a locale list. */
public final class x_2 {
    public static Locale m(LocaleList locales) {
        return locales.get(0);
    }
}
