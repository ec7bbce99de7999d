// Stand-in for the platform's commons library: messages of a ResourceBundle formatted with
// MessageFormat.
package com.drarara.commons.util.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class LocalizationSupport {
    private final String baseName;
    private final ClassLoader classLoader;

    public LocalizationSupport(String baseName, ClassLoader classLoader) {
        this.baseName = baseName;
        this.classLoader = classLoader;
    }

    private ResourceBundle bundle(Locale locale) {
        return ResourceBundle.getBundle(baseName, locale == null ? Locale.getDefault() : locale, classLoader);
    }

    public String getMessage(String key, Object[] args, Locale locale) {
        return new MessageFormat(bundle(locale).getString(key), locale == null ? Locale.getDefault() : locale).format(args);
    }

    public boolean containsMessageID(String key, Locale locale) {
        return bundle(locale).containsKey(key);
    }
}
