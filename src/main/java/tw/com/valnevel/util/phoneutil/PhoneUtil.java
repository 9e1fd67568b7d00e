/*
 * Parses a phone number with libphonenumber, using the calling code to pick the default region. It
 * returns the country code and national number joined by a hyphen.
 */
package tw.com.valnevel.util.phoneutil;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneUtil {

	public static String format(String phone, String countryCallingCode)
			throws NumberParseException {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		// A non-numeric calling code makes Integer.valueOf throw NumberFormatException before any
		// parsing.
		Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, phoneUtil
				.getRegionCodeForCountryCode(Integer
						.valueOf(countryCallingCode)));
		// For example, "0912345678" with "886" gives "886-912345678".
		return new StringBuilder().append(phoneNumber.getCountryCode())
				.append("-").append(phoneNumber.getNationalNumber()).toString();
	}
}
