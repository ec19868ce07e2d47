/*
 * Reduces a phone number to its digits and accepts it only in one of two shapes, returning the
 * 381-prefixed form or null.
 */
package com.brinerex.util;

import android.content.Context;

import java.util.regex.Pattern;

public class PhoneNumberFormatter {

    private final static Pattern internationalPattern = Pattern.compile("^381[67]\\d{7,8}$");
    private final static Pattern localPattern = Pattern.compile("^0[67]\\d{7,8}$");

    public static String normalizePhoneNumber(Context context, String phoneNumber) {
        if (context == null || phoneNumber == null)
            return null;

        // Removes every non-digit, so spaces, dashes and a leading plus do not matter.
        phoneNumber = phoneNumber.replaceAll("\\D", "");
        if (internationalPattern.matcher(phoneNumber).matches()) {
            return phoneNumber;
        } else if (localPattern.matcher(phoneNumber).matches()) {
            // The leading 0 is replaced by 381; for example, 0612345678 becomes 381612345678.
            return "381" + phoneNumber.substring(1);
        } else {
            return null;
        }
    }
}
