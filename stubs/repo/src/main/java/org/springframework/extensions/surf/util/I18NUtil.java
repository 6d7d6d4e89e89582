// Stand-in for the repository host: messages looked up in the registered resource bundles.
package org.springframework.extensions.surf.util;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

public final class I18NUtil {

    private static final List<String> BUNDLES = new CopyOnWriteArrayList<String>();

    private I18NUtil() {
    }

    public static void registerResourceBundle(String baseName) {
        if (!BUNDLES.contains(baseName)) {
            BUNDLES.add(baseName);
        }
    }

    /** The message for the key, formatted with the arguments; null when no bundle has the key. */
    public static String getMessage(String key, Object... args) {
        for (String baseName : BUNDLES) {
            ResourceBundle bundle;
            try {
                // Uses the JVM default locale; Surf's I18NUtil uses the current thread's locale.
                bundle = ResourceBundle.getBundle(baseName, Locale.getDefault());
            } catch (MissingResourceException e) {
                continue;
            }
            if (bundle.containsKey(key)) {
                String message = bundle.getString(key);
                return args == null || args.length == 0 ? message : MessageFormat.format(message, args);
            }
        }
        return null;
    }
}
