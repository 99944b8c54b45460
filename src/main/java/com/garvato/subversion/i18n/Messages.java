package com.garvato.subversion.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts of the module, read from the bundle com/garvato/subversion/i18n/messages.properties.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.garvato.subversion.i18n.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Returns the text of a key as written in the bundle (not passed through MessageFormat).
	 * 
	 * @param key the message key
	 * @return the text, or "!key!" when the bundle has no such key
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * Returns the text of a key formatted with {@link MessageFormat} and the given arguments.
	 * 
	 * @param key the message key
	 * @param args the values of the {0}, {1}... placeholders
	 * @return the formatted text, or "!key!" when the bundle has no such key
	 */
	public static String getString(String key, Object... args) {
		return MessageFormat.format(getString(key), args);
	}

}
