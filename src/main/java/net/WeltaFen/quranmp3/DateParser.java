package net.WeltaFen.quranmp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates of podcast feeds. */
final class DateParser {

    /** The date a string names (RFC 822, as feeds give it); the epoch when it names none. */
    static Date parse(String text) {
        if (text != null) {
            try {
                return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // not a date
            }
        }
        return new Date(0);
    }
}
