/*
 * Wraps URLEncoder and URLDecoder with fixed charset names for big5 and utf-8; when the charset is
 * unsupported the stack trace is printed and the input is returned unchanged.
 */
package tw.com.valnevel.util.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * This class Encoding Decoding the URL data.
 * 
 */
public class URLCodec {

    public static final String BIG5 = "big5";
    public static final String UTF8 = "utf-8";

    public static String encodeUTF8(String txt) {
        return encode(txt, UTF8);
    }

    public static String encodeBIG5(String txt) {
        return encode(txt, BIG5);
    }

    /**
     * Uses form encoding: in utf-8, "a b&c" becomes "a+b%26c".
     */
    public static String encode(String txt, String encoding) {
        try {
            return URLEncoder.encode(txt, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return txt;
        }
    }

    public static String decodeUTF8(String txt) {
        return decode(txt, UTF8);
    }

    public static String decodeBIG5(String txt) {
        return decode(txt, BIG5);
    }

    /**
     * Reverses form encoding, so "+" decodes to a space.
     */
    public static String decode(String txt, String encoding) {
        try {
            return URLDecoder.decode(txt, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return txt;
        }
    }
}
