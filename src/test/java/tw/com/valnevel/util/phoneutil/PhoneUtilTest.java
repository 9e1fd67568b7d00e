/*
 * Checks that format drops the spaces and leading 0 and puts the calling code in front with a
 * dash.
 */
package tw.com.valnevel.util.phoneutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhoneUtilTest {

	@Test
	public void formatsWithCountryCallingCode() throws Exception {
		assertEquals("886-912345678", PhoneUtil.format("0912 345 678", "886"));
	}
}
