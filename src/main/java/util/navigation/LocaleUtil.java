/*
 * Reads the country and language of the context's current configuration locale, returning fixed
 * fallbacks when the lookup throws.
 */
package util.navigation;

import android.content.Context;

public class LocaleUtil {
    public static String getCountry(Context context) {
        // Stays "US" only when reading the locale throws, for example with a null context.
        String country = "US";
        try {
            country = context.getResources().getConfiguration().locale.getCountry();
        } catch (Throwable t) {
        }
        return country;
    }

    public static String getLanguage(Context context) {
        String language = "english";
        try {
            language = context.getResources().getConfiguration().locale.getLanguage();
        } catch (Throwable t) {
        }
        return language;
    }
}
