package ru.vellevan.bfm.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers for the lists: short display form, year start, Moscow wall time, ordering.
 */
public class DateUtil {

    private static final TimeZone MOSCOW = TimeZone.getTimeZone("Europe/Moscow");

    /**
     * "dd.MM HH:mm" for a date of the current year, "dd.MM.yyyy HH:mm" for an earlier one (the
     * cells make room for the longer form).
     */
    public static String formatSmartTime(Date date) {
        // Earlier years need the year shown; dates later this year or in a future year get the
        // short form.
        String pattern = date.before(currentYear()) ? "dd.MM.yyyy HH:mm" : "dd.MM HH:mm";
        // A new formatter is made on each call, using the default zone and locale.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The start of the current year (1 January, 00:00, default zone).
     */
    public static Date currentYear() {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Shifts the instant so that formatting it in the default zone shows Moscow wall time.
     */
    public static Date getMoscowDate(Date date) {
        long t = date.getTime();
        // Adds Moscow's offset minus the default one; a default zone 2 hours behind Moscow moves
        // the instant 2 hours ahead.
        return new Date(t + MOSCOW.getOffset(t) - TimeZone.getDefault().getOffset(t));
    }

    /**
     * True when first is later than second.
     */
    public static boolean more(Date first, Date second) {
        return first.after(second);
    }
}
