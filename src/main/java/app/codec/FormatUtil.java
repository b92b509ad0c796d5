/*
 * Static helpers that convert dates between text, epoch milliseconds and an int minute count, and
 * that format or parse numbers, times and digit strings. The minute count is epoch minutes minus
 * Date.getTimezoneOffset(), which gives local wall-clock minutes, plus a fixed constant. The parse
 * methods and currentMinutes produce this count, and the minutesTo methods reverse it. Every date
 * method goes through the shared static date and minutes fields, so the minutesTo methods take the
 * timezone offset of whatever instant an earlier call left in date.
 */
package app.codec;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtil {

    /**
     * Starts at the epoch and is replaced or moved by most date methods; minutesToDate,
     * minutesToDateTime and minutesToYmd read its offset before moving it.
     */
    private static Date date = new Date(0);

    /**
     * Per-call scratch value: epoch milliseconds in the parse and minutesTo methods, epoch minutes
     * in millisToMinutes and currentMinutes.
     */
    private static long minutes;

    /**
     * Radians times 6378137 m gives the arc length, so one degree is 0.0174533 rad times 6378137,
     * about 111319 m.
     */
    public static double arcLengthMeters(double degrees) {
        return Math.toRadians(degrees) * 6378137;
    }

    /**
     * Parses dd.MM.yyyy as local midnight and returns it on the minute scale; null or unparseable
     * text gives 0. In a zone one hour east of UTC, midnight is 60 epoch minutes earlier and
     * getTimezoneOffset() is -60, so subtracting it restores those 60 minutes.
     */
    public static int parseDottedDate(String value) {
        int result = 0;
        if (value != null) {
            SimpleDateFormat parser = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
            try {
                date = parser.parse(value);
                minutes = date.getTime();
                result = (int) (minutes / 60000L - date.getTimezoneOffset() + 1036141920L);
            } catch (ParseException e) {
            }
        }
        return result;
    }

    public static String todayYmd() {
        date = new Date();
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }

    public static String formatDouble(double value, int fractionDigits) {
        return String.format("%." + fractionDigits + "f", value);
    }

    public static String formatFloat(float value, int fractionDigits) {
        return String.format("%." + fractionDigits + "f", value);
    }

    /**
     * Prints zero-padded hours and minutes with no separator, so 125 gives "0205".
     */
    public static String formatHhMm(int totalMinutes) {
        return String.format("%02d%02d", totalMinutes / 60, totalMinutes % 60);
    }

    /**
     * Writes base-62 digits from the right end of a buffer of the given length, then fills the
     * rest with '0'; a length outside 1..10 becomes 10. For example, 62 with length 3 gives digits
     * 0 then 1, so "010", and zero or a negative value gives all zeros.
     */
    public static String toBase62(int value, int length) {
        final String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        if (length < 1 || length > 10) {
            length = 10;
        }
        char[] buffer = new char[length];
        while (value > 0) {
            length = length - 1;
            int digit = value % 62;
            value = value / 62;
            buffer[length] = alphabet.charAt(digit);
        }
        while (length > 0) {
            length = length - 1;
            buffer[length] = '0';
        }
        return String.copyValueOf(buffer, 0, buffer.length);
    }

    /**
     * Shows minutes as hours plus hundredths of an hour: 90 gives hours 1 and (30*100+50)/60 = 50,
     * so "1:50", while -90 gives -1 and -2950/60 = -49, so "-1:49".
     */
    public static String formatHoursMinutes(short totalMinutes) {
        int hours = totalMinutes / 60;
        int hundredths = (totalMinutes % 60 * 100 + 50) / 60;
        // Fraction of the hour in hundredths, rounded; the sign is dropped.
        if (hundredths < 0) {
            hundredths = -hundredths;
        }
        return String.format("%d:%02d", hours, hundredths);
    }

    public static void sleepMillis(long delayMs) {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
        }
    }

    /**
     * length counts hex characters and each pair becomes one byte, so "0aZZ" with length 4 gives
     * {10, 0}; a pair that is not hex becomes 0 rather than failing.
     */
    public static byte[] hexToBytes(String value, int length) {
        byte[] bytes = new byte[length / 2];
        for (int index = 0, pos = 0; pos < length; pos += 2) {
            String part = value.substring(pos, pos + 2);
            try {
                bytes[index] = (byte) Integer.parseInt(part, 16);
            } catch (NumberFormatException e) {
                bytes[index] = 0;
            }
            index++;
        }
        return bytes;
    }

    /**
     * Does the same minute-scale conversion as parseDottedDate, but for yyyyMMdd text.
     */
    public static int parseYmd(String value) {
        int result = 0;
        if (value != null) {
            SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd", Locale.GERMANY);
            try {
                date = parser.parse(value);
                minutes = date.getTime();
                result = (int) (minutes / 60000L - date.getTimezoneOffset() + 1036141920L);
            } catch (ParseException e) {
            }
        }
        return result;
    }

    public static String nowTimestamp() {
        date = new Date();
        return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
    }

    public static String formatDuration(int minutes) {
        return String.format("%d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Zero-pads to ten digits and keeps the last length characters, so 42 with length 4 gives
     * "0042", and 123456 with length 3 keeps the low digits "456".
     */
    public static String padNumber(int value, int length) {
        if (length < 1 || length > 10) {
            length = 10;
        }
        int start = 10 - length;
        return String.format("%010d", value).substring(start, start + length);
    }

    /**
     * Moves the shared date to the given instant in place rather than replacing it.
     */
    public static String formatDateTime(long timeMs) {
        date.setTime(timeMs);
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date);
    }

    /**
     * Converts epoch milliseconds to the minute scale, using the timezone offset of the current
     * moment, not of timeMs.
     */
    public static int millisToMinutes(long timeMs) {
        date = new Date();
        minutes = timeMs / 60000L;
        return (int) (minutes + 1036141920L - date.getTimezoneOffset());
    }

    /**
     * Reads digits right to left and skips any other character, with place weights 1, 10, 60, 600
     * and 6000, so "12:34" gives 4 + 30 + 120 + 600 = 754 minutes.
     */
    public static int parseMinuteDigits(String value) {
        int[] weights = new int[]{1, 10, 60, 600, 6000};
        int length = value.length();
        int result = 0;
        int index = 0;
        while (length > 0) {
            length = length - 1;
            int ch = value.charAt(length);
            if (ch >= '0' && ch <= '9') {
                ch = ch - '0';
                result = result + ch * weights[index];
                index++;
            }
        }
        return result;
    }

    public static String todayDmy() {
        date = new Date();
        return new SimpleDateFormat("dd.MM.yyyy").format(date);
    }

    /**
     * Inverts the minute scale: removes the constant, adds the offset back and scales to
     * milliseconds before formatting.
     */
    public static String minutesToDate(int minutes) {
        FormatUtil.minutes = (minutes - 1036141920L + date.getTimezoneOffset()) * 60000L;
        date.setTime(FormatUtil.minutes);
        return new SimpleDateFormat("dd.MM.yyyy").format(date);
    }

    /**
     * Returns the local wall-clock minute of the day, from 0 to 1439.
     */
    public static int currentMinuteOfDay() {
        date = new Date();
        return date.getHours() * 60 + date.getMinutes();
    }

    public static String minutesToDateTime(int minutes) {
        FormatUtil.minutes = (minutes - 1036141920L + date.getTimezoneOffset()) * 60000L;
        date.setTime(FormatUtil.minutes);
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date);
    }

    public static String incrementDigits(String value) {
        // Non-digits become '0', and the digits are counted up by one with carry. For example,
        // "A12" gives "013" and "0109" gives "0110".
        int length = value.length();
        char[] buffer = new char[length];
        // Starting with carry 1 increments the rightmost digit; a carry past the leftmost digit is
        // dropped, so "99" gives "00".
        int carry = 1;
        while (length > 0) {
            length = length - 1;
            buffer[length] = value.charAt(length);
            if (buffer[length] >= '0' && buffer[length] <= '9') {
                if (carry > 0) {
                    buffer[length]++;
                    carry = carry - 1;
                    if (buffer[length] > '9') {
                        buffer[length] = '0';
                        carry = 1;
                    }
                }
            } else {
                buffer[length] = '0';
            }
        }
        return String.copyValueOf(buffer, 0, buffer.length);
    }

    /**
     * Returns the milliseconds elapsed in the current epoch minute, from 0 to 59999.
     */
    public static int millisWithinMinute() {
        date = new Date();
        return (int) (date.getTime() % 60000L);
    }

    /**
     * Null or non-numeric text gives 0, since Integer.valueOf reports both as
     * NumberFormatException.
     */
    public static int parseIntOrZero(String value) {
        int result = 0;
        try {
            result = Integer.valueOf(value);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * Uses the same rounding as formatHoursMinutes but takes an int count, so 45 gives 0 and
     * 4550/60 = 75, printed as "0:75".
     */
    public static String formatHoursMinutesRounded(int totalMinutes) {
        int hours = totalMinutes / 60;
        int hundredths = (totalMinutes % 60 * 100 + 50) / 60;
        if (hundredths < 0) {
            hundredths = -hundredths;
        }
        return String.format("%d:%02d", hours, hundredths);
    }

    /**
     * Returns the current time on the same minute scale that the parse methods produce.
     */
    public static int currentMinutes() {
        date = new Date();
        minutes = date.getTime() / 60000L;
        return (int) (minutes + 1036141920L - date.getTimezoneOffset());
    }

    public static String minutesToYmd(int minutes) {
        FormatUtil.minutes = (minutes - 1036141920L + date.getTimezoneOffset()) * 60000L;
        date.setTime(FormatUtil.minutes);
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }

    /**
     * Reorders yyyyMMdd text into dd.MM.yyyy by position alone, so "ABCDEFGH" gives "GH.EF.ABCD";
     * text shorter than 8 characters throws.
     */
    public static String formatDottedDate(String value) {
        return value.substring(6, 8) + "." + value.substring(4, 6) + "." + value.substring(0, 4);
    }

    /**
     * Inserts a colon after the first two characters, so "0930" gives "09:30".
     */
    public static String formatTime(String value) {
        return value.substring(0, 2) + ":" + value.substring(2, 4);
    }

}
