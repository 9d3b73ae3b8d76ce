package util;

import java.util.TimeZone;

/** The device's time zone. */
public class TimeZoneUtil {

    /** The ID of the device's current time zone, e.g. "Europe/Paris". */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
