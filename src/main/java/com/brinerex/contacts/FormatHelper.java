/*
 * Formats the input as a pattern, supplying the app locale as its argument.
 */
package com.brinerex.contacts;

import com.brinerex.App;

public class FormatHelper {
	public static String format(String input) {
		return String.format(input, App.getLocale());
	}
}
