// Stand-in for the speech SDK's utility logger: Logger.d, as the websocket channel (k, n) calls it.
package com.bytedance.common.utility;

public class Logger {
    /** Writes a debug line to standard output, which also works outside an Android runtime. */
    public static void d(String tag, String msg) {
        System.out.println("D/" + tag + ": " + msg);
    }
}
