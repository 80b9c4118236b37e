// Stand-in for the speech SDK's utility StringUtils: isEmpty, as the websocket channel (n) calls it.
package com.bytedance.common.utility;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
