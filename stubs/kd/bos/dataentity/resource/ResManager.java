// Stand-in for the platform's multi-language text helper: returns the given text (the real platform is not here).
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

import kd.bos.dataentity.entity.LocaleString;

/**
 * There are no resource files: the text passed in is the text of the current language. With
 * arguments it is formatted like String.format (%s, %1$s, ...); without, it is returned as is.
 * The language is the system property "pdm.lang" (default zh_CN).
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(loadKDString(text, resourceId, project));
    }

    public static String getLanguage() {
        return System.getProperty("pdm.lang", "zh_CN");
    }
}
