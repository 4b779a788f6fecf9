package com.squareup.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class containing helpful methods for working with Strings.
 */
public class Strings {
    private static final Logger log = Logger.getLogger(Strings.class.getName());

    /**
     * Removes leading zeroes and ensures that a string always has a leading
     * zero for decimals.
     * 
     * Example: .22% => 0.22% Example: 007.23% => 7.23%
     */
    @Deprecated
    public static String normalizePercentageFloatString(String candidate) {
        // Throws on a null candidate. Everything from the first '%' onward is dropped, and one '%'
        // is appended.
        String ans = "";
        int percentIndex = candidate.indexOf('%');
        if (percentIndex != -1) {
            candidate = candidate.substring(0, percentIndex);
        }
        ans = normalizeFloatString(candidate) + '%';
        return ans;
    }

    /**
     * Removes leading zeroes and ensures that a decimal always has a leading
     * zero.
     * 
     * Example: 007.230 => 7.23
     */
    @Deprecated
    public static String normalizeFloatString(String candidate) {
        // Make sure we get rid of leading zeroes for integeral part of number
        String transformed = candidate.replaceAll("^0*", "");
        // Get rid of trailing zeroes of the fractional part
        transformed = transformed.replaceAll("(\\.+[0-9]*?)0*$", "$1");
        // In case of cases like 10.000
        transformed = transformed.replaceAll("\\.$", "");
        // In case of cases like .230
        transformed = transformed.replaceAll("^\\.", "0\\.");

        // Make sure we have at least a zero
        if (transformed.length() == 0) {
            // Input that is all zeros, such as "000", ends up here.
            transformed = "0";
        }
        return transformed;
    }

    /**
     * @param string char sequence to evaluate
     * @return returns true if string is null or zero-length.
     * @see java.lang.String#isEmpty()
     */
    public static boolean isEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }

    /**
     * @param string char sequence to evaluate
     * @return returns true if string is null or zero-length or all whitespace
     * @see java.lang.String#isEmpty()
     */
    public static boolean isBlank(CharSequence string) {
        // trim removes only characters up to U+0020, so other Unicode spaces do not count as
        // blank.
        return string == null || string.toString().trim().length() == 0;
    }

    /**
     * Returns the returned bytes of string.getBytes(). However, if
     * UnsupportedEncodingException is thrown, then use the default platform
     * character set.
     * 
     * @see String#getBytes()
     * @see String#getBytes(String)
     * @param string String to get bytes from.
     * @return A byte array.
     */
    public static byte[] getBytes(String string) {
        byte[] bytes;
        try {
            bytes = string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            log.log(Level.WARNING, "Unable to convert string to UTF-8.", ex);
            bytes = string.getBytes();
        }
        return bytes;
    }

    /**
     * Encode a string with UTF-8, with a fallback to whatever the default
     * encoding is, in the event that for some reason UTF-8 cannot be obtained.
     * 
     * @see URLEncoder#encode(String, String)
     * @param toEncode The string to encode.
     * @return The encoded string.
     */
    public static String urlEncode(String toEncode) {
        String encoded;
        try {
            encoded = URLEncoder.encode(toEncode, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            log.log(Level.WARNING, "Unable to convert string to UTF-8.", ex);
            encoded = URLEncoder.encode(toEncode);
        }
        return encoded;
    }

    /**
     * @param url URL string.
     * @return MD5 hash hex string.
     * @throws NoSuchAlgorithmException
     */
    public static String createMD5Hash(String url) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(getBytes(url));
        byte[] messageDigest = md5.digest();

        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < messageDigest.length; i++) {
            hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
        }
        return hexString.toString();
    }

    /**
     * Convert characters that should be escaped but aren't into their
     * respective URI-encoded values.
     */
    public static String uriEncode(String dataPart) {
        // '%' has to be replaced first; otherwise the escapes added below would be encoded a
        // second time.
        dataPart = dataPart.replaceAll("%", "%25");
        dataPart = dataPart.replaceAll("#", "%23");
        dataPart = dataPart.replaceAll("\\\\", "%5c");
        dataPart = dataPart.replaceAll("\\?", "%3f");
        return dataPart;
    }

    /**
     * @return `true` if the two strings have a text difference. Two empty
     *         strings would return `false`, as would two strings with the same
     *         value.
     */
    public static boolean hasTextDifference(String val, String val2) {
        final boolean val1Blank = isBlank(val);
        final boolean val2Blank = isBlank(val2);

        // Two blank strings count as equal whether they are null, empty or whitespace; otherwise
        // equals is used without trimming.
        return !((val2Blank && val1Blank) || (!val1Blank && val.equals(val2)));
    }
}
