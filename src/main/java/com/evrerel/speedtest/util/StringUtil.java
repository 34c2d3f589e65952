/*
 * Static helpers turn "N/A" and "UNKNOWN" into "--" and strip unit text from display strings.
 */
package com.evrerel.speedtest.util;

public class StringUtil {
    public static String na_Unknown2Line(String param) {
        return param.replace("N/A", "--").replace("UNKNOWN", "--");
    }

    public static String removeDbm(String param) {
        return param.replace("dBm", "");
    }

    public static String removeMbps(String param) {
        return param.replace("Mbps", "");
    }

    public static String removeDb(String param) {
        // This also matches inside "dBm", so "-80dBm" becomes "-80m".
        return param.replace("dB", "");
    }

}
