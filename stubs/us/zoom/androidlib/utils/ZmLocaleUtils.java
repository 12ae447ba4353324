// Stand-in for a class of us.zoom.androidlib, a library that is not served: a small working
// replacement with only the members this project calls.
package us.zoom.androidlib.utils;

import java.util.Locale;

public final class ZmLocaleUtils {

    private ZmLocaleUtils() {
    }

    public static Locale getLocalDefault() {
        return Locale.getDefault();
    }
}
