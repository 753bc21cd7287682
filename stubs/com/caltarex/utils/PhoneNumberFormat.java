// Stand-in for the platform's PhoneNumberFormat: the platform cannot be had.
package com.caltarex.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

/**
 * Turns phone numbers into international E.164 form ("+8613812345678") with libphonenumber.
 */
public class PhoneNumberFormat
{
	private static final PhoneNumberUtil UTIL = PhoneNumberUtil.getInstance();

	/**
	 * number ("+86...", "0086...", "86..." or a Chinese national number) in E.164 form, or null
	 * when it is not a possible phone number.
	 */
	public static String toInternational(String number)
	{
		return toInternational("CN", number);
	}

	/**
	 * number, national in the region country (e.g. "FR") unless it carries a country code, in
	 * E.164 form, or null when it is not a possible phone number there.
	 */
	public static String toInternational(String country, String number)
	{
		try {
			PhoneNumber n = UTIL.parse(number, country);
			return UTIL.isPossibleNumber(n) ? UTIL.format(n, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
		} catch (NumberParseException e) {
			return null;
		}
	}
}
