package com.gmail.g30310.planet.core01;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives an activity a base context whose resources use the language saved in the settings. The
 * codes are those of App.SetLocale; "def" (and anything else) keeps the device's language.
 */
public class AppContextWrapper extends ContextWrapper {

	public AppContextWrapper(Context base) {
		super(base);
	}

	public static ContextWrapper wrap(Context context, String lang) {
		Locale locale = null;
		if (lang != null) {
			switch (lang) {
				case App.LocaleJA: locale = Locale.JAPANESE; break;
				case App.LocaleUS: locale = Locale.US; break;
				case App.LocaleTC: locale = Locale.TRADITIONAL_CHINESE; break;
			}
		}
		if (locale != null) {
			Configuration config = new Configuration(context.getResources().getConfiguration());
			config.setLocale(locale);
			context = context.createConfigurationContext(config);
		}
		return new AppContextWrapper(context);
	}
}
