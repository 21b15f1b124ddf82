package module.utils;

import android.content.Context;

import com.madv360.madv.R;

/**
 * Addresses of the server's pages in the device's language.
 */
public class MultiLanguageUtil {

    public static String getServerUserAgreement(Context context) {
        return getServerPage(context, "agreement");
    }

    public static String getServerPrivacyItem(Context context) {
        return getServerPage(context, "privacy");
    }

    /**
     * The page named name (e.g. "notes_app") in the device's language; the server falls back to
     * English for a language it has no page in.
     */
    public static String getServerPage(Context context, String name) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        return context.getString(R.string.server_base_url) + "pages/" + name + "_" + language + ".html";
    }
}
