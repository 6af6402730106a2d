package net.WeltaFen.quranmp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates of podcast feeds. */
final class DateParser {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

    /** The date a string names (RFC 822 or ISO 8601); the epoch when it names none. */
    static Date parse(String text) {
        if (text != null) {
            for (String format : FORMATS) {
                try {
                    return new SimpleDateFormat(format, Locale.US).parse(text.trim());
                } catch (ParseException e) {
                    // try the next format
                }
            }
        }
        return new Date(0);
    }
}
