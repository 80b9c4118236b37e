/*
 * Runs three k tasks on owner: the first before channel.k is set, the second with channel.k set to
 * listener, and the third after listener.a is cleared. Only the middle run may add to received,
 * and what it adds must equal the UTF-8 bytes of its string.
 */
package com.bytedance.common.wschannel.channel.c.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class KTest {
    @Test
    public void messageReachesClientAsUtf8BytesOrIsDropped() {
        List<byte[]> received = new ArrayList<>();
        c channel = new c();
        c.d owner = new c.d();
        owner.this$0 = channel;
        o listener = new o();
        listener.a = received::add;

        new k(owner, "no listener").run();
        channel.k = listener;
        // é takes two bytes, and 你 and 好 take three each, so the expected array is 12 bytes long.
        new k(owner, "caf\u00e9 \u4f60\u597d").run();
        listener.a = null;
        new k(owner, "no client").run();

        assertEquals(1, received.size());
        assertArrayEquals("caf\u00e9 \u4f60\u597d".getBytes(StandardCharsets.UTF_8), received.get(0));
    }
}
