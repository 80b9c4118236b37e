// Stand-in for part of the speech SDK's websocket channel: the retry policy (p.a_2) and its
// implementation (p.b) that n reads and updates.
package com.bytedance.common.wschannel.channel.c.a;

import android.content.Context;

public class p {
    public interface a_2 {
    }

    public static class b implements a_2 {
        /** Context for the connectivity check. */
        public Context a;
        /** Backoff exponent. */
        public int b;
        /** Retries allowed per URL. */
        public int c;
        /** Retries made on the current URL. */
        public int d;
    }
}
