// Stand-in for part of the speech SDK's websocket channel: the channel (c), its socket listener
// (c.d) and the listener type (c.e) that k reads.
package com.bytedance.common.wschannel.channel.c.a;

public class c {
    public e k;

    public static class d {
        public c this$0;
    }

    public interface e {
    }
}
