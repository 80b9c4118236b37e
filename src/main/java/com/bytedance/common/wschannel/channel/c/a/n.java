/*
 * Rotates through a list of connection URLs and decides how long to wait before each reconnect
 * attempt. a() returns the current URL, and a(Response) is called after a failed attempt: it
 * retries the same URL with capped exponential backoff while the retry policy allows it and the
 * network is up, and otherwise moves on to the next URL after a short random pause. The URL index,
 * cached URL and the policy's counters are shared state, guarded by this object's lock. b() resets
 * everything to the first URL and is also run by the constructor.
 */
package com.bytedance.common.wschannel.channel.c.a;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Pair;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class n {
    /**
     * Cached current URL; when null or empty, a() reloads it from list a at index c.
     */
    public String d;
    /**
     * Index into a of the URL in use; it can move past the end once every URL has been tried.
     */
    public int c = 0;
    /**
     * Candidate URLs in order of use, copied from the constructor list; stays empty if that list
     * is null.
     */
    public final List<String> a = new ArrayList<>();
    /**
     * Retry policy; the methods cast it to p.b and use its counter fields for the backoff exponent
     * and the retries used.
     */
    public p.a_2 b;

    public n(List<String> list, p.a_2 policy) {
        if (list != null) {
            this.a.addAll(list);
        }

        Logger.d("WsChannelSdk_ok", "urls : " + this.a);
        this.b = policy;
        // Begins at the first URL with zeroed retry counters.
        this.b();
    }

    /**
     * Returns the URL at index c and caches it in d; when c is past the end, it returns d
     * unchanged, which may be null.
     */
    public synchronized String a() {
        if (StringUtils.isEmpty(this.d) && this.a.size() > this.c) {
            this.d = this.a.get(this.c);
        }

        return this.d;
    }

    /**
     * Returns the URL and the delay in milliseconds for the next attempt; an empty URL with delay
     * -1 means no URL is left.
     */
    public Pair<String, Long> a(Response response) {
        synchronized(this) {
            String url = this.a();
            p.b policy = (p.b) this.b;
            long delay = -1L;
            // exponential backoff with jitter while retries remain and the network is available
            if (policy.d < policy.c) {
                boolean networkAvailable;
                try {
                    NetworkInfo networkInfo = ((ConnectivityManager) policy.a.getSystemService(Context.CONNECTIVITY_SERVICE))
                            .getActiveNetworkInfo();
                    networkAvailable = networkInfo != null && networkInfo.isAvailable();
                } catch (Exception e) {
                    networkAvailable = false;
                }
                if (networkAvailable) {
                    // With the exponent counter at 0, 1, 2 or 3 before the increment, the base is
                    // 10000, 20000, 40000 or 80000 ms; from the fifth retry on it is capped at
                    // 120000 ms, and 0 to 10000 ms of random jitter is added.
                    delay = (long) (Math.min((1 << ++policy.b) * 5000L, 120000L) + Math.random() * 10.0 * 1000.0);
                }
            }

            if (delay != -1L) {
                // Only scheduled retries are counted, so the limit check above counts retries on
                // the current URL.
                policy.d++;
            }

            if (delay != -1L) {
                try {
                    if (response != null && !response.isSuccessful()) {
                        int code = response.code();
                        // For these status codes only, a reconnect-interval in seconds from the
                        // Handshake-Options header replaces the backoff; for example
                        // "reconnect-interval=30" gives 30000 ms.
                        if (code == 414 || code == 511 || code == 512) {
                            String options = response.header("Handshake-Options");
                            if (options != null) {
                                for (String option : options.split(";")) {
                                    if (!TextUtils.isEmpty(option)) {
                                        // If a reconnect-interval entry has no '=', keyValue[1]
                                        // throws, the outer catch handles it, and the computed
                                        // delay stays.
                                        String[] keyValue = option.split("=");
                                        if ("reconnect-interval".equals(keyValue[0])) {
                                            String value = keyValue[1];
                                            Logger.d("WsChannelSdk_ok", "override retry interval");
                                            try {
                                                delay = Long.parseLong(value) * 1000L;
                                                Logger.d("WsChannelSdk_ok", "read response hand shake option : reconnect-interval:" + delay + " ms");
                                                break;
                                            } catch (NumberFormatException e) {
                                                // not a number; keep the computed delay
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // No retry was scheduled, because the limit was reached or there is no network, so the
            // backoff is reset and the next URL is tried.
            if (delay == -1L) {
                policy.b = 0;
                policy.d = 0;
                // Example: with two URLs and c at 0, c becomes 1 and the second URL is returned;
                // the next time, c becomes 2, the URL is empty and the delay stays -1.
                int nextIndex = this.c + 1;
                this.c = nextIndex;
                if (this.a.size() > nextIndex) {
                    url = this.a.get(nextIndex);
                    this.d = url;
                } else {
                    url = "";
                }

                if (!TextUtils.isEmpty(url)) {
                    // A new URL is tried after a random 500 to 5000 ms pause instead of the
                    // backoff.
                    delay = (long)(Math.random() * 4500.0 + 500.0);
                }
            }

            return new Pair<>(url, delay);
        }
    }

    /**
     * Zeroes both policy counters and returns to the first URL, so the next a() call re-reads
     * index 0.
     */
    public synchronized void b() {
        ((p.b) this.b).b = 0;
        ((p.b) this.b).d = 0;
        this.d = null;
        this.c = 0;
    }
}
