/*
 * Stand-in for the host's translations: texts of the module's bundle com.talrarex.PlusEFaktura.messages
 * in the request's locale; a key without a text is given back as it is.
 */
package com.talrarex.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class I18NCustom {

	private ResourceBundle bundle;

	public I18NCustom(HttpServletRequest request) {
		Locale locale = request.getLocale() != null ? request.getLocale() : Locale.getDefault();
		bundle = ResourceBundle.getBundle("com.talrarex.PlusEFaktura.messages", locale);
	}

	public String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
