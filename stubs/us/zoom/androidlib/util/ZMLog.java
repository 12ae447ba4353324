// Stand-in for a class of us.zoom.androidlib, a library that is not served: a small working
// replacement with only the members this project calls.
package us.zoom.androidlib.util;

import android.util.Log;

public final class ZMLog {

    private ZMLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
