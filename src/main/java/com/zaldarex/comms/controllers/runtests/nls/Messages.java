package com.zaldarex.comms.controllers.runtests.nls;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the runtests package, from messages.properties beside this class.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.zaldarex.comms.controllers.runtests.nls.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * @return the text for key, or the key between '!' when the bundle lacks it
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
