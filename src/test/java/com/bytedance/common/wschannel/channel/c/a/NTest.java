/*
 * Drives an n over URL lists with a p.b policy of five retries, and checks each (URL, delay) pair
 * that a(Response) returns against a range. The first test covers backoff on one URL, the move to
 * the next URL, the reset by b() and the end of the list when there is no active network. The
 * second test covers delays taken from the Handshake-Options header.
 */
package com.bytedance.common.wschannel.channel.c.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Pair;

import java.util.Arrays;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NTest {
    /**
     * Puts the Robolectric application in a and the retry count in c.
     */
    private static p.b policy(int retries) {
        p.b policy = new p.b();
        policy.a = RuntimeEnvironment.getApplication();
        policy.c = retries;
        return policy;
    }

    private static void assertStep(Pair<String, Long> step, String url, long min, long max) {
        System.out.println("(" + step.first + ", " + step.second + ")");
        assertEquals(url, step.first);
        assertTrue(step.second + " in [" + min + ", " + max + ")", step.second >= min && step.second < max);
    }

    private static Response response(int code, String options) {
        return new Response.Builder().request(new Request.Builder().url("https://ws.test/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("x")
                .header("Handshake-Options", options).build();
    }

    @Test
    public void backsOffThenWalksTheUrlsAndRestartsOnB() {
        n walker = new n(Arrays.asList("wss://a", "wss://b", "wss://c"), policy(5));
        assertEquals("wss://a", walker.a());
        // The lower bounds run 10000, 20000, 40000, 80000 and then 120000 rather than 160000, and
        // each window is 10000 ms wide.
        for (long base : new long[] {10000, 20000, 40000, 80000, 120000}) {
            assertStep(walker.a(null), "wss://a", base, base + 10000);
        }
        // The sixth step on a expects b with a short delay. The next retry on b starts again at
        // [10000, 20000).
        assertStep(walker.a(null), "wss://b", 500, 5000);
        assertEquals("wss://b", walker.a());
        assertStep(walker.a(null), "wss://b", 10000, 20000);
        walker.b();
        assertEquals("wss://a", walker.a());
        assertStep(walker.a(null), "wss://a", 10000, 20000);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the steps expect b and then c at short delays, even though a
        // still has retries left.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertStep(walker.a(null), "wss://b", 500, 5000);
        assertStep(walker.a(null), "wss://c", 500, 5000);
        assertStep(walker.a(null), "", -1, 0);
    }

    @Test
    public void handshakeOptionsOverrideTheDelayFor414And511And512() {
        n walker = new n(Arrays.asList("wss://a"), policy(5));
        String options = "a=b;reconnect-interval=30";
        assertStep(walker.a(response(414, options)), "wss://a", 30000, 30001);
        assertStep(walker.a(response(511, options)), "wss://a", 30000, 30001);
        assertStep(walker.a(response(512, options)), "wss://a", 30000, 30001);
        // This 500 step falls in [80000, 90000), the fourth backoff window, so the three header
        // steps also used up retries.
        assertStep(walker.a(response(500, options)), "wss://a", 80000, 90000);
        assertStep(walker.a(response(414, "reconnect-interval=x")), "wss://a", 120000, 130000);
        // with no retries left the header does not keep the URL
        assertStep(walker.a(response(414, options)), "", -1, 0);
    }
}
