package com.altatro.paycontrol.sdk;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the value of an HTTP Date header in any of the three forms HTTP/1.1 allows, all in GMT.
 */
class HttpDateParser {

    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz",   // RFC 1123: Sun, 06 Nov 1994 08:49:37 GMT
            "EEEE, dd-MMM-yy HH:mm:ss zzz",    // RFC 1036: Sunday, 06-Nov-94 08:49:37 GMT
            "EEE MMM d HH:mm:ss yyyy"          // asctime:  Sun Nov  6 08:49:37 1994
    };

    /**
     * @throws IllegalArgumentException when the value matches none of the forms
     */
    static Date parseDate(String value) {
        if (value != null) {
            String trimmed = value.trim();
            for (String pattern : PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                format.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                Date date = format.parse(trimmed, position);
                if (date != null && position.getIndex() == trimmed.length()) {
                    return date;
                }
            }
        }
        throw new IllegalArgumentException("Not an HTTP date: " + value);
    }
}
